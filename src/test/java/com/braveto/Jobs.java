package com.braveto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.braveto.util.Util;

/** Runs the app's jobs the way a user starts them: the main looper run forward, the activities it starts. */
public final class Jobs {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo123";

    private Jobs() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) forward until the condition holds, for at most 20 s of real time. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the app starts an activity of the given class and creates it with the app's intent. */
    public static <T extends Activity> T started(Class<T> type) {
        final Intent[] found = new Intent[1];
        await(type.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Launches the app with the seeded account saved, as after an earlier sign-in, up to the main screen. */
    public static StorageActivity signIn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
        Config.saveAccount(app(), USER, Util.convert2MD532(PASSWORD));
        Config.saveVersion(app());
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return started(StorageActivity.class);
    }
}
