package com.quataza.app.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts a name only when the whole name matches pattern, not just a substring of it.
 */
final class FileUtils$1 implements FilenameFilter {


    Pattern pattern;

    @Override
    public boolean accept(File dir, String name) {

        return this.pattern.matcher(name).matches();
    }

}
