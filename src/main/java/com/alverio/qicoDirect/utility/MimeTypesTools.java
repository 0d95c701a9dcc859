package com.alverio.qicoDirect.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alverio.qicoDirect.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class MimeTypesTools {

    public static String getMimeType(Context context, String fileName) {
        String mtype = null;
        if (TxtUtils.isEmpty(fileName)) {
            return mtype;
        }
        fileName = fileName.toLowerCase();

        final String suffix = getSuffix(fileName);

        // MimeTypes extracts the extension again; the suffix holds only its final dot, so .jpg
        // stays .jpg.
        mtype = getMimeTypes(context).getMimeType(suffix);

        return mtype;
    }

    private static boolean hasLoadMimeType = false;

    private static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int point = fileName.lastIndexOf(".");
        if (point >= 0) {
            return fileName.substring(point);
        }
        return "";
    }

    private static MimeTypes getMimeTypes(Context context) {
        MimeTypes sMimeTypes = loadMimeTypes(context);
        return sMimeTypes;
    }

    private static MimeTypes loadMimeTypes(Context context) {
        MimeTypes mimeTypes = null;

        // The flag is set only after a parse failure. A successful parse leaves it false, so the
        // resource is parsed again on every call, and after a failure null is returned without
        // parsing.
        if (!hasLoadMimeType) {
            try {
                mimeTypes = new MimeTypeParser(context, context.getPackageName())
                        .fromXmlResource(context.getResources().getXml(R.xml.minetype));
            } catch (XmlPullParserException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                hasLoadMimeType = true;
            } catch (IOException e) {
                e.printStackTrace();
                hasLoadMimeType = true;
            }
        }

        return mimeTypes;
    }

    static String getExtension(final String fileName) {
        int point = fileName.lastIndexOf(".");
        return point >= 0 ? fileName.substring(point) : "";
    }
}
