/*
 * Runs the app inside a JVM test with Robolectric. It fixes the server host, builds StartActivity
 * from a launcher intent, then repeatedly lets the main looper run and switches to each activity
 * the app asks to start. At the end it reads the visible text of the last activity built and
 * renders its window into a bitmap that is saved as a PNG.
 */
package com.braveto;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Starts the app in its host, Robolectric, against the stand-in server (started here on a free loopback
 * port unless braveto.host names one): the real GKApplication and StartActivity, then follows the
 * activities that the app itself starts while its main looper runs forward. Prints the activity that is
 * showing with its visible texts and writes a PNG of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Config copies braveto.host into static fields when the class is first initialised, so
        // the property has to be set before anything touches Config.
        if (System.getProperty("braveto.host") == null) {
            System.setProperty("braveto.host", server.StubServer.start());
        }
        // From here on the shadow environment reports external storage as mounted, the state a
        // device with a card present would report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so its window has
        // views to draw.
        Activity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // Twenty rounds give at most 20 × (250 ms real time plus 1 s of looper time). Each round
        // takes at most one started intent, so at most twenty activity switches are followed.
        for (int step = 0; step < 20; step++) {
            // The real sleep gives worker threads, such as HttpEngine's pool, time to finish and
            // post their results before the looper runs them.
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Removes and returns the oldest start intent that has not been taken yet, or null
            // when there is none.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Implicit intents carry no component, so no class can be loaded for them and they are
            // skipped.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Showing: " + activity.getClass().getName() + texts);
        // An unlaid-out window has width or height 0, and createBitmap rejects sizes below 1, so
        // Math.max keeps at least a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so it resolves against the working directory of the test run.
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown also checks every ancestor, so a hidden view prunes its whole subtree from this
        // depth-first walk.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            texts.append("\n  page: ").append(((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
