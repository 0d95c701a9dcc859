package com.alverio.qicoDirect.utility;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
    private Map<String, String> mMimeTypes;
    private Map<String, Integer> mIcons;

    MimeTypes() {
        mMimeTypes = new HashMap<String, String>();
        mIcons = new HashMap<String, Integer>();
    }

    void put(String extension, String mimeType, int icon) {
        put(extension, mimeType);
        // The icon is keyed by mimeType as passed here, not by the lowercased form stored in the
        // extension table.
        mIcons.put(mimeType, icon);
    }

    void put(String extension, String mimeType) {
        mimeType = mimeType.toLowerCase();

        mMimeTypes.put(extension, mimeType);
    }


    String getMimeType(final String fileName) {
        String extension = MimeTypesTools.getExtension(fileName);
        String type = null;
        // For photo.JPG the extension is .JPG. The platform is asked about JPG, and on a miss the
        // table is searched for .jpg, so table keys must carry the leading dot to match.
        if (extension.length() > 0) {
            type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.substring(1));
            if (type != null) {

                return type;
            }
        }

        // fall back to the table loaded from the xml resource
        extension = extension.toLowerCase();

        type = mMimeTypes.get(extension);

        if (type == null) {
            type = "*/*";
        }

        return type;
    }

    public int getIcon(String mimeType) {
        Integer i = mIcons.get(mimeType);

        // 0 means no icon was registered for this type.
        if (i == null) {
            return 0;
        } else {
            return i.intValue();
        }
    }
}
