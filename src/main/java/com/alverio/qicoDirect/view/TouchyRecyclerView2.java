/*
 * Reports taps that land beside list items rather than on them. Every touch passes through
 * dispatchTouchEvent, which asks tapOnChildView for a visible item whose vertical band holds the
 * touch while its bounds do not, then hands that position to the registered listener before normal
 * dispatch continues.
 */
package com.alverio.qicoDirect.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TouchyRecyclerView2 extends RecyclerView{
    /**
     * 아무 item 도 클릭되지 않은경우 (다른 공간을 클릭한 경우 )에 대해 listener 로 listen
     */
    public interface OnNoItemClickListener {
        void onBlankItemClick(MotionEvent ev, int adapPosition);
    }

    private OnNoItemClickListener listener;

    public TouchyRecyclerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int tappedCell = tapOnChildView((int) ev.getX(), (int) ev.getY());
        // Both DOWN and UP qualify, so one tap in a blank area calls the listener twice.
        if (tappedCell >= 0 && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN)) {
            if (listener != null) {
                listener.onBlankItemClick(ev, tappedCell);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private int tapOnChildView(int eventX, int eventY) {
        int pos = -1;

        // The cast needs a LinearLayoutManager or a subclass; any other manager throws
        // ClassCastException.
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();

        if (layoutManager!=null) {
            final int firstVisibleViewPosition = layoutManager.findFirstVisibleItemPosition();
            final int lastVisibleViewPosition = layoutManager.findLastVisibleItemPosition();

            for (int i=lastVisibleViewPosition; i>=firstVisibleViewPosition; i--) {
                View child = layoutManager.findViewByPosition(i);
                Rect rect = new Rect();
                if(child !=null) {
                    child.getHitRect(rect);
                    if(rect.contains(eventX,eventY)) {
                        // A touch inside any child means an item was hit, so no blank tap is
                        // reported.
                        return -1;
                    }

                    // The loop runs downward, so when several items share the band the lowest
                    // position wins.
                    if( eventY <= rect.bottom && eventY >= rect.top)
                        pos=i;
                }
            }
        }
        return pos;
    }
}
