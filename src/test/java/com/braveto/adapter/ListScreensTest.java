package com.braveto.adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braveto.Config;
import com.braveto.Jobs;
import com.braveto.StartActivity;
import com.braveto.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        Config.saveAccount(Jobs.app(), Jobs.USER, Util.convert2MD532(Jobs.PASSWORD));
        Config.saveVersion(Jobs.app());
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        try { Jobs.await("x", () -> { Intent i; while ((i = shadowOf(Jobs.app()).getNextStartedActivity()) != null) System.out.println("STARTED " + i); return false; }); } catch (AssertionError e) { }
    }
}
