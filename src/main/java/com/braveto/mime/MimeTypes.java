package com.braveto.mime;

import android.webkit.MimeTypeMap;

import com.braveto.util.UtilFile;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
    private Map<String, String> mMimeTypes;

    public MimeTypes() {
        mMimeTypes = new HashMap<String, String>();
    }

    /**
     * Keys are lowercased and getMimeType lowercases before its own map lookup, so put("text/x",
     * "TXT") is found for "a.txt"; a repeated extension replaces the earlier type.
     */
    public void put(String mimeType, String extension) {
        extension = extension.toLowerCase();
        mMimeTypes.put(extension, mimeType);
    }

    public String getMimeType(String fileName) {
        String extension = UtilFile.getExtension(fileName);

        String mimeType = null;
        // An empty extension skips the Android lookup and goes straight to the map.
        if (extension.length() > 0) { // is there an extension?
            // use android API
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (null != mimeType) {
                return mimeType;
            }
        }

        // android API can't find mimeType, try using our own mimeType map.
        extension = extension.toLowerCase();
        mimeType = mMimeTypes.get(extension);

        // Neither source knew the extension, for example "file.zzz", so the wildcard type is
        // returned.
        if (null == mimeType) {
            return "*/*";
        }
        return mimeType;
    }
}
