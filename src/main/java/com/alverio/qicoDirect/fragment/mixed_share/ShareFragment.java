/*
 * Shows device photos and videos in a paged four-column grid with full-width day headers, lets the
 * user select items, and starts a share task for the selection. onAttach injects the view-model
 * provider, onActivityCreated fetches the view models and wires LiveData observers, and onStart
 * kicks off a media sync whose progress and stage changes invalidate the paged list. Each new
 * paged list goes into ItemAdapter. View holders call back through IShareMedia for the Glide
 * manager, options and view model, and register day headers so that one reference-counted
 * HeaderStatus per day observes that day's group-selection LiveData. The back press, the up
 * button, the share action and a back key in the sync dialog each pop the navigation stack to
 * mainFragment.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Implements IShareMedia so that the view holders created in ItemAdapter, which receive
 * ShareFragment.this, can reach the shared Glide manager, request options and view model, and can
 * register or unregister day headers.
 */
public class ShareFragment extends Fragment
        implements IShareMedia {
    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    private static final int PAGE_SIZE = 64;
    /**
     * Column count for the grid layout manager and the divisor for cell width, both in the layout
     * listener and in onBindViewHolder.
     */
    private static final int GRID_SPAN_COUNT = 4;
    /**
     * Photo, video and Unknown items are the same item when their source type and item id match.
     * Any other type, such as day headers and placeholders, matches on source type and day
     * instead, so a header keeps its identity across page reloads. Contents are compared with
     * MediaItem.equals, so any field change rebinds the row.
     */
    private static final DiffUtil.ItemCallback<MediaItem> mDiffCallback = new DiffUtil.ItemCallback<MediaItem>() {
        @Override
        public boolean areItemsTheSame(MediaItem oldItem, MediaItem newItem) {
            switch (oldItem.getMediaShareItem().getSourceType()) {
                case Unknown:
                case Photo:
                case Video:
                    return (oldItem.getMediaShareItem().getSourceType() == newItem.getMediaShareItem().getSourceType())
                            && (oldItem.getMediaShareItem().getItemId() == newItem.getMediaShareItem().getItemId());
                default:
                    return (oldItem.getMediaShareItem().getSourceType() == newItem.getMediaShareItem().getSourceType())
                            && (oldItem.getMediaShareItem().get_day() == newItem.getMediaShareItem().get_day());
            }
        }

        @Override
        public boolean areContentsTheSame(MediaItem oldItem, MediaItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    /**
     * mContext is set in onAttach, before onCreateView and onActivityCreated use it for the layout
     * manager and the preference checks.
     */
    private int mViewSize; private ShareViewModel mShareViewModel; private RecyclerView mRecyclerView; private LayoutInflater mLayoutInflater; private RequestManager mRequestManager; private RequestOptions mRequestOptions; private SwipeRefreshLayout mSwipeRefresh; private Context mContext;
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;
    private MediaSyncDialogViewModel mMediaSyncDialogViewModel; private MediaSyncViewModel mMediaSyncViewModel;
    /**
     * holderMap holds one HeaderStatus per day key. registerHeader creates the entry on first use,
     * and unregisterHeader removes it when its reference count reaches zero.
     * HeaderStatus.onChanged also compares itself with this map to drop stale updates.
     */
    private final ItemAdapter mAdapter = new ItemAdapter(); private int mViewWidth; private final ArrayMap<Long, HeaderStatus> holderMap = new ArrayMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.d("onCreateView");
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        // Placeholder image that the paged-list observer shows when the list is null or empty and
        // hides otherwise.
        mImageViewDummy = view.findViewById(R.id.imageViewDummy);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, GRID_SPAN_COUNT);
        // Headers (SourceType Others) take the whole row of four columns, and every other cell
        // takes one. This relies on getItemViewType returning a SourceType ordinal. An unloaded
        // position maps to Unknown, so it takes one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                SourceType type = SourceType.values()[mAdapter.getItemViewType(position)];
                if (SourceType.Others == type) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setTag(this);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
        // The listener removes itself on the first layout pass, so the width is read only once,
        // after the view has been measured. Example: a measured width of 1081 gives (1081 - 1) / 4
        // - 1 = 269.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mViewWidth = view.getMeasuredWidth();
                        mViewSize = (mViewWidth - 1) / GRID_SPAN_COUNT - 1;
                        Timber.d("view size 2, %s", mViewSize);
                    }
                }
        );

        mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        // A pull to refresh restarts the sync stage. The spinner is stopped only when the next
        // paged list arrives in the observer in onActivityCreated.
        mSwipeRefresh.setOnRefreshListener(() -> mMediaSyncViewModel.startMediaSyncStage());
        loadToolBar(view, true);

        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        FragmentActivity activity = getActivity();
        if (null != activity) {
            // The callback is tied to this fragment's lifecycle, so it handles back only while the
            // fragment is started. It cancels any pending share task and pops back to
            // mainFragment, keeping mainFragment itself on the stack.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    mShareViewModel.cancelShareTask();
                    View view = getView();
                    if (null != view) {
                        Navigation.findNavController(view)
                                .popBackStack(R.id.mainFragment, false);
                    }
                }
            });
            // Injection sets shareViewModelProvider. It must run here, before onActivityCreated
            // asks the provider for view models.
            PscApplication app = (PscApplication) activity.getApplication();
            app.getApplicationComponent().inject(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // Thumbnails load without animation and are resized to a 256-pixel target with automatic
        // disk caching. They show the dummy image while loading or when the model is null, and the
        // shadow colour on error.
        mRequestOptions = new RequestOptions()
                .dontAnimate()
                .centerInside()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .override(256)
                .centerCrop()
                .placeholder(R.drawable.img_photo_browser_dummy)
                .fallback(R.drawable.img_photo_browser_dummy)
                .error(R.color.colorShadow);
        // Tied to this fragment, so Glide pauses and clears its requests with the fragment's
        // lifecycle.
        mRequestManager = Glide.with(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.d("onActivityCreated");
        FragmentActivity parentActivity = getActivity();
        if (null != parentActivity) {
            // Scoped to the activity, so MediaSyncDialogFragment, which asks the same activity for
            // it, shares this instance and its hit-back signal.
            mMediaSyncDialogViewModel = (new ViewModelProvider(parentActivity)).get(MediaSyncDialogViewModel.class);
        }
        mMediaSyncViewModel = shareViewModelProvider.get(MediaSyncViewModel.class);
        mShareViewModel = shareViewModelProvider.get(ShareViewModel.class);
        // A change in the all-selected flag rebuilds the options menu, so the share item's enabled
        // state follows the selection, and invalidates the list so the cells redraw their
        // selection marks. A null flag is only logged.
        mShareViewModel.getAllSelectedFlagLiveData().observe(getViewLifecycleOwner(), flag -> {
            if (null == flag) {
                Timber.d("flag null");
            } else {
                refreshOptionMenu(flag);
            }
        });
        // Seeds the view model with whether the initial media scan was already recorded as done in
        // preferences.
        boolean syncDone = PreferenceUtility.checkMediaInitFlag(mContext);
        mShareViewModel.setMediaSyncFlag(syncDone);
        mShareViewModel.getShowMediaSyncDialogLiveData().observe(getViewLifecycleOwner(), stage -> {
            if (null == stage) {
                return;
            }
            Timber.d("mediaSyncStage, %s", stage);
            // Once the dialog stage leaves Sync, the preference flag is read again. The view
            // model's flag is only ever raised to true here, never lowered.
            if (MediaSyncViewModel.MediaSyncStage.Sync != stage) {
                if (PreferenceUtility.checkMediaInitFlag(mContext)) {
                    mShareViewModel.setMediaSyncFlag(true);
                }
            }
        });

        // Forwards each sync stage into ShareViewModel. ShareViewModel's own stage LiveData,
        // observed next, invalidates the paged data whenever the stage is Sync.
        mMediaSyncViewModel.getMediaSyncStageLiveData().observe(getViewLifecycleOwner(), stage -> {
            mShareViewModel.setMediaSyncStage(stage);
        });

        mShareViewModel.getMediaSyncStageLiveData().observe(getViewLifecycleOwner(), stage -> {
            if (null == stage) {
                return;
            }
            Timber.d("mediaSyncStage, %s", stage);
            if (MediaSyncViewModel.MediaSyncStage.Sync == stage) {
                mShareViewModel.invalidate();
            }

        });

        mMediaSyncDialogViewModel.getHitBackLiveData().observe(getViewLifecycleOwner(), hitBack -> {
            // The flag is reset before navigating, so the consumed back event does not pop again
            // when LiveData delivers its last value to the observer once more.
            if (null != hitBack && hitBack) {
                mMediaSyncDialogViewModel.resetHitBack();
                View view = getView();
                if (null != view) {
                    Navigation.findNavController(view)
                            .popBackStack(R.id.mainFragment, false);
                }
            }
        });
        // Toggles the placeholder image only when its visibility actually changes, hands the list
        // to the adapter for diffing, and ends any pull-to-refresh spinner.
        mShareViewModel.getLivePagedList().observe(getViewLifecycleOwner(), mediaItems -> {
            if (null == mediaItems || mediaItems.isEmpty()) {
                if (mImageViewDummy.getVisibility() != View.VISIBLE) {
                    mImageViewDummy.setVisibility(View.VISIBLE);
                }
            } else {
                if (mImageViewDummy.getVisibility() != View.INVISIBLE) {
                    mImageViewDummy.setVisibility(View.INVISIBLE);
                }
            }
            mAdapter.submitList(mediaItems);
            mSwipeRefresh.setRefreshing(false);
        });
        mShareViewModel.loadGroupSelectItemList().observe(getViewLifecycleOwner(), groupSelectItems -> {

            if (null == groupSelectItems) {
                Timber.d("groupSelectItemList null");
            } else {
                Timber.d("groupSelectItemList, %s", groupSelectItems);
            }
        });
        mMediaSyncViewModel.getSyncEntryLiveData().observe(getViewLifecycleOwner(), progressInfo -> {
            if (null == progressInfo) {
                return;
            }
            // refresh the list every 800 synced entries
            Integer spin = progressInfo.second;
            // Only exact multiples trigger a refresh, so a second value of 0, 800 or 1600
            // invalidates the list, but a run of updates such as 799 then 801 does not.
            if (0 == spin % 800) {
                mShareViewModel.invalidate();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the sync restarts each time the fragment becomes visible again.
        mMediaSyncViewModel.startMediaSyncStage();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing the menu first stops repeated invalidations from adding duplicate items. The
        // share item is enabled only while at least one item is selected.
        menu.clear();
        inflater.inflate(R.menu.share_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.item_share);
        shareItem.setEnabled(mShareViewModel.hasAnySelectedItem());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button behaves like the back callback: it cancels the share task and pops to
        // mainFragment.
        if (item.getItemId() == android.R.id.home) {
            mShareViewModel.cancelShareTask();
            View view = getView();
            if (null != view) {
                Navigation.findNavController(view)
                        .popBackStack(R.id.mainFragment, false);
            }
            return true;
        }
        if (item.getItemId() == R.id.item_share) {
            // The progress dialog is shown through the child fragment manager before the share
            // task is built. The task receives the Application rather than the fragment, so it is
            // not tied to this fragment's lifetime, and the fragment then pops to mainFragment.
            DialogFragment dialogFragment = ProgressDialogFragment.newInstance();
            dialogFragment.show(getChildFragmentManager(), "prepare");
            FragmentActivity parentActivity = getActivity();
            Application application = parentActivity.getApplication();
            mShareViewModel.buildShareTask(application);

            View view = getView();
            if (null != view) {
                Navigation.findNavController(view)
                        .popBackStack(R.id.mainFragment, false);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Invalidating the options menu makes the system call onCreateOptionsMenu again, which
     * re-reads hasAnySelectedItem. The list invalidation then reloads the pages with the new
     * selection state.
     */
    private void refreshOptionMenu(SelectionStatus flag) {
        Timber.d("%s", flag);
        FragmentActivity parentActivity = getActivity();
        if (null != parentActivity) {
            parentActivity.invalidateOptionsMenu();
        }
        mShareViewModel.invalidate();
    }

    /**
     * Installs the layout's toolbar as the activity's action bar and sets the share title. isSub
     * controls whether the up arrow is shown, which onOptionsItemSelected handles as
     * android.R.id.home. Nothing happens if the activity is not an AppCompatActivity.
     */
    private void loadToolBar(View view, boolean isSub) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) parentActivity;
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar ab = appCompatActivity.getSupportActionBar();
            if (null != ab) {
                ab.setDisplayHomeAsUpEnabled(isSub);
                ab.setTitle(R.string.text_title_share);
            }
            appCompatActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public ShareViewModel getViewModel() {
        return mShareViewModel;
    }

    @Override
    public RequestManager getRequestManager() {
        return mRequestManager;
    }

    @Override
    public RequestOptions getOptions() {
        return mRequestOptions;
    }

    /**
     * The first registration for a day creates a HeaderStatus, stores the registering header's
     * adapter position, and starts observing that day's group-selection LiveData. Later
     * registrations for the same day only add to the count. Example: two holders bound to day D
     * give a count of 2, and one unregister leaves the observer running at 1.
     */
    @Override
    public void registerHeader(MediaShareItemEx mediaShareItemEx) {
        long day = mediaShareItemEx.get_day();
        int position = mediaShareItemEx.getHeaderPosition();
        HeaderStatus status = holderMap.get(day);
        if (null == status) {
            LiveData<GroupSelectItem> liveData = mShareViewModel.loadGroupSelectItem(day);
            status = new HeaderStatus(liveData, position);
            status.incRef();
            holderMap.put(day, status);
            status.load();
        } else {
            status.incRef();
        }
    }

    @Override
    public void unregisterHeader(MediaShareItemEx mediaShareItemEx) {
        long day = mediaShareItemEx.get_day();
        HeaderStatus status = holderMap.get(day);
        if (null == status) {
            return;
        }
        if (0 == status.decRef()) {
            status.unload();
            holderMap.remove(day);
        }
    }

    /**
     * Paged adapter whose view types are SourceType ordinals, so onCreateViewHolder, the span
     * lookup and onViewRecycled can map them back with SourceType.values().
     */
    private class ItemAdapter extends PagedListAdapter<MediaItem, RecyclerView.ViewHolder> {
        ItemAdapter() {
            super(mDiffCallback);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder VH = null;
            // Unknown, which is also used for positions whose page has not loaded, gets a progress
            // row. Photo and Video get grid cells, Others gets a day header, and PlaceHolder gets
            // a bare holder with no binding.
            SourceType type = SourceType.values()[viewType];
            switch (type) {
                case Unknown: {
                    View view = mLayoutInflater.inflate(R.layout.progress_item, parent, false);
                    VH = new ProgressViewHolder(view);
                }
                break;
                case Photo: {
                    View view = mLayoutInflater.inflate(R.layout.item_view_photo, parent, false);
                    VH = new PhotoMediaItemViewHolder(view, ShareFragment.this);
                }
                break;
                case Video: {
                    View view = mLayoutInflater.inflate(R.layout.item_view_video, parent, false);
                    VH = new VideoMediaItemViewHolder(view, ShareFragment.this);
                }
                break;
                case Others: {
                    View view = mLayoutInflater.inflate(R.layout.item_view_header, parent, false);
                    VH = new StickyHeaderMediaItemViewHolder(view, ShareFragment.this);
                }
                break;
                case PlaceHolder: {
                    View view = mLayoutInflater.inflate(R.layout.placeholser_item, parent, false);
                    VH = new RecyclerView.ViewHolder(view) {
                    };
                }
            }
            return VH;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // A null item means its page is not loaded yet, so the holder keeps its progress or
            // placeholder layout.
            MediaItem mediaItem = getItem(position);
            if (null == mediaItem) {
                return;
            }
            MediaShareItemEx mediaShareItemEx = mediaItem.getMediaShareItem();
            SourceType type = mediaShareItemEx.getSourceType();
            switch (type) {
                case Photo: {
                    PhotoMediaItemViewHolder photoMediaItemViewHolder = (PhotoMediaItemViewHolder) viewHolder;
                    // The cell is forced square at one quarter of the list width. Example: a width
                    // of 1081 gives (1081 - 1) / 4 = 270 by 270 pixels. The image is loaded from
                    // the external MediaStore images collection by media id.
                    int viewSize = (mRecyclerView.getMeasuredWidth() - 1) / GRID_SPAN_COUNT;
                    photoMediaItemViewHolder.itemView.getLayoutParams().width = viewSize;
                    photoMediaItemViewHolder.itemView.getLayoutParams().height = viewSize;
                    IShareMedia shareMedia = ShareFragment.this;
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mediaShareItemEx.getMediaId());
                    shareMedia.getRequestManager()
                            .load(contentUri)
                            .apply(shareMedia.getOptions())
                            .into(photoMediaItemViewHolder.mImageView);
                    photoMediaItemViewHolder.loadData(mediaShareItemEx, position);
                }
                break;
                case Video: {
                    VideoMediaItemViewHolder videoMediaItemViewHolder = (VideoMediaItemViewHolder) viewHolder;
                    // Same square sizing as photos, but the thumbnail comes from the external
                    // MediaStore video collection.
                    int viewSize = (mRecyclerView.getMeasuredWidth() - 1) / GRID_SPAN_COUNT;
                    videoMediaItemViewHolder.itemView.getLayoutParams().width = viewSize;
                    videoMediaItemViewHolder.itemView.getLayoutParams().height = viewSize;
                    IShareMedia shareMedia = ShareFragment.this;
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            mediaShareItemEx.getMediaId());
                    shareMedia.getRequestManager()
                            .load(contentUri)
                            .apply(shareMedia.getOptions())
                            .into(videoMediaItemViewHolder.mImageView);
                    videoMediaItemViewHolder.loadData(mediaShareItemEx, position);
                }
                break;
                case Others: {
                    StickyHeaderMediaItemViewHolder stickyHeaderMediaItemViewHolder = (StickyHeaderMediaItemViewHolder) viewHolder;
                    // The header holder receives its position, which later reaches registerHeader
                    // through getHeaderPosition.
                    stickyHeaderMediaItemViewHolder.loadHeader(mediaShareItemEx, position);
                }
                break;
                case PlaceHolder:
                case Unknown: {

                }
                break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns Unknown's ordinal for a position whose page is not loaded, so it is drawn as
            // a progress row until the real item arrives.
            MediaItem item = getItem(position);
            if (null == item) {
                return SourceType.Unknown.ordinal();
            }
            SourceType sourceType = item.getMediaShareItem().getSourceType();
            return sourceType.ordinal();
        }

        /**
         * Lets HeaderStatus read an item at a stored position without reaching the protected
         * getItem.
         */
        MediaItem getMediaItem(int position) {
            return getItem(position);
        }

        // A holder's selection observers run while its view is attached.
        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            if (holder instanceof MediaItemViewHolder) ((MediaItemViewHolder) holder).onAttached();
            if (holder instanceof StickyHeaderMediaItemViewHolder) ((StickyHeaderMediaItemViewHolder) holder).onAttached();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            if (holder instanceof MediaItemViewHolder) ((MediaItemViewHolder) holder).onDetached();
            if (holder instanceof StickyHeaderMediaItemViewHolder) ((StickyHeaderMediaItemViewHolder) holder).onDetached();
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Clears the Glide request on a recycled photo or video cell, so a load still running
            // for the old item cannot land in the reused ImageView.
            SourceType sourceType = SourceType.values()[holder.getItemViewType()];
            switch (sourceType) {
                case Video: {
                    VideoMediaItemViewHolder videoMediaItemViewHolder = (VideoMediaItemViewHolder) holder;
                    mRequestManager.clear(videoMediaItemViewHolder.mImageView);
                }
                break;
                case Photo: {
                    PhotoMediaItemViewHolder photoMediaItemViewHolder = (PhotoMediaItemViewHolder) holder;
                    mRequestManager.clear(photoMediaItemViewHolder.mImageView);
                }
                break;
            }
        }
    } private ImageView mImageViewDummy;


    /**
     * Modal sync-progress dialog. It follows MediaSyncViewModel's entry counts and reports a back
     * key through the activity-scoped MediaSyncDialogViewModel, which ShareFragment observes to
     * leave the screen.
     */
    public static class MediaSyncDialogFragment extends DialogFragment {
        public static MediaSyncDialogFragment newInstance() {
            return new MediaSyncDialogFragment();
        }

        @Inject
        ShareViewModule.ShareViewModelProvider shareViewModelProvider; private Context mContext; private MediaSyncDialogViewModel mMediaSyncDialogViewModel; private MediaSyncViewModel mMediaViewModel;

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            mContext = context;
            FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                PscApplication pscApplication = (PscApplication) parentActivity.getApplication();
                // Sets shareViewModelProvider before onCreate uses it to get the
                // MediaSyncViewModel.
                pscApplication.getApplicationComponent().inject(this);
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                mMediaSyncDialogViewModel = (new ViewModelProvider(parentActivity)).get(MediaSyncDialogViewModel.class);
            }
            mMediaViewModel = shareViewModelProvider.get(MediaSyncViewModel.class);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View view = layoutInflater.inflate(R.layout.fragment_media_sync_progress, null, false);
            TextView textViewMessage = view.findViewById(R.id.textViewMessage);
            ProgressBar spinner = view.findViewById(R.id.progressBar);
            // progressInfo.first is the total and progressInfo.second is the count done. A null
            // value resets the bar. Updates where the count done exceeds the total, or where the
            // total is zero, are dropped, which also avoids dividing by zero. Example: a total of
            // 2000 with 500 done gives 25 in the message and a bar at 500 of 2000.
            mMediaViewModel.getSyncEntryLiveData().observe(this, progressInfo -> {
                if (null == progressInfo) {
                    spinner.setMax(1);
                    spinner.setProgress(0);
                    return;
                }
                if (progressInfo.second > progressInfo.first || 0 == progressInfo.first) {
                    return;
                }
                double value = (double) progressInfo.second * 100.0d / (double) progressInfo.first;
                int progress = (int) Math.round(value);
                spinner.setMax(progressInfo.first);
                spinner.setProgress(progressInfo.second);
                textViewMessage.setText(String.format(getString(R.string.text_media_scan_progress), progress));
            });

            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setView(view)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            // Only key-up events are handled, so one back press signals once even though both down
            // and up are delivered. Other keys fall through to the default handling.
            dialog.setOnKeyListener((anInterface, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    Timber.d("KeyEvent.KEYCODE_BACK detected");
                    mMediaSyncDialogViewModel.hitBack();
                    return true;
                }
                return false;
            });
            return dialog;
        }
    }

    /**
     * Observes one day's group-selection LiveData and copies its flag into the header item loaded
     * at the stored adapter position. refCount counts the registered holders for that day.
     */
    private class HeaderStatus implements Observer<GroupSelectItem> {
        private HeaderStatus(LiveData<GroupSelectItem> liveData, int position) {
            this.liveData = liveData;
            headerPosition = position;
        }

        private final LiveData<GroupSelectItem> liveData; private final int headerPosition;

        private int refCount;

        @Override
        public void onChanged(@Nullable GroupSelectItem groupSelectItem) {
            Timber.d("onChanged, %s", groupSelectItem);
            int flag = 0;
            // Updates are ignored unless the stored position is still in range, its page is
            // loaded, the item there is still a header, and this status is still the map's entry
            // for that day. The position alone may point elsewhere after the list changes.
            if (headerPosition < 0 || headerPosition >= mAdapter.getItemCount()) {
                return;
            }
            MediaItem mediaItem = mAdapter.getMediaItem(headerPosition);
            if (null == mediaItem
                    || SourceType.Others != mediaItem.getMediaShareItem().getSourceType()
                    || holderMap.get(mediaItem.getMediaShareItem().get_day()) != this) {
                return;
            }
            MediaShareItemEx mediaShareItemEx = mediaItem.getMediaShareItem();
            // A null group item counts as flag 0. The header item is written only when its flag
            // actually differs.
            if (null != groupSelectItem) {
                flag = groupSelectItem.getFlag();
            }
            if (mediaShareItemEx.getSelectFlag() != flag) {
                mediaShareItemEx.setSelectFlag(flag);
            }
        }

        /**
         * Uses the view's lifecycle owner, so the observation also ends when the fragment's view
         * is destroyed, even without unload.
         */
        void load() {
            liveData.observe(getViewLifecycleOwner(), this);
        }

        void unload() {
            liveData.removeObserver(this);
        }

        void incRef() {
            ++refCount;
        }

        int decRef() {
            return --refCount;
        }
    } }
