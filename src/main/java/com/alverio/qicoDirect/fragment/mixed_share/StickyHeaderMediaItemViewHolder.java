/*
 * Binds a date header row in the share list: it shows the day of the item's group and a checkbox
 * that selects or deselects every item of that day through ShareViewModel. The holder is its own
 * LifecycleOwner and observes the group's selection row from the repository. The checkbox
 * therefore follows the stored selection while the row is attached; onAttached and onDetached move
 * the lifecycle between started and stopped. User taps go to the view model, and repository
 * updates come back through onChanged, which sets the checkbox without firing the listener again.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.view.BrowserUtil;

import timber.log.Timber;

final class StickyHeaderMediaItemViewHolder extends RecyclerView.ViewHolder implements LifecycleOwner, Observer<GroupSelectItem> {

    /**
     * Starts in INITIALIZED, so observers registered in loadHeader receive nothing until
     * onAttached moves it to STARTED.
     */
    private final LifecycleRegistry mLifeCycleRegistry = new LifecycleRegistry(this);
    private final TextView mTextView;
    private final CheckBox mCheckBoxSelect;
    private MediaShareItemEx mMediaShareItem;
    private final IShareMedia shareFragment;
    private final ShareViewModel mViewModel;
    private int adapterPosition;
    private LiveData<GroupSelectItem> mGroupSelectItemLiveData;

    /**
     * Fires only on user-driven changes, because toggleSelection detaches it while it sets the
     * box. It updates the cached flag, writes the whole day's selection and refreshes the label.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Timber.d("onCheckedChanged, %s, %s", mMediaShareItem.get_day(), isChecked);
            mMediaShareItem.setSelectFlag(isChecked ? 1 : 0);
            mViewModel.setGroupChecked(mMediaShareItem.get_day(), isChecked);

            changeCheckBoxText(isChecked);
        }
    };

    StickyHeaderMediaItemViewHolder(@NonNull View itemView, IShareMedia fragment) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.textViewDate);
        mCheckBoxSelect = itemView.findViewById(R.id.cb_select);
        mCheckBoxSelect.setOnCheckedChangeListener(onCheckedChangeListener);

        shareFragment = fragment;
        mViewModel = fragment.getViewModel();
    }

    void loadHeader(MediaShareItemEx item, int position) {
        adapterPosition = position;
        mMediaShareItem = item;

        if (mMediaShareItem != null) {
            long day = mMediaShareItem.get_day();

            // get_day() is in seconds
            String str = BrowserUtil.getDayOfMonthFromLong(day * 1000);
            mTextView.setText(str);

            // The holder is recycled across days, so the previous day's observer is removed first;
            // otherwise an update for the old day could flip this header's checkbox.
            if (mGroupSelectItemLiveData != null) {
                mGroupSelectItemLiveData.removeObserver(this);
            }
            mGroupSelectItemLiveData = mViewModel.loadGroupSelectItem(day);
            mGroupSelectItemLiveData.observe(this, this);

            // Only the label comes from the cached flag here; the checked state itself is applied
            // when the observer delivers the group row.
            boolean checked = mMediaShareItem.getSelectFlag() > 0;
            changeCheckBoxText(checked);
        } else {
            mTextView.setText("--");
            if (mGroupSelectItemLiveData != null) {
                mGroupSelectItemLiveData.removeObserver(this);
                mGroupSelectItemLiveData = null;
            }
        }
    }

    private void toggleSelection(boolean checked) {
        // Does nothing when the box already shows the value. Otherwise the listener is removed
        // around setChecked, so applying a repository value does not write it back through
        // setGroupChecked.
        if (mCheckBoxSelect.isChecked() != checked) {
            mCheckBoxSelect.setOnCheckedChangeListener(null);
            mCheckBoxSelect.setChecked(checked);
            mCheckBoxSelect.setOnCheckedChangeListener(onCheckedChangeListener);

            changeCheckBoxText(checked);
        }
    }

    private void changeCheckBoxText(boolean checked) {
        mCheckBoxSelect.setText(checked ? R.string.action_deselect : R.string.action_select);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifeCycleRegistry;
    }

    @Override
    public void onChanged(GroupSelectItem groupSelectItem) {
        Timber.d("onChanged, %s", groupSelectItem);
        // A missing group row counts as unchecked, and the cached flag is set to match the stored
        // selection.
        boolean checked = groupSelectItem != null && groupSelectItem.getFlag() > 0;
        mMediaShareItem.setSelectFlag(checked ? 1 : 0);
        toggleSelection(checked);
    }

    void onAttached() {
        mLifeCycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    void onDetached() {
        mLifeCycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }
}
