/*
 * Turns single taps on RecyclerView rows into item clicks. RecyclerView passes each touch to
 * onInterceptTouchEvent, which finds the row under the finger and lets a GestureDetector decide
 * whether the gesture is a single tap.
 */
package com.alverio.qicoDirect.view.stickyheadersrecyclerview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    /**
     * 기본적인 recyclerView의 itemTouchListener는 모든 화면의 터치에 대해 이벤트를 주기 때문에,
     * onInterceptTouchEvent에서 item 위의 single tap 일 때만 클릭 이벤트로 전달함
     */

    /**
     * item click event를 listen 하는 listener 객체
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        // Because onSingleTapUp returns true, the detector's onTouchEvent returns true on the UP
        // of a plain tap.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        Timber.d("onInterceptTouchEvent");
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            // The position can be NO_POSITION (-1) when the row is not bound to an adapter item.
            mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        // Never intercepting leaves scrolling and child clicks untouched, so onTouchEvent below is
        // not reached.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        Timber.d("onTouchEvent");
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
}
