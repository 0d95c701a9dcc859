package com.alverio.qicoDirect.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection over a RecyclerView: once a row names itself the start, the rows the finger moves
 * over until it lifts are reported as ranges. A range newly covered comes with isSelected true,
 * one the finger moved back out of with false; the start row itself is never reported.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface SelectListener {
        void onSelectChange(int start, int end, boolean isSelected);
    }

    private SelectListener selectListener;
    private boolean active;
    private int start = RecyclerView.NO_POSITION;
    private int end = RecyclerView.NO_POSITION;

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Starts a drag at this row; later calls during the same drag change nothing.
     */
    public void setStartSelectPosition(int position) {
        if (active || position == RecyclerView.NO_POSITION) {
            return;
        }
        active = true;
        start = position;
        end = position;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!active) {
            return false;
        }
        onTouchEvent(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!active) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    moveTo(rv.getChildAdapterPosition(child));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                start = RecyclerView.NO_POSITION;
                end = RecyclerView.NO_POSITION;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Reports the rows between the old and the new end, in runs that all change the same way.
     */
    private void moveTo(int position) {
        if (position == RecyclerView.NO_POSITION || position == end) {
            return;
        }
        int from = Math.min(Math.min(start, end), position);
        int to = Math.max(Math.max(start, end), position);
        int runStart = -1;
        boolean runSelected = false;
        for (int i = from; i <= to + 1; i++) {
            boolean changed = false;
            boolean selected = false;
            if (i <= to && i != start) {
                boolean wasIn = between(i, start, end);
                selected = between(i, start, position);
                changed = wasIn != selected;
            }
            if (runStart != -1 && (!changed || selected != runSelected)) {
                if (selectListener != null) {
                    selectListener.onSelectChange(runStart, i - 1, runSelected);
                }
                runStart = -1;
            }
            if (changed && runStart == -1) {
                runStart = i;
                runSelected = selected;
            }
        }
        end = position;
    }

    private static boolean between(int i, int a, int b) {
        return i >= Math.min(a, b) && i <= Math.max(a, b);
    }
}
