/*
 * Draws a color-wheel bitmap with a dot on a selected point, lets the user drag the dot, and
 * reports the pixel color under it to a listener. A touch goes through proofLeft, which keeps the
 * point within a circle around the wheel's center, then invalidate. onDraw redraws the wheel,
 * samples the color through getRGB and saves the point into the slot of the current tab.
 * currentTab restores the saved point of another tab, so each tab keeps its own selection.
 * Starting points can come from a setup file in the cache directory, read during construction.
 */
package com.alverio.qicoDirect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;

import timber.log.Timber;

public class ColorPickerView extends View {

    private Context mContext;
    private Bitmap mLeftBitmap;
    private int mLeftBitmapRadius;
    private Paint mBitmapPaint;
    private Bitmap bitmapTemp;
    private int mWidth, mHeight;
    private PointF mLeftSelectPoint;
    private PointF mLeftSelectPoint0;
    private PointF mLeftSelectPoint1;
    private PointF mLeftSelectPoint2;
    private OnColorBackListener onColorBackListener;
    private int initX = 0;
    private int initY = 0;
    /**
     * Current tab, starting at 1, so the current point starts as tab 1's point.
     */
    private int tn = 1;
    private File ledSetupFile;
    /**
     * Static, so all instances share it, and each construction overwrites it with half the wheel
     * bitmap's height.
     */
    public static int r;
    /**
     * Last sampled color as #RRGGBB, rewritten on every getRGB call.
     */
    public String colorStr = "";

    Paint mRightPaint;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public void setOnColorBackListener(OnColorBackListener onColorBackListener) {
        this.onColorBackListener = onColorBackListener;
    }

    private void init() {
        bitmapTemp = BitmapFactory.decodeResource(getResources(), R.mipmap.color_wheel);
        mRightPaint = new Paint();
        mRightPaint.setStyle(Paint.Style.FILL);
        mRightPaint.setStrokeWidth(1);

        mBitmapPaint = new Paint();
        mLeftBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.color_wheel_dot);
        mLeftBitmapRadius = mLeftBitmap.getWidth() / 2;

        // The center is the bitmap's own center; because onMeasure sizes the view to the bitmap,
        // view and bitmap coordinates coincide.
        initX = bitmapTemp.getWidth() / 2;
        initY = bitmapTemp.getHeight() / 2;
        r = bitmapTemp.getHeight() / 2;
        //文件
        File dir = mContext.getCacheDir();
        ledSetupFile = new File(dir,"ledSetupData.txt");
        String[] itemSplit = ledSetupFile.exists() ? readFromFile(ledSetupFile).split(",") : new String[0];
        // The file must hold at least 19 comma-separated numbers; pairs 5-6, 11-12 and 17-18 are
        // the tab 0, 1 and 2 points. A shorter file counts as none, a non-numeric one throws here.
        if (itemSplit.length >= 19) {
            // The current point copies tab 1's pair because tn starts at 1.
            mLeftSelectPoint = new PointF(Float.parseFloat(itemSplit[11]), Float.parseFloat(itemSplit[12]));
            mLeftSelectPoint0 = new PointF(Float.parseFloat(itemSplit[5]), Float.parseFloat(itemSplit[6]));
            mLeftSelectPoint1 = new PointF(Float.parseFloat(itemSplit[11]), Float.parseFloat(itemSplit[12]));
            mLeftSelectPoint2 = new PointF(Float.parseFloat(itemSplit[17]), Float.parseFloat(itemSplit[18]));
        } else {
            // With no saved data, every point starts at (r, r), which is the wheel's center only
            // when the bitmap is square.
            mLeftSelectPoint = new PointF(r, r);
            mLeftSelectPoint0 = new PointF(r, r);
            mLeftSelectPoint1 = new PointF(r, r);
            mLeftSelectPoint2 = new PointF(r, r);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mWidth and mHeight equal the bitmap's size after measuring, so the wheel is drawn
        // unscaled.
        canvas.drawBitmap(bitmapTemp, null, new Rect(0, 0, mWidth, mHeight), mBitmapPaint);
        // Subtracting the dot's half-width centers the dot image on the selected point.
        canvas.drawBitmap(mLeftBitmap, mLeftSelectPoint.x - mLeftBitmapRadius, mLeftSelectPoint.y - mLeftBitmapRadius, mBitmapPaint);
        // The color is sampled and sent to the listener on every redraw, not only on touch, and
        // the current point is passed as the event coordinates.
        getRGB(tn, mLeftSelectPoint.x, mLeftSelectPoint.y);
        // Saves the point into the current tab's slot; tab 4 shares slot 0, and tab 3 saves
        // nothing, so tab 3 keeps whatever point was last showing.
        switch (tn) {
            case 0:
                mLeftSelectPoint0.set(mLeftSelectPoint.x, mLeftSelectPoint.y);
                break;
            case 1:
                mLeftSelectPoint1.set(mLeftSelectPoint.x, mLeftSelectPoint.y);
                break;
            case 2:
                mLeftSelectPoint2.set(mLeftSelectPoint.x, mLeftSelectPoint.y);
                break;
            case 3:

                break;
            case 4:
                mLeftSelectPoint0.set(mLeftSelectPoint.x, mLeftSelectPoint.y);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, and the view always takes the wheel bitmap's natural pixel
        // size.
        mWidth = bitmapTemp.getWidth();
        mHeight = bitmapTemp.getHeight();
        setMeasuredDimension(mWidth, mHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float eventX = event.getX();
        float eventY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                proofLeft(eventX, eventY);
                invalidate();
                // getRGB samples the clamped mLeftSelectPoint; the raw event coordinates are only
                // passed on to the listener.
                getRGB(tn, eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                getRGB(tn, eventX, eventY);
                invalidate();
                break;
        }
        // Returning true keeps later MOVE and UP events of the gesture coming to this view.
        return true;
    }


    /**
     * 转换成16进制
     */
    private String toBrowserHexValue(int value) {
        // Masks to the low byte and pads to two uppercase digits; for example, 10 gives "a", then
        // "0A".
        StringBuilder stringBuilder = new StringBuilder(Integer.toHexString(value & 0xFF));
        while (stringBuilder.length() < 2) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString().toUpperCase();
    }


    private void getRGB(int tabNumber, float eventX, float eventY) {
        // Example: a pixel 0xFF1E90FF gives red 30, green 144 and blue 255, so colorStr becomes
        // "#1E90FF", and the listener gets alpha 255 first.
        int pixel = bitmapTemp.getPixel((int) mLeftSelectPoint.x, (int) mLeftSelectPoint.y);
        int redValue = Color.red(pixel);
        int blueValue = Color.blue(pixel);
        int greenValue = Color.green(pixel);
        int alpha = Color.alpha(pixel);
        String r = toBrowserHexValue(redValue);
        String g = toBrowserHexValue(greenValue);
        String b = toBrowserHexValue(blueValue);
        colorStr = "#" + r + g + b;
        if (null != onColorBackListener) {
            onColorBackListener.onColorBack(alpha, redValue, greenValue, blueValue, tabNumber, eventX, eventY);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a missing or recycled bitmap is decoded again, so the first attach after
        // construction reuses the bitmaps from init.
        if (null == bitmapTemp || bitmapTemp.isRecycled()) {
            bitmapTemp = BitmapFactory.decodeResource(getResources(), R.mipmap.color_wheel);
        }
        if (null == mLeftBitmap || mLeftBitmap.isRecycled()) {
            mLeftBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.color_wheel_dot);
        }
    }

    /**
     * 回收
     */
    @Override
    protected void onDetachedFromWindow() {
        // Recycled bitmaps are decoded again in onAttachedToWindow if this instance is reattached.
        if (null != mLeftBitmap && !mLeftBitmap.isRecycled()) {
            mLeftBitmap.recycle();
        }
        if (null != bitmapTemp && !bitmapTemp.isRecycled()) {
            bitmapTemp.recycle();
        }
        super.onDetachedFromWindow();
    }

    /**
     * 将选择点限制在色轮范围内
     */
    private void proofLeft(float eventX1, float eventY1) {
        // Radius of the allowed circle: half the wheel's width minus a quarter of the dot's width.
        int halfR = bitmapTemp.getWidth() / 2 - mLeftBitmapRadius / 2;
        PointF top = new PointF(initX, initY - halfR);
        PointF bottom = new PointF(initX, initY + halfR);
        PointF left = new PointF(initX - halfR, initY);
        PointF right = new PointF(initX + halfR, initY);
        // Despite its name, this holds the truncated distance from the center to the touch.
        int diameter = twoSpotGetLine(initX, initY, eventX1, eventY1);// 小圆到中心点
        int x1 = 0, y1 = 0;
        double cosa = 0;
        if (diameter < halfR) {  //在小范围内表示选中中间某个位置
            mLeftSelectPoint.x = eventX1;
            mLeftSelectPoint.y = eventY1;
        } else {
            // Each quadrant takes the angle at the center between the touch and an axis point by
            // the law of cosines, then turns it into a screen angle in degrees, where y grows
            // downward and 90 means straight below.
            if (eventX1 > initX && eventY1 > initY) {// 第一象限
                int radius2 = twoSpotGetLine(bottom.x, bottom.y, eventX1, eventY1);
                cosa = 90 - Math.acos((Math.pow(diameter, 2) + Math.pow(halfR, 2) - Math.pow(radius2, 2)) / (2 * diameter * halfR)) * (180 / Math.PI);
                if (cosa % 90 == 0) {
                    x1 = initX;
                    y1 = initY + halfR;
                }
            } else if (eventX1 > initX && eventY1 <= initY) {
                // Example with center (150,150) and halfR 100, touch at (300,150): the distance is
                // 150, the distance to right (250,150) is 50, and the cosine is
                // (22500+10000-2500)/30000 = 1, so cosa = 360 and the point snaps to (250,150).
                int radius2 = twoSpotGetLine(right.x, right.y, eventX1, eventY1);
                cosa = 360 - Math.acos((Math.pow(diameter, 2) + Math.pow(halfR, 2) - Math.pow(radius2, 2)) / (2 * diameter * halfR)) * (180 / Math.PI);
                if (cosa % 90 == 0) {
                    x1 = initX + halfR;
                    y1 = initY;
                }

            } else if (eventX1 <= initX && eventY1 >= initY) {
                int radius2 = twoSpotGetLine(left.x, left.y, eventX1, eventY1);
                cosa = 180 - Math.acos((Math.pow(diameter, 2) + Math.pow(halfR, 2) - Math.pow(radius2, 2)) / (2 * diameter * halfR)) * (180 / Math.PI);
                if (cosa % 90 == 0) {
                    x1 = initX - halfR;
                    y1 = initY;
                }
            } else if (eventX1 <= initX && eventY1 < initY) {
                int radius2 = twoSpotGetLine(top.x, top.y, eventX1, eventY1);
                cosa = 270 - Math.acos((Math.pow(diameter, 2) + Math.pow(halfR, 2) - Math.pow(radius2, 2)) / (2 * diameter * halfR)) * (180 / Math.PI);
                if (cosa % 90 == 0) {
                    x1 = initX;
                    y1 = initY - halfR;
                }
            }

            // Example with a touch at (300,300): the distance is 212 and the distance to bottom is
            // 158, so the angle is about 45 and the point lands near (220,220) on the circle.
            if (cosa % 90 != 0) {
                x1 = (int) (initX + halfR * Math.cos(cosa * Math.PI / 180));
                y1 = (int) (initY + halfR * Math.sin(cosa * Math.PI / 180));
            }
            mLeftSelectPoint.x = x1;
            mLeftSelectPoint.y = y1;
        }

    }

    /**
     * Distance between two points, truncated to int.
     */
    private int twoSpotGetLine(float x1, float y1, float x2, float y2) {
        return (int) Math.abs(Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)));
    }

    public String getColorStr() {
        return colorStr;
    }
    /**
     * Any value set here is overwritten by the next getRGB, which runs on every redraw.
     */
    public void setColorStr(String colorString) {
        colorStr = colorString;
    }

    public void currentTab(int tabNumber) {
        Timber.d("[Morgan] tabNumber = %d",tabNumber);
        tn = tabNumber;
        // Tab 3 and any other number leave the current point as it is; invalidate then makes
        // onDraw report that tab's color.
        switch (tn) {
            case 0:
                mLeftSelectPoint.set(mLeftSelectPoint0.x, mLeftSelectPoint0.y);
                break;
            case 1:
                mLeftSelectPoint.set(mLeftSelectPoint1.x, mLeftSelectPoint1.y);
                break;
            case 2:
                mLeftSelectPoint.set(mLeftSelectPoint2.x, mLeftSelectPoint2.y);
                break;
            case 4:
                mLeftSelectPoint.set(mLeftSelectPoint0.x, mLeftSelectPoint0.y);
                break;
        }
        invalidate();
    }

    public interface OnColorBackListener {
        /**
         * r, g and b are 0 to 255; the coordinates are raw touch coordinates, or the selected
         * point when called from onDraw.
         */
        void onColorBack(int alpha, int r, int g, int b, int tn, float eventX1, float eventY1);

    }

    private String readFromFile(File file) {
        String ret = "";
        try {
            FileInputStream inputStream  = new FileInputStream(file);
            // Reads one byte at a time and casts it to char, so only single-byte characters come
            // through unchanged.
            while ( inputStream.available() > 0 ) {
                char c = (char) inputStream.read();
                ret += c;
            }
            inputStream.close();
        } catch (Exception e) {
            Timber.d(e);
        }
        return ret;
    }
}
