/*
 * Shows a list of downloaded files in a RecyclerView and tracks which rows are selected. setList
 * fills the adapter's own list, and onBindViewHolder turns each DownloadFile into a name, size
 * label, date and type icon. The selection methods flip the isSelected flag on the entries
 * themselves. currentType sets the mode: only in mode 2 are checkboxes shown and single or range
 * toggles accepted. Selection changes are reported to ItemNotify, and deleteFile removes the file
 * from storage before dropping its row.
 */
package com.alverio.qicoDirect.adapter;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.utility.TxtUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class DownloadFileAdapter extends RecyclerView.Adapter<CarItemViewHolder> {
    /**
     * Owned by the adapter: setList copies entries in, and getList hands out this same list.
     */
    private final List<DownloadFile> list = new ArrayList<>();
    /**
     * Scratch map of names that were selected before a refresh. It is keyed by name, so two files
     * with the same name share one selection.
     */
    private final HashMap<String, Boolean> copyHashMap = new HashMap<>();
    private final Context context;
    private View.OnClickListener clickListener;
    private View.OnTouchListener onTouchListener;
    private View.OnLongClickListener onLongClickListener;
    /**
     * Set by the constructor and updateMode, and read on every bind and every toggle.
     */
    private int currentType;
    private ItemNotify mItemNotify;

    /**
     * Ordered from largest to smallest unit, because getFolderSizeLabel takes the first unit that
     * the length reaches.
     */
    private static final List<Pair<Long, Integer>> unitList = Arrays.asList(
            new Pair<>(1073741824L, R.string.text_file_size_gb)
            , new Pair<>(1048576L, R.string.text_file_size_mb)
            , new Pair<>(1024L, R.string.text_file_size_kb)
            , new Pair<>(1L, R.string.text_file_size_b));

    /**
     * Shared by all instances; the default locale is captured when the class loads.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    public interface ItemNotify {
        void itemSelectUpdate();
    }

    public DownloadFileAdapter(Context context, int type, ItemNotify mItemNotify) {
        this.context = context;
        this.currentType = type;
        this.mItemNotify = mItemNotify;
    }

    /**
     * Selection survives the refresh only when isFromRemove is true and something was selected. In
     * that case the names of the selected old entries are collected, and new entries with a
     * matching name are marked selected. For example, old [a selected, b] and new [a, c] gives a
     * selected and c not. Otherwise the incoming entries keep whatever flag they already carry.
     * The incoming DownloadFile objects are changed in place.
     */
    public void setList(ArrayList<DownloadFile> list, boolean isFromRemove) {
        int index = 0;
        if (getSelectedSize() > 0 && isFromRemove) {
            copyHashMap.clear();
            //saving the old selected status to the hash map
            while (index < this.list.size()) {
                if (this.list.get(index).isSelected()) {
                    copyHashMap.put(this.list.get(index).getName(), true);
                }
                index++;
            }
            index = 0;
            this.list.clear();
            while (index < list.size()) {
                if (copyHashMap.containsKey(list.get(index).getName())) {
                    list.get(index).setSelected(true);
                }
                index++;
            }
            this.list.addAll(list);
        } else {
            this.list.clear();
            this.list.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Changing mode clears every selection, so a new selection pass starts empty; ItemNotify is
     * not called here.
     */
    public void updateMode(int currentType) {
        this.currentType = currentType;
        int i;
        for(i=0; i< list.size(); i++){
            DownloadFile entry = list.get(i);
            entry.setSelected(false);
            list.set(i, entry);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CarItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file_layout, viewGroup, false);
        // Listeners are attached when a row view is created, so they must be set before the
        // RecyclerView creates its rows; later setter calls do not reach rows that already exist.
        view.setOnClickListener(clickListener);
        view.setOnTouchListener(onTouchListener);
        view.setOnLongClickListener(onLongClickListener);
        return new CarItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CarItemViewHolder copyFromFileHolder, final int i) {
        DownloadFile browseServerFileEntry = list.get(i);
        copyFromFileHolder.getTvName().setText(browseServerFileEntry.getName());
        copyFromFileHolder.getTvLength().setText(getFolderSizeLabel(browseServerFileEntry.getLength()));
        copyFromFileHolder.getTvCreateTime().setText(getFileCreateTime(browseServerFileEntry.getCreateTime()));
        // type 2 is the selection (edit) mode
        if (currentType == 2) {
            copyFromFileHolder.getCheckBox().setVisibility(View.VISIBLE);
        } else {
            copyFromFileHolder.getCheckBox().setVisibility(View.GONE);
        }
        // Checkbox state is written only in mode 2; in other modes the box is hidden, so its stale
        // state is never seen.
        if (currentType == 2) {
            if (list.get(i).isSelected()) {
                copyFromFileHolder.getCheckBox().setChecked(true);
            } else {
                copyFromFileHolder.getCheckBox().setChecked(false);
            }
        }
        String fullFileName = browseServerFileEntry.getName();
        // Names without a usable extension fall back to the normal icon. "notes" has no dot and
        // "notes." yields an empty extension, while "Photo.JPG" is looked up as "jpg".
        if (TxtUtils.isEmpty(fullFileName)){
            setEntryIcon(copyFromFileHolder, FileTypeResource.TYPE_ICON_NORMAL.second);
            return;
        }
        int extensionSeparator = fullFileName.lastIndexOf(".");
        if (extensionSeparator == -1)
        {
            setEntryIcon(copyFromFileHolder, FileTypeResource.TYPE_ICON_NORMAL.second);
            return;
        }
        String fileExtension = fullFileName.substring(extensionSeparator + 1).toLowerCase();
        if (TxtUtils.isEmpty(fileExtension))
        {
            setEntryIcon(copyFromFileHolder, FileTypeResource.TYPE_ICON_NORMAL.second);
            return;
        }
        Pair<Integer, Integer> typeIconResourcePair =
                FileTypeResource.findFileExtensionResource(context.getResources(), fileExtension);

        // A null pair means the extension has no specific icon.
        if (typeIconResourcePair == null)
        {
            setEntryIcon(copyFromFileHolder, FileTypeResource.TYPE_ICON_NORMAL.second);
        }
        else
        {
            setEntryIcon(copyFromFileHolder, typeIconResourcePair);
        }
    }

    private void setEntryIcon(CarItemViewHolder directoryEntryViewHolder, Pair<Integer, Integer> typeIconResourcePair)
    {
        directoryEntryViewHolder.setEntryIcon(typeIconResourcePair.first, typeIconResourcePair.second);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Toggles one row, and only in mode 2; in any other mode the call does nothing. ItemNotify is
     * told before the row is redrawn.
     */
    public void setSelected(int position) {
        if (currentType == 2) {
            if (list.get(position).isSelected()) {
                list.get(position).setSelected(false);
            } else {
                list.get(position).setSelected(true);
            }
            mItemNotify.itemSelectUpdate();
            notifyItemChanged(position);
        }
    }

    //Select all or deselect the entire list
    public void setAllSelectState(boolean isSelect){
        int j;

        // Unlike setSelected, this works in any mode.
        for(j=0;j<list.size();j++){
            DownloadFile entry = list.get(j);
            entry.setSelected(isSelect);
            list.set(j, entry);
        }

        mItemNotify.itemSelectUpdate();
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * start and end are inclusive and must lie inside the list. If start is greater than end, no
     * row changes but ItemNotify is still called. Both helpers invert each row in the range, so
     * mark only chooses which helper runs: for rows 2 to 4 where only row 3 is selected, either
     * call leaves rows 2 and 4 selected and row 3 not.
     */
    public void selectRangeChange(int start, int end, boolean mark) {
        if (currentType == 2 && start >= 0 && end < list.size()) {
            if (mark) {
                dataSelect(start, end);
            } else {
                dataUnselect(start, end);
            }
            mItemNotify.itemSelectUpdate();
        }
    }

    /**
     * Returns the live list, so changes made through it skip the adapter's notifications.
     */
    public List<DownloadFile> getList() {
        return list;
    }

    public int getSelectedSize() {
        int size = 0;
        // An empty list gives 0; otherwise each selected entry adds one.
        if (list.isEmpty()) {
            return size;
        }
        int i;
        for (i = 0; i < list.size(); i++) {
            if (list.get(i).isSelected()) {
                size += 1;
            }
        }
        return size;
    }

    private void dataSelect(int start, int end) {
        for (int i = start; i <= end; i++) {
            DownloadFile c = getItem(i);
            if (!c.isSelected()) {
                c.setSelected(true);
            } else {
                c.setSelected(false);
            }
            notifyItemChanged(i);
        }
    }

    private void dataUnselect(int start, int end) {
        for (int i = start; i <= end; i++) {
            DownloadFile c = getItem(i);
            if (c.isSelected()) {
                c.setSelected(false);
            } else {
                c.setSelected(true);
            }
            notifyItemChanged(i);
        }
    }

    private DownloadFile getItem(int position) {
        return list.get(position);
    }

    /**
     * Out-of-range positions are ignored. A file that is already gone counts as deleted, so its
     * row is still removed.
     */
    public void deleteFile(int i) {
        Timber.d("delete file position%s", i);
        if (i >= 0 && i < list.size()) {
            DownloadFile downloadFile = list.get(i);
            File file = new File(downloadFile.getFilepath());
            boolean result = !file.exists() || file.delete();
            if (result) {
                list.remove(i);
                notifyItemRemoved(i);
                // Rescanning the path lets the media store drop the deleted file; the completion
                // callback does nothing.
                MediaScannerConnection.scanFile(context, new String[]{downloadFile.getFilepath()}, null, (path, uri) -> {

                });
            } else {
                // On failure the row stays in the list.
                Timber.d("unable to delete file, %s", downloadFile.getFilepath());
            }
        }
    }

    /**
     * Integer division truncates: 1536 bytes gives "1" with the KB string, and 5,000,000 gives "4"
     * with the MB string. A length of 0 matches no unit, since 0 is less than 1, and reaches the
     * byte fallback below.
     */
    private String getFolderSizeLabel(long length) {
        for (Pair<Long, Integer> unit : unitList) {
            if (length >= unit.first) {
                return (length / (unit.first)) + " " + context.getString(unit.second);
            }
        }

        return length + " " + context.getString(R.string.text_file_size_b);
    }

    /**
     * createTime is in milliseconds since the epoch; the result has the form year/month/day.
     */
    private static String getFileCreateTime(long createTime) {
        Date date = new Date(createTime);
        return simpleDateFormat.format(date);
    }
}
