/*
 * Binds one video tile in the mixed share grid. loadData shows the formatted duration and the
 * stored selection, then subscribes to the view model's LiveData for that item's id, so selection
 * changes made elsewhere reach the checkbox. Taps on the tile or the checkbox flip the item's
 * select flag and report the new state through ShareViewModel.setItemChecked. changeCheckBox
 * detaches the checkbox listener while it sets the box, so updates made from code do not call back
 * into the view model. Attach and detach events register and unregister the bound item with the
 * owning share fragment.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.view.BrowserUtil;

import timber.log.Timber;

final class VideoMediaItemViewHolder extends MediaItemViewHolder implements Observer<SelectItem> {
    final ImageView mImageView;
    private final CheckBox mCheckBox;
    private final TextView mTextView;

    private MediaShareItemEx mMediaShareItem;
    private final IShareMedia shareFragment;
    private final ShareViewModel mViewModel;
    private LiveData<SelectItem> mediaShareItemLiveData;
    private int adapterPosition;

    /**
     * A tap on the tile selects the opposite of the checkbox's current state. For example, an
     * unchecked box gives selectFlag 1, the box is set quietly and true is reported for the item's
     * id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Timber.d("onClick, %s", mMediaShareItem);
            boolean checked = mCheckBox.isChecked();
            int selectFlag = !checked ? 1 : 0;
            changeCheckBox(selectFlag > 0);
            mMediaShareItem.setSelectFlag(selectFlag);
            mViewModel.setItemChecked(mMediaShareItem.getId(), selectFlag > 0);
        }
    };

    /**
     * Runs only when the user changes the checkbox directly, because changeCheckBox removes this
     * listener around its own setChecked calls.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
            Timber.d("onCheckedChanged, %s", selected);
            mMediaShareItem.setSelectFlag(selected ? 1 : 0);
            mViewModel.setItemChecked(mMediaShareItem.getId(), selected);
        }
    };

    VideoMediaItemViewHolder(View itemView, IShareMedia shareFragment_) {
        super(itemView);
        mImageView = itemView.findViewById(R.id.imageView);
        mCheckBox = itemView.findViewById(R.id.checkBox);
        mTextView = itemView.findViewById(R.id.textViewDuration);
        itemView.setOnClickListener(clickListener);
        mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        shareFragment = shareFragment_;
        mViewModel = shareFragment.getViewModel();
    }

    @Override
    void loadData(final MediaShareItemEx mediaShareItem, int adapterPosition_) {
        // A null item is ignored, and the holder keeps its previous binding and subscription.
        if (mediaShareItem == null) {
            return;
        }

        adapterPosition = adapterPosition_;
        mMediaShareItem = mediaShareItem;
        String taken = BrowserUtil.getVideoDuration(mediaShareItem.getDuration());
        mTextView.setText(taken);
        changeCheckBox(mediaShareItem.getSelectFlag() > 0);
        // Holders are reused for different items, so the observer on the previous item's LiveData
        // is removed before subscribing to the new id. Without this, an old item's selection
        // changes would keep overwriting this tile. Passing the holder as the first argument to
        // observe makes it the lifecycle owner of the subscription.
        if (mediaShareItemLiveData != null) {
            mediaShareItemLiveData.removeObserver(this);
        }
        mediaShareItemLiveData = mViewModel.loadSelectItem(mediaShareItem.getId());
        mediaShareItemLiveData.observe(this, this);
    }

    @Override
    void toggleSelection(boolean selected) {
        // Returns early when the flag already matches, for example selected true with flag 1.
        // Otherwise it updates the flag and the checkbox without notifying the view model.
        if (mMediaShareItem.getSelectFlag() == (selected ? 1 : 0)) {
            return;
        }

        mMediaShareItem.setSelectFlag(selected ? 1 : 0);
        changeCheckBox(selected);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        shareFragment.registerHeader(mMediaShareItem);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        shareFragment.unregisterHeader(mMediaShareItem);
    }

    private void changeCheckBox(boolean selected) {
        // Clearing the listener around setChecked stops onCheckedChangeListener from running and
        // reporting a change that came from code back to the view model.
        mCheckBox.setOnCheckedChangeListener(null);
        mCheckBox.setChecked(selected);
        mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    @Override
    public void onChanged(SelectItem selectItem) {
        // A null SelectItem means not selected and any non-null value means selected. The checkbox
        // is only reset when its state disagrees with that.
        boolean selected = selectItem != null;
        mMediaShareItem.setSelectFlag(selected ? 1 : 0);
        if (mCheckBox.isChecked() != selected) {
            changeCheckBox(selected);
        }
    }
}
