package com.quataza.app.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.models.Person;
import com.quataza.app.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric: the manifest's Application, the local server from stubs/, a
 * signed-in user, and CentralActivity from the launcher intent. Prints what the first screen
 * shows and writes a picture of it to target/start-app.png. Not part of the test run (its name
 * ends in Run); start it with: mvn -o -B test -Dtest=StartAppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppRun {

    @Test
    public void startTheApp() throws IOException {
        TestEnv.startServer();
        Person user = TestEnv.loginTestUser("Demo Athlete", "demo" + System.nanoTime() + "@example.com");
        System.out.println("Local server: " + TestEnv.serverRoot() + " (REST " + TestEnv.baseUrl() + ")");
        System.out.println("Signed in: " + user.getFirstName() + " <" + user.getEmailId() + ">");

        CentralActivity activity = TestEnv.launch().get();
        View decor = activity.getWindow().getDecorView();
        System.out.println("First screen (" + activity.getClass().getSimpleName() + ", title \""
                + activity.getActionBar().getTitle() + "\"):");
        printTexts(decor, "  ");

        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start-app.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }

    /** Texts of the views a user sees, in layout order (the closed drawer is not seen). */
    private static void printTexts(View view, String indent) {
        if (!view.isShown() || isOffScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static boolean isOffScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View root = view.getRootView();
        return location[0] + view.getWidth() <= 0 || location[0] >= root.getWidth()
                || location[1] + view.getHeight() <= 0 || location[1] >= root.getHeight();
    }
}
