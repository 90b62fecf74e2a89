/*
 * Walks a pull parser over a list of MIME types and gives each type element's mimetype and
 * extension pair to a MimeTypes object.
 */
package com.braveto.mime;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads res/layout/mimetypes.xml:
 * &lt;MimeTypes&gt;&lt;type extension="doc" mimetype="application/msword"/&gt;...&lt;/MimeTypes&gt;
 */
public class MimeTypeParser {
	private static final String TAG_TYPE = "type";
	private static final String ATTR_EXTENSION = "extension";
	private static final String ATTR_MIMETYPE = "mimetype";

	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		// The loop starts at the parser's current event and runs to the end of the document; any
		// tag other than type is skipped.
		for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
			if (event == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
				String extension = in.getAttributeValue(null, ATTR_EXTENSION);
				String mimeType = in.getAttributeValue(null, ATTR_MIMETYPE);
				// Entries missing either attribute are dropped.
				if (extension != null && mimeType != null) {
					mimeTypes.put(mimeType, extension);
				}
			}
		}
		return mimeTypes;
	}
}
