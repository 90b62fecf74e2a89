package com.braveto.mime;

import static org.junit.Assert.assertEquals;

import android.webkit.MimeTypeMap;

import com.braveto.GKApplication;
import com.braveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MIME type that transfer rows and open/send intents carry. */
@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

    @Test
    public void ownTableAnswersByExtensionWhenThePlatformDoesNot() {
        MimeTypes table = new MimeTypes();
        table.put("application/x-braveto-test", "BTQ");
        assertEquals(null, MimeTypeMap.getSingleton().getMimeTypeFromExtension("btq"));
        assertEquals("application/x-braveto-test", table.getMimeType("/sd/a.btq"));
        assertEquals("*/*", table.getMimeType("/sd/a.unknownext"));
        assertEquals("*/*", table.getMimeType("/sd/README"));
    }

    @Test
    public void resourceTableIsParsedIntoTheApplication() throws Exception {
        assertEquals(null, MimeTypeMap.getSingleton().getMimeTypeFromExtension("log"));
        MimeTypes table = new MimeTypeParser()
                .fromXmlResource(RuntimeEnvironment.getApplication().getResources().getXml(R.layout.mimetypes));
        assertEquals("text/plain", table.getMimeType("/sd/run.LOG"));
        assertEquals("text/plain", ((GKApplication) RuntimeEnvironment.getApplication()).getFileMimeType("/sd/run.log"));
    }
}
