/*
 * A RecyclerView subclass that leaves RecyclerView's behaviour as it is: its three constructors
 * mirror the standard view constructors used from code and XML inflation, and each click override
 * only passes through to the superclass.
 */
package com.alverio.qicoDirect;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class NonManualScrollRecyclerView extends RecyclerView {
    public NonManualScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public NonManualScrollRecyclerView(@NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NonManualScrollRecyclerView(@NonNull Context context,
            @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * All five perform*Click overrides return exactly what RecyclerView returns for the same
     * arguments.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    @Override
    public boolean performLongClick(float x, float y) {
        return super.performLongClick(x, y);
    }

    @Override
    public boolean performContextClick(float x, float y) {
        return super.performContextClick(x, y);
    }

    @Override
    public boolean performContextClick() {
        return super.performContextClick();
    }
}
