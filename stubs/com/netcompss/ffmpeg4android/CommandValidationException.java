// Stand-in for ffmpeg4android's CommandValidationException (com.netcompss.ffmpeg4android), which no
// registry serves: thrown by the LoadJNI stand-in when a command cannot be run.
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {
    public CommandValidationException(String message) {
        super(message);
    }
}
