/*
 * Contract an adapter implements to supply a header id for each position and to create and bind
 * header view holders of type VH.
 */
package com.alverio.qicoDirect.view.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);


    VH onCreateHeaderViewHolder(ViewGroup parent);


    void onBindHeaderViewHolder(VH viewholder, int position);


    int getItemCount();
}
