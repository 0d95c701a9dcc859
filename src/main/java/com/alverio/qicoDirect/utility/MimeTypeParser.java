/*
 * Loads an extension-to-MIME table from an XML resource. The constructor fetches the Resources of
 * a named package, and fromXmlResource walks the pull parser's events, turning each type element
 * into a MimeTypes entry and resolving its icon name against that package's drawables. The parser
 * is closed even when reading fails.
 */
package com.alverio.qicoDirect.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the extension table res/xml/minetype.xml into MimeTypes. Each
 * {@code <type extension=".pdf" mimetype="application/pdf" icon="ico_pdf"/>} maps an extension,
 * with its dot, to a MIME type; icon, when given, names a drawable of the package.
 */
public class MimeTypeParser {

    private static final String TAG_TYPE = "type";
    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIMETYPE = "mimetype";
    private static final String ATTR_ICON = "icon";

    private final String mPackageName;
    private final Resources mResources;

    /**
     * Throws NameNotFoundException when no package of that name is installed.
     */
    public MimeTypeParser(Context context, String packageName) throws PackageManager.NameNotFoundException {
        mPackageName = packageName;
        // mResources and mPackageName must describe the same package, since icon names are looked
        // up in one using the other.
        mResources = context.getPackageManager().getResourcesForApplication(packageName);
    }

    public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        try {
            // Reading starts from the parser's current event instead of calling next() first, so a
            // parser still at START_DOCUMENT is walked from the top.
            int eventType = in.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
                    String extension = in.getAttributeValue(null, ATTR_EXTENSION);
                    String mimeType = in.getAttributeValue(null, ATTR_MIMETYPE);
                    String icon = in.getAttributeValue(null, ATTR_ICON);
                    // getIdentifier returns 0 when the package has no drawable of that name, e.g.
                    // icon="ico_pdf" missing; such entries, like those without an icon, take the
                    // two-argument put.
                    int iconId = icon == null ? 0 : mResources.getIdentifier(icon, "drawable", mPackageName);
                    if (iconId != 0) {
                        mimeTypes.put(extension, mimeType, iconId);
                    } else {
                        mimeTypes.put(extension, mimeType);
                    }
                }
                eventType = in.next();
            }
        } finally {
            // Closes the caller's parser, so it cannot be reused after this returns.
            in.close();
        }
        return mimeTypes;
    }
}
