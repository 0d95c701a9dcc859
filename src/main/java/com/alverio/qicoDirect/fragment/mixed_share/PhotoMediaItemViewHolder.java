/*
 * Binds one media item to a row with an image and a check box, keeping the box in step with the
 * selection stored in ShareViewModel. Clicks on the row or the box write the new state through
 * setItemChecked. The item's SelectItem LiveData is observed so that changes made elsewhere reach
 * the box. Attach and detach register and unregister the item with the fragment.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.alverio.qicoDirect.R;

import timber.log.Timber;

final class PhotoMediaItemViewHolder extends MediaItemViewHolder implements Observer<SelectItem> {

    final ImageView mImageView;
    private final CheckBox mCheckBox;
    private MediaShareItemEx mMediaShareItem;
    private int adapterPosition;
    private final IShareMedia shareFragment;
    private final ShareViewModel mViewModel;
    private LiveData<SelectItem> mediaShareItemLiveData;

    PhotoMediaItemViewHolder(View itemView, IShareMedia fragment) {
        super(itemView);
        mImageView = itemView.findViewById(R.id.imageView);
        mCheckBox = itemView.findViewById(R.id.checkBox);

        itemView.setOnClickListener(clickListener);
        mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        shareFragment = fragment;
        mViewModel = shareFragment.getViewModel();
    }

    @Override
    void loadData(MediaShareItemEx mediaShareItem, int position) {
        if (mediaShareItem == null) return;

        adapterPosition = position;
        mMediaShareItem = mediaShareItem;
        changeCheckBox(mediaShareItem.getSelectFlag() > 0);

        // Holders are reused for other items, so the observer first leaves the previous item's
        // LiveData; otherwise that item's selection changes would still reach this row.
        if (mediaShareItemLiveData != null) {
            mediaShareItemLiveData.removeObserver(this);
        }
        mediaShareItemLiveData = mViewModel.loadSelectItem(mMediaShareItem.getId());
        mediaShareItemLiveData.observe(this, this);
    }

    @Override
    void toggleSelection(boolean selected) {
        // Returns early when the stored flag already matches, so repeated calls leave the box
        // alone.
        if (mMediaShareItem.getSelectFlag() == (selected ? 1 : 0)) return;
        mMediaShareItem.setSelectFlag(selected ? 1 : 0);

        changeCheckBox(selected);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Timber.d("onClick, %s", mMediaShareItem);
            // Toggles from the box's current state; because changeCheckBox mutes the listener, the
            // view model receives one write per click.
            boolean checked = !mCheckBox.isChecked();
            changeCheckBox(checked);
            mViewModel.setItemChecked(mMediaShareItem.getId(), checked);
        }
    };

    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Timber.d("onCheckedChanged, %s", isChecked);
            mViewModel.setItemChecked(mMediaShareItem.getId(), isChecked);
        }
    };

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

    // Updates the check box without notifying the checked-change listener
    private void changeCheckBox(boolean to) {
        if (mCheckBox.isChecked() != to) {
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setChecked(to);
            mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    @Override
    public void onChanged(SelectItem selectItem) {
        // A null SelectItem means the item has no selection record and counts as unselected; the
        // box changes only when it disagrees.
        final int selectFlag = (selectItem != null) ? 1 : 0;
        mMediaShareItem.setSelectFlag(selectFlag);
        final boolean checked = mCheckBox.isChecked();
        if ((checked ? 1 : 0) != selectFlag)
            changeCheckBox(selectFlag != 0);
    }
}
