package com.alverio.qicoDirect.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.OutputStream;

/**
 * Renders a Drawable onto an ARGB bitmap filled with a background color and writes that bitmap as
 * Base64-encoded PNG to the caller's stream. The drawable is first shrunk to 96x96 when either
 * side is larger. encode drives the work and calls resizeDrawable only for oversized drawables.
 */
public final class EncUtility {

    private final static int MAX_WIDTH = 96;
    private final static int MAX_HEIGHT = 96;

    static void encode(Context context, Drawable drawable, OutputStream outputStream, int foregroundColor, boolean showMargin) {

        // A drawable with no intrinsic size, such as a plain color, gets a 1x1 bitmap and no
        // margin.
        int width = 1;
        int height = 1;
        int margin = 0;

        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            // Scales to exactly 96x96 without keeping the aspect ratio. A drawable that is not a
            // BitmapDrawable is rendered into a bitmap first.
            if (width > MAX_WIDTH || height > MAX_HEIGHT) {
                drawable = resizeDrawable(context, drawable, MAX_WIDTH, MAX_HEIGHT);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }

            if (showMargin) {
                // A tenth of the final width: 9 for 96, which makes the bitmap 105x105.
                margin = width / 10;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width + margin, height + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // foregroundColor fills the whole bitmap before the drawable is painted over it.
        canvas.drawColor(foregroundColor);
        drawable.setBounds(margin, margin, width, height);
        drawable.draw(canvas);

        if (bitmap != null) {
            Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;
            Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.DEFAULT);
            try {
                bitmap.compress(outputFormat, 100, base64OutputStream);
                // Closing flushes the last Base64 block and, as a FilterOutputStream, also closes
                // outputStream.
                base64OutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!bitmap.isRecycled()) {
                // Frees the pixel memory once the PNG has been written.
                bitmap.recycle();
            }
        }
    }

    private static Drawable resizeDrawable(Context context, Drawable drawable, int width, int height) {
        Bitmap bitmapOrg;
        if (drawable instanceof BitmapDrawable) {
            bitmapOrg = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmapOrg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapOrg);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        // Filter false picks nearest-neighbour sampling when scaling.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, width, height, false);
        return new BitmapDrawable(context.getResources(), resizedBitmap);
    }
}
