/*
 * Builds display names from media paths and ids. A photo or video path is reduced to its last
 * segment and the id is inserted before the extension. A fixed placeholder joined to the id is
 * used when the path or segment is null or empty. buildName instead inserts a braced marker
 * between the first two capture groups of the given pattern.
 */
package com.alverio.qicoDirect.task.socket;

import android.net.Uri;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenameUtility {
    public static final String PHOTO_NO_NAME = "PhotoNoName";
    public static final String VIDEO_NO_NAME = "VideoNoName";

    public static String buildName(Pattern pattern, String name, String videoNoName) {
        final Matcher match = pattern.matcher(name);
        if (match.find()) {
            String prefixString = match.group(1);
            String suffixString = match.group(2);
            // When both groups matched, groups "clip" and ".mp4" with marker x give "clip
            // {x}.mp4". When either group is null, or nothing matched, the marker is appended to
            // the whole name.
            name = (prefixString != null && suffixString != null) ? prefixString + " {" + videoNoName + "}" + suffixString
                    : name + " {" + videoNoName + "}";
        } else {
            name = name + " {" + videoNoName + "}";
        }
        return name;
    }

    public static String buildPhotoNameFromData(long photoId,
                                                 String data) {
        String name = "";

        if (data == null || data.isEmpty()) {
            return PHOTO_NO_NAME + "_" + photoId;
        }

        File file = new File(data);
        Uri uri = Uri.fromFile(file);
        name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            return PHOTO_NO_NAME + "_" + photoId;
        }

        // lastIndexOf keeps earlier dots in the stem, so "a.b.jpg" with id 7 becomes "a.b_7.jpg",
        // and "a" becomes "a_7".
        int dmIndex = name.lastIndexOf(".");
        if (dmIndex != -1) {
            name = name.substring(0, dmIndex) + "_" + photoId + name.substring(dmIndex);
        } else {
            name += "_" + photoId;
        }
        return name;
    }


    public static String buildVideoNameFromData(long videoId,
                                                 String data) {
        String name = "";

        if (data == null || data.isEmpty()) {
            return VIDEO_NO_NAME + "_" + videoId;
        }

        File file = new File(data);
        Uri uri = Uri.fromFile(file);
        name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            return VIDEO_NO_NAME + "_" + videoId;
        }

        // Same split as for photos: "v.mp4" with id 3 gives "v_3.mp4".
        int dmIndex = name.lastIndexOf(".");
        if (dmIndex != -1) {
            name = name.substring(0, dmIndex) + "_" + videoId + name.substring(dmIndex);
        } else {
            name += "_" + videoId;
        }
        return name;
    }
}
