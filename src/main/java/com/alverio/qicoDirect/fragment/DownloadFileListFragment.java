/*
 * Shows the regular files kept in a named subfolder of the public Downloads directory, newest
 * first, and lets the user open, share or delete them. The fragment runs in one of two modes:
 * browse mode, where a tap opens a file, a left swipe deletes it and pull-to-refresh reloads; and
 * select mode, where taps and drags in a fixed region mark rows, the toolbar offers select all or
 * unselect all, and a bottom bar shares or deletes the marked files. Two FileObservers post
 * messages to one Handler, so their background callbacks turn into reloads on the Handler's
 * thread. The Downloads observer only creates or drops the subfolder observer, and the subfolder
 * observer's CLOSE_WRITE events reload the list. Dialogs are opened through the navigation graph,
 * and their answers come back through an activity-scoped view model observed in onActivityCreated.
 * onAttach must inject the view model provider before onActivityCreated uses it.
 */
package com.alverio.qicoDirect.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.adapter.BottomSelectView;
import com.alverio.qicoDirect.adapter.CarItemViewHolder;
import com.alverio.qicoDirect.adapter.DownloadFile;
import com.alverio.qicoDirect.adapter.DownloadFileAdapter;
import com.alverio.qicoDirect.adapter.DragSelectTouchListener;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.utility.MimeTypesTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Implements the adapter's selection callback (itemSelectUpdate) and the bottom bar's click
 * callback (viewClick), so both report straight back to this fragment.
 */
public class DownloadFileListFragment extends Fragment implements DownloadFileAdapter.ItemNotify, BottomSelectView.BottomViewClick {
    /**
     * Mode value passed to the adapter through updateMode; it is public, while the browse value
     * stays private.
     */
    public static final int TYPE_SELECT = 2;
    private static final int TYPE_BROWSE = 1;
    //MSG what
    private static final int MSG_PUBLIC_DIRECTORY_EVENT = 1;
    /**
     * Message codes handled by FileObserverCallback: one asks for the subfolder observer to be
     * checked again, the other asks for a list reload.
     */
    private static final int MSG_FOLDER_EVENT = 2;

    /**
     * Created at field initialisation so that the handler below can be built with it in the same
     * step.
     */
    private final FileObserverCallback callback = new FileObserverCallback();
    /**
     * Bound to the looper of the thread that constructs the fragment. FileObserver.onEvent runs on
     * a background thread, so posting here moves every reload onto that looper before views are
     * touched.
     */
    private final Handler handler = new Handler(callback);

    /**
     * Injected in onAttach; onActivityCreated relies on it to get the TaskStatusViewModel, so the
     * two must run in that order.
     */
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;

    private TaskStatusViewModel mTaskStatusViewModel;
    private DownloadFileListViewModel mDownloadFileListViewModel;
    private CommonDownloadFileViewModel mCommonDownloadFileViewModel;
    private Context context;
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Filled by loadData and handed to the adapter. Tap handling indexes it by adapter position,
     * so it has to stay in the same order as the adapter's rows.
     */
    private ArrayList<DownloadFile> list = new ArrayList<>();
    private DownloadFileAdapter downloadFileAdapter;
    private DragSelectTouchListener touchListener;
    private BottomSelectView bottomSelectView;
    /**
     * Either TYPE_BROWSE or TYPE_SELECT. The menu, the swipe helper, the refresh layout, the
     * bottom bar and the touch handler all branch on it.
     */
    private int currentType;
    /**
     * Stays null until onCreateOptionsMenu runs; updateMenuItem and updateSelectStatus read items
     * from it without a null check.
     */
    private Menu mMenu;
    /**
     * Watches the Downloads directory itself and is started in onCreateView and stopped in
     * onDestroyView.
     */
    private FileObserver downloadFileObserver;
    /**
     * Watches the subfolder for CLOSE_WRITE. It is null whenever the subfolder is absent or the
     * view is destroyed, and checkFolderObserver uses that null to decide whether to create it.
     */
    private FileObserver fileObserver;
    /**
     * Attached in browse mode and detached by passing null in select mode, so swipe-to-delete is
     * only offered while browsing.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Built in initView through setUpItemTouchHelper, which must run before onCreateView wraps it
     * in itemTouchHelper.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback;

    public static DownloadFileListFragment newInstance() {
        return new DownloadFileListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs the setup in order: views, then the adapter, then the first load. loadFolderData
        // uses downloadFileAdapter, so the adapter has to exist before it is called.
        View view = inflater.inflate(R.layout.fragment_download_file_layout, container, false);
        initView(view);
        //init type & title
        currentType = TYPE_BROWSE;
        downloadFileAdapter = new DownloadFileAdapter(context, TYPE_BROWSE, this);
        recyclerView.setAdapter(downloadFileAdapter);
        loadFolderData(true);
        refreshLayout.setRefreshing(false);

        // currentType was set to browse just above, so the first time the view is built the else
        // branch runs and the swipe helper is attached.
        if (currentType != TYPE_BROWSE) {
            refreshLayout.setEnabled(false);
        } else {
            itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // The list is read on the main thread, so the refresh spinner is shown and hidden around a
        // load that has already finished by the time it is hidden.
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(true);
            loadFolderData(true);
            refreshLayout.setRefreshing(false);
        });

        // Any event in Downloads posts a message. The handler then checks whether the subfolder
        // has appeared, which covers the case where the subfolder did not exist when the view was
        // built.
        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadFileObserver = new FileObserver(downloadFolder.getPath()) {
            @Override
            public void onEvent(int event, @Nullable String path) {
                handler.sendEmptyMessage(MSG_PUBLIC_DIRECTORY_EVENT);
            }
        };
        downloadFileObserver.startWatching();
        // Starts the subfolder observer straight away when the subfolder already exists.
        checkFolderObserver(downloadFolder);

        //setup multi choice touch listener
        setDragSelectListener();
        FragmentActivity activity = getActivity();
        // The toolbar is only installed when the host is an AppCompatActivity. Otherwise the view
        // is returned without an action bar title or up button.
        if (!(activity instanceof AppCompatActivity))
            return view;

        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        appCompatActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_download_file);
        }
        appCompatActivity.invalidateOptionsMenu();

        return view;
    }

    /**
     * Runs on the handler's looper. It returns true for the two known codes and false for any
     * other code, which leaves that message unhandled.
     */
    private class FileObserverCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PUBLIC_DIRECTORY_EVENT:
                    // Only checks again while no subfolder observer exists. Once one is watching,
                    // further Downloads events are ignored.
                    if (fileObserver == null) {
                        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        checkFolderObserver(downloadFolder);
                    }
                    return true;
                case MSG_FOLDER_EVENT:
                    // Reloads the folder and rebuilds the adapter contents.
                    loadFolderData(true);
                    return true;
            }
            return false;
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.d("onAttach");

        this.context = context;
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // The callback is bound to this fragment's lifecycle, so it stops receiving back
            // presses when the fragment is destroyed. checkBackPressed decides between leaving
            // select mode and popping navigation.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    checkBackPressed();
                }
            });

            // Fills shareViewModelProvider. It is skipped when there is no activity, and
            // onActivityCreated would then have no provider to use.
            PscApplication pscApplication = (PscApplication) activity.getApplication();
            pscApplication.getApplicationComponent().inject(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.d("onActivityCreated");

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Scoped to the activity so that the dialog fragments reached through navigation can
            // share this instance and post their results to it.
            mCommonDownloadFileViewModel = new ViewModelProvider(activity).get(CommonDownloadFileViewModel.class);
        }

        mTaskStatusViewModel = shareViewModelProvider.get(TaskStatusViewModel.class);
        // Scoped to this fragment. The three observers below copy the task status values into it.
        mDownloadFileListViewModel = new ViewModelProvider(this).get(DownloadFileListViewModel.class);

        //BtConnectIndicatorLiveData
        mTaskStatusViewModel.getBtConnectIndicatorLiveData().observe(getViewLifecycleOwner(), indicator -> {
            if (indicator == null) return;
            mDownloadFileListViewModel.setBtConnectIndicator(indicator);
        });

        //TransferTypeLiveData
        mTaskStatusViewModel.getTransferTypeLiveData().observe(getViewLifecycleOwner(), type -> {
            if (type == null) return;
            mDownloadFileListViewModel.setTransferType(type);
        });

        //TaskState
        mTaskStatusViewModel.getTransferStateLiveData().observe(getViewLifecycleOwner(), state -> {
            if (state == null) return;
            mDownloadFileListViewModel.setTransferState(state);
        });

        //FetchFileProgressLiveData
        mDownloadFileListViewModel.getFetchFileProgressLiveData().observe(getViewLifecycleOwner(), progress -> {
            if (progress == null) return;
            // Removing any pending reload before sending a new one merges a burst of progress
            // updates into a single queued reload.
            handler.removeMessages(MSG_FOLDER_EVENT);
            handler.sendEmptyMessage(MSG_FOLDER_EVENT);
        });

        //------------------------------------------------------------------------------------------
        mCommonDownloadFileViewModel.getConfirmFileDeleteLiveData().observe(getViewLifecycleOwner(), confirm -> {
            if (confirm == null) return;
            // The stored value is cleared and the dialog popped before acting. Files are deleted
            // only when the user confirmed with true.
            mCommonDownloadFileViewModel.clearFileDelete();
            closeCurrentDialog();
            if (confirm)
                deleteSelectedFiles();
        });

        mCommonDownloadFileViewModel.getCloseFileTypeNotSupportWarningDialogLiveData().observe(getViewLifecycleOwner(), close -> {
            if (close == null) return;
            // Only a true value closes the dialog; false and null leave it open.
            if (close) {
                mCommonDownloadFileViewModel.clearCloseFileTypeNotSupportWarningDialog();
                closeCurrentDialog();
            }
        });
        //------------------------------------------------------------------------------------------
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        // Entering browse mode restores the up arrow and queues a reload, so files that changed
        // while the fragment was paused are picked up.
        if (currentType == TYPE_BROWSE) {
            updateHomeBackButton(true);
            handler.sendEmptyMessage(MSG_FOLDER_EVENT);
        } else {
            updateHomeBackButton(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
        // The Downloads observer is recreated in every onCreateView, so it is only stopped here.
        // The subfolder observer is also nulled so that checkFolderObserver will build a new one.
        downloadFileObserver.stopWatching();
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.d("onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        mMenu = menu;
        inflater.inflate(R.menu.menu_main, mMenu);
        MenuItem selectItem = mMenu.findItem(R.id.item_select);
        MenuItem cancelItem = mMenu.findItem(R.id.item_cancel);
        MenuItem selectAllItem = mMenu.findItem(R.id.item_selectall);
        MenuItem unSelectAllItem = mMenu.findItem(R.id.item_unselectall);

        // Visibility depends on the mode. In select mode, select all is swapped for unselect all
        // when every row is already selected, for example 3 selected out of 3 files; with 2 of 3
        // selected, select all is shown.
        if (currentType == TYPE_BROWSE) {
            selectItem.setVisible(true);
            cancelItem.setVisible(false);
            selectAllItem.setVisible(false);
            unSelectAllItem.setVisible(false);
        } else {
            selectItem.setVisible(false);
            cancelItem.setVisible(true);
            if (downloadFileAdapter.getSelectedSize() == list.size()) {
                selectAllItem.setVisible(false);
                unSelectAllItem.setVisible(true);
            } else {
                selectAllItem.setVisible(true);
                unSelectAllItem.setVisible(false);
            }
        }

        // updateHomeBackButton calls invalidateOptionsMenu, which leads back into this method, so
        // these rules run again after each mode change.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Timber.d("onOptionsItemSelected%s", item.getItemId());

        switch (item.getItemId()) {
            // Switching to select mode hides the up arrow and then calls updateMenuItem, which
            // needs mMenu and itemTouchHelper to be non-null.
            case R.id.item_select:
                currentType = TYPE_SELECT;
                updateHomeBackButton(false);
                updateMenuItem();
                break;
            case R.id.item_cancel:
                currentType = TYPE_BROWSE;
                updateHomeBackButton(true);
                updateMenuItem();
                break;
            case R.id.item_selectall:
                //select all files
                if (downloadFileAdapter != null) {
                    downloadFileAdapter.setAllSelectState(true);
                }
                // After the adapter changes every row, the menu swaps which of the two toggle
                // items is visible.
                updateSelectStatus(item.getItemId());
                break;
            case R.id.item_unselectall:
                //unselect all files
                if (downloadFileAdapter != null) {
                    downloadFileAdapter.setAllSelectState(false);
                }
                updateSelectStatus(item.getItemId());
                break;
            // In browse mode the up arrow leaves the screen by popping one navigation entry; in
            // select mode it only returns to browse. The home case returns true directly, while
            // the other cases break out to the superclass call.
            case android.R.id.home:
                if (currentType == TYPE_BROWSE) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        NavController navController = Navigation.findNavController(activity, R.id.navFragment);
                        navController.popBackStack();
                    }
                } else {
                    currentType = TYPE_BROWSE;
                    updateHomeBackButton(true);
                    updateMenuItem();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(@NonNull Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Applies the current mode to the menu, the refresh layout, the swipe helper, the bottom bar
     * and the adapter. Select mode turns off pull-to-refresh and swipe delete so that they do not
     * compete with drag selection.
     */
    private void updateMenuItem() {
        MenuItem selectItem = mMenu.findItem(R.id.item_select);
        MenuItem cancelItem = mMenu.findItem(R.id.item_cancel);
        MenuItem selectAllItem = mMenu.findItem(R.id.item_selectall);
        MenuItem unSelectAllItem = mMenu.findItem(R.id.item_unselectall);
        if (currentType == TYPE_SELECT) {
            selectItem.setVisible(false);
            cancelItem.setVisible(true);
            selectAllItem.setVisible(true);
            unSelectAllItem.setVisible(false);
            refreshLayout.setEnabled(false);
            itemTouchHelper.attachToRecyclerView(null); //delete fun close
            updateBottomViewStatus(true);
        } else {
            selectItem.setVisible(true);
            cancelItem.setVisible(false);
            selectAllItem.setVisible(false);
            unSelectAllItem.setVisible(false);
            refreshLayout.setEnabled(true);
            itemTouchHelper.attachToRecyclerView(recyclerView); //delete fun open
            updateBottomViewStatus(false);
        }
        if (downloadFileAdapter != null)
            downloadFileAdapter.updateMode(currentType);
    }

    /**
     * In select mode, a back press returns to browse by repeating the browse half of
     * updateMenuItem. In browse mode it pops navigation back to mainFragment and keeps that
     * destination.
     */
    private void checkBackPressed() {
        if (currentType == TYPE_SELECT) {
            currentType = TYPE_BROWSE;
            refreshLayout.setEnabled(true);
            itemTouchHelper.attachToRecyclerView(recyclerView); //delete fun open
            updateBottomViewStatus(false);
            if (downloadFileAdapter != null)
                downloadFileAdapter.updateMode(currentType);
            // Menu items are not set here; invalidating the menu rebuilds them through
            // onCreateOptionsMenu with currentType already set to browse.
            updateHomeBackButton(true);
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavController navController = Navigation.findNavController(activity, R.id.navFragment);
                navController.popBackStack(R.id.mainFragment, false);
            }
        }
    }

    /**
     * Only switches between the select all and unselect all items; the other menu items keep their
     * current state.
     */
    private void updateSelectStatus(int id) {
        MenuItem selectAllItem = mMenu.findItem(R.id.item_selectall);
        MenuItem unSelectAllItem = mMenu.findItem(R.id.item_unselectall);
        if (id == R.id.item_selectall) {
            selectAllItem.setVisible(false);
            unSelectAllItem.setVisible(true);
        } else {
            selectAllItem.setVisible(true);
            unSelectAllItem.setVisible(false);
        }
    }

    private void updateBottomViewStatus(boolean visible) {
        if (visible) {
            // The bar appears with its buttons disabled, and itemSelectUpdate enables them once at
            // least one row is selected.
            bottomSelectView.setBtnStatus(false);
            bottomSelectView.setVisibility(View.VISIBLE);
        } else {
            bottomSelectView.setVisibility(View.GONE);
        }
    }

    @Override
    public void itemSelectUpdate() {
        // Enables the share and delete buttons only when at least one row is selected, so 0
        // selected rows keeps them disabled.
        int size = downloadFileAdapter.getSelectedSize();
        if (downloadFileAdapter != null && size > 0) {
            bottomSelectView.setBtnStatus(true);
        } else {
            bottomSelectView.setBtnStatus(false);
        }
    }

    @Override
    public void viewClick(int id) {
        // Id 0 shares the selection. Any other id opens the delete confirmation, and the files are
        // only deleted once the confirmation comes back through the view model.
        if (id == 0) {
            shareSelectedFiles();
        } else {
            showDeleteFileDialog();
        }
    }

    /**
     * Installs two listeners that work together: a per-row touch listener in the adapter, and a
     * RecyclerView item touch listener that reports dragged ranges back to the adapter.
     */
    private void setDragSelectListener() {
        downloadFileAdapter.setOnTouchListener((view, motionEvent) -> {

            if (currentType == TYPE_BROWSE) {//open file activity
                // Opens the file only on ACTION_UP, so a press that turns into a scroll or swipe
                // does not open it.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    final int itemPosition = recyclerView.getChildAdapterPosition(view);

                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);

                        // The position is used to index the fragment's list. If it is -1, list.get
                        // throws, and the exception lands in the catch below, which shows the
                        // unsupported-type dialog.
                        String mimeType = MimeTypesTools.getMimeType(context, list.get(itemPosition).getFilepath());
                        File file = new File(list.get(itemPosition).getFilepath());
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri openUri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            openUri = FileProvider.getUriForFile(context,
                                    getString(R.string.authority_file_provider), file);
                        } else {
                            openUri = Uri.fromFile(file);
                        }

                        if (openUri != null) {
                            Timber.d("Type : %s", mimeType);
                            intent.setDataAndType(openUri, mimeType);
                            context.startActivity(intent);
                        } else {
                            showTypeNotSupportDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showTypeNotSupportDialog();
                    }
                }
            } else {
                // Only touches whose coordinates fall inside this fixed box (y strictly between 80
                // and 240, x below 300) change the selection. Touches outside it do nothing in
                // select mode.
                if (motionEvent.getY() > 80 && motionEvent.getY() < 240 && motionEvent.getX() < 300) {
                    //multi change checking status
                    final int itemPosition = recyclerView.getChildAdapterPosition(view);
                    if (currentType == TYPE_SELECT) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            Timber.d("ACTION_DOWN");
                            // Pressing marks the touched row through the adapter. Moving tells the
                            // drag listener where the range starts, and the drag listener reports
                            // ranges through selectRangeChange.
                            downloadFileAdapter.setSelected(itemPosition);

                        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            Timber.d("ACTION_MOVE");
                            touchListener.setStartSelectPosition(itemPosition);

                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            Timber.d("ACTION_UP");

                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so RecyclerView scrolling and the drag
            // listener still receive it.
            return false;
        });

        touchListener = new DragSelectTouchListener();
        recyclerView.addOnItemTouchListener(touchListener);
        // Each range the drag listener reports is applied to the adapter as one change from start
        // to end.
        touchListener.setSelectListener((start, end, isSelected) ->
                downloadFileAdapter.selectRangeChange(start, end, isSelected));
    }

    private void showTypeNotSupportDialog() {
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            // Popping back to this fragment first, while keeping it, closes any dialog still open
            // above it, so only one dialog is shown at a time.
            navController.popBackStack(R.id.downloadFileListFragment, false);
            navController.navigate(R.id.action_downloadFileListFragment_to_fileTypeNotSupportWarningDialogFragment);
        }
    }

    private void showDeleteFileDialog() {
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            // Same pattern as the warning dialog. The user's answer returns through
            // getConfirmFileDeleteLiveData.
            navController.popBackStack(R.id.downloadFileListFragment, false);
            navController.navigate(R.id.action_downloadFileListFragment_to_fileDeleteConFirmDialogFragment);
        }
    }

    private void closeCurrentDialog() {
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            // Pops whatever dialog sits above this fragment, and leaves the fragment itself on the
            // stack.
            navController.popBackStack(R.id.downloadFileListFragment, false);
        }
    }

    /**
     * Rebuilds the list from disk and passes the flag to the adapter unchanged: true comes from
     * refreshes and observers, false from deleteSelectedFiles. The list or the empty message is
     * then shown depending on whether any file was found.
     */
    private void loadFolderData(boolean queryType) {
        list.clear();
        loadData(list);
        if (queryType) {
            downloadFileAdapter.setList(list, true);
        } else {
            downloadFileAdapter.setList(list, false);
        }
        //check empty view
        if (!list.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts newest first by modification time. For example, with times 2000 and 1000 the
     * difference is 1000, which is greater than 0, so the method returns -1 and the 2000 file
     * comes first.
     */
    private static class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file, File file1) {
            long lastModified = file.lastModified() - file1.lastModified();
            if (lastModified > 0) {
                return -1;
            } else if (lastModified == 0) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Keeps the subfolder observer in step with the subfolder. It creates and starts the observer
     * when the subfolder exists and none is running, and stops and drops it when the subfolder is
     * gone. In both cases it reloads, and it does nothing when no change is needed.
     */
    private void checkFolderObserver(File dirFile) {
        File file = new File(dirFile, getFolderName(context));
        if (file.exists()) {
            if (fileObserver == null) {
                // The mask is CLOSE_WRITE only, so the list reloads after a file finishes being
                // written, not on every partial write.
                fileObserver = new FileObserver(file.getPath(), FileObserver.CLOSE_WRITE) {
                    @Override
                    public void onEvent(int event, @Nullable String path) {
                        handler.sendEmptyMessage(MSG_FOLDER_EVENT);
                    }
                };
                fileObserver.startWatching();
                loadFolderData(true);
            }
        } else {
            if (fileObserver != null) {
                fileObserver.stopWatching();
                fileObserver = null;
                loadFolderData(true);
            }
        }
    }

    /**
     * Also calls invalidateOptionsMenu, which is what makes onCreateOptionsMenu show the menu
     * items for the current mode.
     */
    private void updateHomeBackButton(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof AppCompatActivity))
            return;

        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
        appCompatActivity.invalidateOptionsMenu();
    }

    private void deleteSelectedFiles() {
        if (downloadFileAdapter == null) return;

        // Goes through the adapter's rows rather than the fragment's list. Only rows marked
        // selected are removed.
        for (DownloadFile data : downloadFileAdapter.getList()) {
            if (data.isSelected()) {
                File file = new File(data.getFilepath());
                boolean delete = false;
                // A file that is already missing counts as deleted, so the media scanner is still
                // told about its path.
                if (file.exists()) {
                    delete = file.delete();
                } else {
                    delete = true;
                }

                if (delete) {
                    // Scanning a path that no longer exists lets the media store drop its entry.
                    // The completion callback is left empty.
                    MediaScannerConnection.scanFile(context, new String[]{data.getFilepath()}, null,
                            (path, uri) -> {
                            });
                } else {
                    Timber.d("unable to delete file, %s", data.getFilepath());
                }
            }
        }

        // Reloads with the flag false, then returns to browse mode using the same steps as
        // checkBackPressed.
        loadFolderData(false);

        currentType = TYPE_BROWSE;
        refreshLayout.setEnabled(true);
        itemTouchHelper.attachToRecyclerView(recyclerView); //delete fun open
        updateBottomViewStatus(false);
        downloadFileAdapter.updateMode(currentType);
        updateHomeBackButton(true);
    }

    private void shareSelectedFiles() {
        // Builds one ACTION_SEND_MULTIPLE intent from every selected row.
        List<DownloadFile> selectedFiles = downloadFileAdapter.getList();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share files");
        ArrayList<Uri> uriList = new ArrayList<>();
        String mineType = "*/*";

        for (int i = 0; i < selectedFiles.size(); i++) {
            if (selectedFiles.get(i).isSelected()) {
                File file = new File(selectedFiles.get(i).getFilepath());
                // Uses the same rule as opening a file: a FileProvider content URI from API 24 (N)
                // and a file URI before that.
                Uri shareUri = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareUri = FileProvider.getUriForFile(context,
                            getString(R.string.authority_file_provider), file);
                } else {
                    shareUri = Uri.fromFile(file);
                }

                if (shareUri != null) {
                    uriList.add(shareUri);
                }
            }

            if (selectedFiles.get(i).isSelected() && downloadFileAdapter.getSelectedSize() == 1) {
                mineType = MimeTypesTools.getMimeType(context, selectedFiles.get(i).getFilepath());
            }
        }

        Timber.d("mineType%s", mineType);
        shareIntent.setType(mineType);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        // The fragment returns to browse mode before starting the share activity, so it is already
        // in browse mode when the user comes back.
        currentType = TYPE_BROWSE;
        refreshLayout.setEnabled(true);
        itemTouchHelper.attachToRecyclerView(recyclerView); //delete fun open
        updateBottomViewStatus(false);
        downloadFileAdapter.updateMode(currentType);
        updateHomeBackButton(true);

        startActivity(shareIntent);
    }

    private String getFolderName(Context context) {
        return context.getString(R.string.text_folder_name);
    }

    /**
     * Creates the subfolder if it is missing and only logs the result. listFiles returns null when
     * the folder cannot be read, and the list then stays empty.
     */
    private void loadData(ArrayList<DownloadFile> list) {
        Timber.d("loadData");
        list.clear();
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File folder = new File(downloadsFolder, getFolderName(context));

        if (!folder.exists()) {
            boolean mkdirs = folder.mkdirs();
            if (mkdirs) {
                Timber.d("[Robin] create download folder success");
            } else {
                Timber.d("[Robin] create download folder fail");
            }
        }

        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new FileComparator());

            // Only regular files are added; subdirectories are skipped.
            for (File file : files) {
                if (file.isFile()) {
                    list.add(DownloadFile.create(file));
                }
            }
        }
    }

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // Builds only the swipe callback. The ItemTouchHelper that uses it is created later, in
        // onCreateView.
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

        emptyTextView = view.findViewById(R.id.textViewEmptyFolder);
        bottomSelectView = view.findViewById(R.id.bottom_select);
        bottomSelectView.setListener(this);
    }

    private void setUpItemTouchHelper() {
        // Allows no drag directions and swiping left only.
        simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(context, R.drawable.ic_clear_24dp);
                if (xMark != null) {
                    xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            // not important, we don't want drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                // Only CarItemViewHolder rows react to a swipe. The adapter removes the row, and
                // when none remain the empty message replaces the list.
                if (viewHolder instanceof CarItemViewHolder) {
                    int index = ((CarItemViewHolder) viewHolder).getAdapterPosition();
                    // remove the item on rclView
                    downloadFileAdapter.deleteFile(index);

                    if (downloadFileAdapter.getItemCount() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                int itemHeight = itemView.getBottom() - itemView.getTop();
                // A position of -1 means the row has already been removed and is only animating
                // out, so nothing is painted for it.
                int isCanceled = viewHolder.getAdapterPosition();

                if (isCanceled == -1) {
                    // this happens when item was removed, and it's animated.
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // draw x mark
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicHeight();
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                // Centres the icon vertically in the row and keeps it a fixed margin from the
                // right edge. For example, a 120 px row with a 48 px icon gives a top offset of
                // (120 - 48) / 2 = 36.
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                xMark.draw(c);
                // The superclass call comes last; it applies the row's translation, so the row
                // slides over the background drawn above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };


    }

    private void setUpAnimationDecoratorHelper() {
        // While rows slide in to fill the space left by a swiped row, this decoration paints that
        // space red, so the red background from onChildDraw does not vanish before the rows close
        // up.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                RecyclerView.ItemAnimator itemAnimator = parent.getItemAnimator();
                if (itemAnimator != null && itemAnimator.isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time
                    // to reproduce this leave just enough items so the first one and the last one would be just a little off screen
                    // then remove one from the middle

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                    if (layoutManager != null) {
                        int childCount = layoutManager.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = layoutManager.getChildAt(i);
                            if (child != null) {
                                // A negative translationY means the child is drawn above its final
                                // place and is moving down. The loop keeps the last such child and
                                // the first child moving up, and these two bound the gap.
                                if (child.getTranslationY() < 0) {
                                    // view is coming down
                                    lastViewComingDown = child;
                                } else if (child.getTranslationY() > 0) {
                                    // view is coming up
                                    if (firstViewComingUp == null) {
                                        firstViewComingUp = child;
                                    }
                                }
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // When no child is translating, top and bottom both stay 0 and the rectangle
                    // paints nothing.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }
}
