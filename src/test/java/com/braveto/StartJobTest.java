package com.braveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.os.Environment;

/** Job 1: the start screen signs in by itself, or leads to the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpEngine.realseEngine();
    }

    @Test
    public void noAccountLeadsToTheSignInPage() {
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        FunctionExtendWebViewActivity login = Jobs.started(FunctionExtendWebViewActivity.class);
        assertNotNull(login);
    }

    @Test
    public void savedAccountSignsInToTheMainScreen() {
        StorageActivity main = Jobs.signIn();
        assertNotNull(main);
        assertEquals(Jobs.USER, HttpEngine.getInstance().getUserInfoData().getUsername());
    }
}
