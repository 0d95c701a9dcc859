/*
 * Caches the progress bar of a RecyclerView row so an adapter can reach it without searching the
 * view again.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.alverio.qicoDirect.R;

class ProgressViewHolder extends RecyclerView.ViewHolder {

    private ProgressBar mProgressBar;

    ProgressViewHolder(View v) {
        super(v);
        // The lookup is done once, when the holder is created, and the holder is then reused
        // across bindings.
        mProgressBar = v.findViewById(R.id.progress_bar);
    }

    ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
