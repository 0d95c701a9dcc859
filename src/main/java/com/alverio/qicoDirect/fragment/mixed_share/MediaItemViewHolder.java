/*
 * Base RecyclerView holder that is also a LifecycleOwner, so lifecycle-aware observers bound to a
 * holder are active only while it is attached. onAttached moves its LifecycleRegistry to STARTED,
 * and onDetached moves it back to CREATED. Subclasses override whichever of the empty
 * toggleSelection, loadHeader and loadData hooks they need.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

abstract class MediaItemViewHolder extends RecyclerView.ViewHolder implements LifecycleOwner {
    private final LifecycleRegistry mLifeCycleRegistry = new LifecycleRegistry(this);

    MediaItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifeCycleRegistry;
    }

    public void onAttached() {
        mLifeCycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void onDetached() {
        mLifeCycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    void toggleSelection(boolean mediaAdded) {
    }

    void loadHeader(MediaShareItemEx item, int headerPosition) {
    }

    void loadData(MediaShareItemEx item, int itemPosition) {
    }
}
