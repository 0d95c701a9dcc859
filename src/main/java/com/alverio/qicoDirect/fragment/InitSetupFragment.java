/*
 * Runs a two-page first-run pairing flow. A horizontal, snapping RecyclerView shows an
 * introduction page and a Bluetooth LE scan page, and whichever page is fully visible when
 * scrolling settles decides what runs. Settling on the scan page checks location services and the
 * cached Bluetooth state, then scans for the PSC service UUID on a background HandlerThread. A
 * near enough match, or an accept-connection local broadcast, starts the pairing service if the
 * scan page is still showing. LiveData events from shared view models then open or close a
 * progress screen and finally a confirm dialog, which marks pairing as confirmed and pops back to
 * the main fragment.
 */
package com.alverio.qicoDirect.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.ble.BleUtility;
import com.alverio.qicoDirect.ble.LeService;
import com.alverio.qicoDirect.database.BoxDataEntity;
import com.alverio.qicoDirect.database.BoxDataViewModel;
import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.utility.PermissionUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import timber.log.Timber;

public class InitSetupFragment extends Fragment {

	/**
	 * Activity-scoped, so the file-not-transferred dialog can post a close event here that pops
	 * the back stack to this fragment.
	 */
	private CommonFileNotTransferredViewModel mCommonMainViewModel;

	private Context mContext;

	/**
	 * Request code for the system enable-Bluetooth screen. onActivityResult turns its result into
	 * mLePermissionState. REQUEST_SETTINGS is only logged there.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SETTINGS = 610;

	private static final int PERMISSION_STATE_DENY = 1;
	private static final int PERMISSION_STATE_ALLOW = 2;
	private static final int PERMISSION_STATE_UNKNOWN = 3;

	/**
	 * Cached Bluetooth state that the scan page reads. onPause resets it to UNKNOWN and onResume
	 * turns UNKNOWN or ALLOW into ALLOW only when the adapter is enabled, so a DENY lasts until
	 * the next pause.
	 */
	private int mLePermissionState = PERMISSION_STATE_UNKNOWN;

	/**
	 * Saved-state key for the settled page position, restored in onCreateView.
	 */
	private static final String BUNDLE_KEY_PAGE_INDEX = "key_page_index";

	/**
	 * Page kinds, used both as RecyclerView view types and as the values switched on in the menu,
	 * back and setupPage code.
	 */
	private static final int PAGE_TYPE_INIT = 1;
	private static final int PAGE_TYPE_SCAN = 1 << 1;

	private static final int POSITION_PAGE_INIT = 0;
	/**
	 * These positions must match the indices of PAGES: position 0 maps to PAGE_TYPE_INIT and
	 * position 1 maps to PAGE_TYPE_SCAN.
	 */
	private static final int POSITION_PAGE_SCAN = 1;

	// Don't change the order of item.
	private static final int[] PAGES = new int[]{PAGE_TYPE_INIT, PAGE_TYPE_SCAN};

	private RecyclerView recyclerView;
	/**
	 * Queried everywhere for the fully visible page. findLastCompletelyVisibleItemPosition gives
	 * NO_POSITION while a swipe leaves both pages partly shown.
	 */
	private LinearLayoutManager layoutManager;

	/**
	 * Tracks scroll state and the last settled position. Menu taps are ignored unless this reports
	 * idle, and onSaveInstanceState reads its position.
	 */
	private PscOnScrollListener scrollListener;

	/**
	 * Fragment-scoped holder for the progress and confirm-dialog events, so those events survive
	 * configuration changes with this fragment.
	 */
	private InitSetupViewModel mInitSetupViewModel;
	private ServiceConnectorSharedViewModel mServiceViewModel;

	private DialogViewModel mDialogViewModel;

	/**
	 * Scanning
	 */
	private Handler scannerHandler;
	/**
	 * The scanner thread is created in onStart and quit and cleared in onStop.
	 * InitScanCallback.start posts its delayed scan only while scannerHandler is non-null.
	 */
	private HandlerThread handlerThread;
	/**
	 * A non-null value marks an active scan session. funcScan reuses it, and stopConnect clears it
	 * only after stopScan succeeds.
	 */
	private InitScanCallback scanCallback;



	/**
	 * Built from mContext in onCreateView and used by the adapter to inflate each page layout.
	 */
	private LayoutInflater layoutInflater;

	/**
	 * Both providers are injected in onAttach through the application component, which must happen
	 * before onActivityCreated reads them.
	 */
	@Inject
	ShareViewModule.ShareViewModelProvider shareViewModelProvider;
	@Inject
	BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider;
	private BoxDataViewModel viewModel;

	public InitSetupFragment() {
		// Required empty public constructor
	}

	public static InitSetupFragment newInstance() {
		return new InitSetupFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate");
		// Needed for onCreateOptionsMenu to run. The menu is rebuilt per page through
		// invalidateOptionsMenu in setupActionBar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		Timber.d("onCreateView");

		// The pager is a horizontal LinearLayoutManager plus a PagerSnapHelper, so a swipe comes
		// to rest on a single page rather than between the two.
		View view = inflater.inflate(R.layout.fragment_init, container, false);

		layoutInflater = LayoutInflater.from(mContext);

		layoutManager = new LinearLayoutManager(mContext);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		layoutManager.setInitialPrefetchItemCount(3);

		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);

		PagerSnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(recyclerView);

		PageViewHolderAdapter adapter = new PageViewHolderAdapter();
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		scrollListener = new PscOnScrollListener();
		recyclerView.addOnScrollListener(scrollListener);

		// If a pairing is recorded but not yet confirmed, the pager jumps straight to the scan
		// page without animation. Only otherwise is a saved page restored, with a smooth scroll.
		if (PreferenceUtility.checkPaired(mContext) && !PreferenceUtility.checkConfirmed(mContext)) {
			recyclerView.scrollToPosition(POSITION_PAGE_SCAN);
		} else if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_PAGE_INDEX)) {
			int position = savedInstanceState.getInt(BUNDLE_KEY_PAGE_INDEX);
			recyclerView.smoothScrollToPosition(position);
		}

		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;

			Toolbar toolbar = view.findViewById(R.id.toolbar);
			// This layout's toolbar becomes the activity's action bar. The up arrow starts hidden
			// and setupPage turns it on for the scan page.
			appCompatActivity.setSupportActionBar(toolbar);

			ActionBar actionBar = appCompatActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
			appCompatActivity.invalidateOptionsMenu();
		}

		return view;
	}

	/**
	 * Observers are bound to the view lifecycle. Each one-time event is cleared in its view model
	 * before it is acted on, so re-delivery after a configuration change does not repeat the
	 * action.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Timber.d("onActivityCreated");


		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity != null) {
			ViewModelProvider mainViewModelProvider = new ViewModelProvider(fragmentActivity);

			mDialogViewModel = mainViewModelProvider.get(DialogViewModel.class);

			mCommonMainViewModel = mainViewModelProvider.get(CommonFileNotTransferredViewModel.class);
		}


		mServiceViewModel = shareViewModelProvider.get(ServiceConnectorSharedViewModel.class);
		viewModel = boxDataViewModelProvider.get(BoxDataViewModel.class);

		mInitSetupViewModel = new ViewModelProvider(this).get(InitSetupViewModel.class);


		mServiceViewModel.getOnLeConnectingLiveData().observe(getViewLifecycleOwner(), onConnecting -> {
			if (onConnecting == null || !onConnecting) return;

			mServiceViewModel.clearOnLeConnecting();

			Timber.d("onLeConnecting");


			// Reads the current value without observing it. A list that has not loaded yet counts
			// as empty, so the progress screen is shown only for a first-time setup with
			// LeService.Show set.
			List<BoxDataEntity> list = viewModel.getBoxDataList().getValue();

			if ((list == null || list.isEmpty()) && LeService.Show) {

				showProgressBar();
			}
		});

		mServiceViewModel.getOnLeDisconnectedLiveData().observe(getViewLifecycleOwner(), connectInfo -> {
			if (connectInfo == null) return;

			mServiceViewModel.clearOnLeDisconnected();

			Timber.d("onLeDisconnected, %s", connectInfo);

			closeProgressBar();

			// A failed pairing connection restarts scanning. funcScan reuses a still-set
			// scanCallback, whose start resets isDeviceFound before scanning again.
			if (connectInfo.isPairingConnect() && !connectInfo.isConnectSuccess()) {

				funcScan();
			}
		});

		mServiceViewModel.getOnConnectionEndLiveData().observe(getViewLifecycleOwner(), onConnectionEnd -> {
			if (onConnectionEnd == null || !onConnectionEnd) return;

			mServiceViewModel.clearOnConnectionEnd();

			Timber.d("onConnectionEnd");

			closeProgressBar();

			// The same paired-but-unconfirmed check as onStart. Meeting it raises the event that
			// the observer below turns into the confirm dialog.
			if (PreferenceUtility.checkPaired(mContext) && !PreferenceUtility.checkConfirmed(mContext)) {

				mInitSetupViewModel.setOpenConfirmPairDialog();
			}
		});

		mDialogViewModel.getConfirmPairLiveData().observe(getViewLifecycleOwner(), onConfirmed -> {
			if (onConfirmed == null || !onConfirmed) return;

			mDialogViewModel.clearConfirmPair();


			// The confirmed flag is written before navigating, so a recreated fragment no longer
			// sees the paired-but-unconfirmed state. popBackStack with inclusive false keeps
			// mainFragment as the destination.
			PreferenceUtility.setConfirmed(mContext);

			View rootView = getView();
			if (rootView != null) {

				NavController navController = Navigation.findNavController(rootView);
				navController.popBackStack(R.id.mainFragment, false);
			}
		});

		mInitSetupViewModel.getOpenConfirmPairDialogLiveData().observe(getViewLifecycleOwner(), onOpenConfirmDialog -> {

			// This event is not cleared here. The dialog opens whenever a true value is delivered.
			if (onOpenConfirmDialog != null && onOpenConfirmDialog) {
				openConfirmPairedDialog();
			}
		});

		mInitSetupViewModel.getShowProgressLiveData().observe(getViewLifecycleOwner(), onShowProgress -> {
			if (onShowProgress == null) return;

			Timber.d("progress bar, %s", onShowProgress);

			if (onShowProgress) {
				View rootView = getView();
				if (rootView != null) {

					NavController navController = Navigation.findNavController(rootView);
					// NavController.navigate throws when the action is not valid from the current
					// destination, for example when the progress screen is already shown. The
					// exception is only logged.
					try {
						navController.navigate(R.id.action_initSetupFragment_to_progressBarFragment);

					} catch (Exception e) {
						Timber.d(e);
					}
				}
			} else {
				View rootView = getView();
				if (rootView != null) {

					NavController navController = Navigation.findNavController(rootView);
					// Closing pops everything above this fragment, including the progress screen,
					// and keeps this fragment itself.
					navController.popBackStack(R.id.initSetupFragment, false);
				}
			}
		});

		mServiceViewModel.getOnPcServerDisconnectedLiveData().observe(getViewLifecycleOwner(), onPcServerDisconnected -> {
			// Any non-null value counts as the event, whether true or false.
			if (onPcServerDisconnected == null) return;

			// One time event.
			mServiceViewModel.clearOnPcServerDisconnected();

			// Show PC's file is not transferred.
			showPCDisconnectDialog();
		});

		mCommonMainViewModel.getCloseFileNotTransferredDialogLiveData().observe(getViewLifecycleOwner(), onDialogClose -> {
			if (onDialogClose == null) return;


			// Only true closes the dialog, while false is ignored and left uncleared.
			if (onDialogClose) {
				mCommonMainViewModel.clearCloseFileNotTransferredDialog();

				View rootView = getView();
				if (rootView != null) {
					NavController navController = Navigation.findNavController(rootView);
					navController.popBackStack(R.id.initSetupFragment, false);
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("onActivityResult");

		switch (requestCode) {
			case REQUEST_SETTINGS:
				Timber.d("REQUEST_SETTINGS");
				break;

			case REQUEST_ENABLE_BT:
				Timber.d("REQUEST_ENABLE_BT");
				// Trace for the enable request: opening the system screen pauses this fragment, so
				// the state becomes UNKNOWN. This result then sets ALLOW or DENY before onResume.
				// A DENY survives onResume, and the scan page then scrolls back to the intro page.
				if (resultCode == Activity.RESULT_OK) {
					mLePermissionState = PERMISSION_STATE_ALLOW;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					mLePermissionState = PERMISSION_STATE_DENY;
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		Timber.d("onAttach");

		// The context is kept for system services, layouts and broadcasts. The back callback is
		// bound to this fragment's lifecycle, so back presses go to checkBackPressed while it is
		// active.
		mContext = context;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					checkBackPressed();
				}
			});

			((PscApplication) activity.getApplication()).getApplicationComponent().inject(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Timber.d("onStart");

		// Register the local broadcast.
		IntentFilter intentFilter = new IntentFilter();
		// This receiver is unregistered in onStop, so accept-connection broadcasts are handled
		// only between onStart and onStop.
		intentFilter.addAction("com.alverio.psc.BackupFileService.action_accept_connection");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);

		// Pairing has finished. Show the notice.
		if (PreferenceUtility.checkPaired(mContext) && !PreferenceUtility.checkConfirmed(mContext)) {
			mInitSetupViewModel.setOpenConfirmPairDialog();
		}


		// A fresh HandlerThread is built on each start because onStop quits the previous one, and
		// a Java thread cannot be started twice.
		handlerThread = new HandlerThread("scanner");
		handlerThread.start();
		scannerHandler = new Handler(handlerThread.getLooper());


		// Asks for storage permission on every start, without waiting for the answer.
		PermissionUtility.emitRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.d("onResume");

		// checkLePermissions can launch the enable-Bluetooth screen or the Wi-Fi dialog as a side
		// effect, so these may appear on resume.
		if ((mLePermissionState == PERMISSION_STATE_UNKNOWN
				|| mLePermissionState == PERMISSION_STATE_ALLOW)
				&& checkLePermissions()) {
			mLePermissionState = PERMISSION_STATE_ALLOW;
		}

		// setupPage is rerun for the visible page because the scroll listener fires only on
		// scrolling. Returning from a settings screen or dialog therefore rechecks location,
		// notifications and Bluetooth.
		int position = layoutManager.findLastCompletelyVisibleItemPosition();
		Timber.d("onResume, page position, %s", position);
		if (position == RecyclerView.NO_POSITION) return;// loading state.

		RecyclerView.ViewHolder viewHolder =
				recyclerView.findViewHolderForAdapterPosition(position);
		if (viewHolder instanceof PageViewHolder) {
			PageViewHolder pageViewHolder = (PageViewHolder) viewHolder;
			setupPage(pageViewHolder);
		}

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		Timber.d("onSaveInstanceState");

		if (scrollListener != null) {
			int position = scrollListener.getIdlePosition();
			// Nothing is saved until the pager has settled once. In that case onCreateView falls
			// back to the first page.
			if (position != RecyclerView.NO_POSITION) {
				outState.putInt(BUNDLE_KEY_PAGE_INDEX, position);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Timber.d("onPause");

		// Forces onResume to reread the Bluetooth adapter state. A result from the enable screen
		// arrives after this reset and overrides it.
		mLePermissionState = PERMISSION_STATE_UNKNOWN;

	}

	@Override
	public void onStop() {
		super.onStop();
		Timber.d("onStop");

		// Unregister the local broadcast.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);

		// The scan is stopped before the thread is dismantled. Clearing scanCallback also makes
		// any pending start task skip startScan.
		stopConnect();

		if (scannerHandler != null && handlerThread != null) {
			// A null token removes every pending callback, including the delayed scan starts.
			// quitSafely still lets messages that are already due finish.
			scannerHandler.removeCallbacksAndMessages(null);

			handlerThread.quitSafely();

			scannerHandler = null;
			handlerThread = null;
		}

		// Advertising is stopped only when the scan page is fully visible at stop time.
		int position = layoutManager.findLastCompletelyVisibleItemPosition();
		if (position != RecyclerView.NO_POSITION) {
			RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
			if (viewHolder instanceof PageViewHolder) {
				PageViewHolder pageViewHolder = (PageViewHolder) viewHolder;
				if (pageViewHolder.getItemViewType() == PAGE_TYPE_SCAN) {
					stopAdvertising();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Timber.d("onDestroyView");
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

		// When a swipe leaves no fully visible page, no holder is found and the menu is left
		// untouched. The next invalidateOptionsMenu from setupPage rebuilds it.
		int position = layoutManager.findLastCompletelyVisibleItemPosition();

		RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

		if (viewHolder instanceof PageViewHolder) {
			PageViewHolder pageViewHolder = (PageViewHolder) viewHolder;
			int type = pageViewHolder.getItemViewType();

			switch (type) {

				// The intro page shows a single right-hand action titled Next. The scan page
				// clears the menu and relies on the up arrow instead.
				case PAGE_TYPE_INIT:
					inflater.inflate(R.menu.initial_mode, menu);
					menu.findItem(R.id.button_right).setTitle(R.string.action_next);
					break;

				case PAGE_TYPE_SCAN:
					menu.clear();
					break;

				default:
					menu.clear();
					break;
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Timber.d("onPrepareOptionsMenu");
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		Timber.d("onDestroyOptionsMenu");
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		Timber.d("onOptionsItemSelected");

		// Taps during a swipe are passed to the superclass, so a tap cannot start a second scroll
		// while positions are changing.
		if (scrollListener.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
			return super.onOptionsItemSelected(item);
		}

		int id = item.getItemId();

		// On the scan page the up arrow returns to the intro page. The event is consumed on either
		// page.
		if (id == android.R.id.home) {// Because it is home as up, so back.

			int position = layoutManager.findLastCompletelyVisibleItemPosition();
			if (position == POSITION_PAGE_SCAN) {
				recyclerView.smoothScrollToPosition(POSITION_PAGE_INIT);
			}

			return true;
		}

		if (id == R.id.button_right) {// Next.


			// Next advances only when the Bluetooth adapter is enabled. Otherwise
			// checkLePermissions has already launched the enable request, and the state is reset
			// so the result decides it.
			if (!checkLePermissions()) {
				mLePermissionState = PERMISSION_STATE_UNKNOWN;
				return true;
			}

			int position = layoutManager.findLastCompletelyVisibleItemPosition();
			if (position == POSITION_PAGE_INIT) {
				recyclerView.smoothScrollToPosition(POSITION_PAGE_SCAN);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(@NonNull Menu menu) {
		super.onOptionsMenuClosed(menu);
		Timber.d("onOptionsMenuClosed");
	}

	/**
	 * Back on the intro page finishes the activity. On the scan page it stops advertising and
	 * returns to the intro page. While a swipe is in progress, back does nothing.
	 */
	private void checkBackPressed() {

		// Get the last view holder type.

		int position = layoutManager.findLastCompletelyVisibleItemPosition();

		if (position == RecyclerView.NO_POSITION) {
			return;// the loading state.
		}

		RecyclerView.ViewHolder viewHolder =
				recyclerView.findViewHolderForAdapterPosition(position);
		if (viewHolder instanceof PageViewHolder) {
			PageViewHolder pageViewHolder = (PageViewHolder) viewHolder;
			int type = pageViewHolder.getItemViewType();
			switch (type) {
				case PAGE_TYPE_INIT:
					FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
					break;

				case PAGE_TYPE_SCAN:
					stopAdvertising();
					recyclerView.smoothScrollToPosition(POSITION_PAGE_INIT);
					break;

				default:
					break;
			}

		}
	}

	/**
	 * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the menu follows the page that
	 * has just been set up.
	 */
	private void setupActionBar(String title, boolean showHomeAsUp) {
		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;

			ActionBar actionBar = appCompatActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
				appCompatActivity.setTitle(title);
			}

			appCompatActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * Opens the file-not-transferred warning. Its close event is handled by the observer in
	 * onActivityCreated.
	 */
	private void showPCDisconnectDialog() {
		Timber.d("showPCDisconnectDialog");

		View rootView = getView();
		if (rootView != null) {

			NavController navController = Navigation.findNavController(rootView);
			navController.navigate(R.id.action_initSetupFragment_to_fileNotTransferredWarningDialogFragment);
		}
	}

	/**
	 * Called when a page settles, either from the scroll listener or from onResume. It sets the
	 * title and up arrow, then runs the page's checks.
	 */
	private void setupPage(@NonNull PageViewHolder viewHolder) {
		Timber.d("setupPage");

		int type = viewHolder.getItemViewType();

		switch (type) {
			case PAGE_TYPE_INIT:
				Timber.d("setupPage, PAGE_TYPE_INIT");

				setupActionBar(
						String.format(getString(R.string.init_connect_pss1), getString(R.string.app_name)),
						false);

				// Leaving the scan page for the intro page stops any running scan.
				stopConnect();

				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);

				// If notifications are blocked, the notification dialog is opened. The setup
				// otherwise goes on without them.
				if (!notificationManagerCompat.areNotificationsEnabled()) {

					View rootView = getView();
					if (rootView != null) {

						NavController navController = Navigation.findNavController(rootView);
						try {
							navController.navigate(R.id.action_initSetupFragment_to_notificationBlockDialogFragment);

						} catch (Exception e) {
							Timber.d(e);
						}
					}
					break;
				}

				break;

			case PAGE_TYPE_SCAN:
				Timber.d("setupPage, PAGE_TYPE_SCAN");

				setupActionBar(getString(R.string.init_connect_pss1_ble), true);

				// isLocationEnabled returns a Boolean. Boolean.TRUE.equals treats a null result as
				// disabled.
				if (Boolean.TRUE.equals(isLocationEnabled(mContext))) {// It enabled.
					Timber.d("location service enable");
					// Scanning starts only with a cached ALLOW. Any other state, such as a DENY
					// from a cancelled enable request, sends the user back to the intro page.
					if (mLePermissionState == PERMISSION_STATE_ALLOW) {
						startConnect();
					} else {
						Timber.d("permission, bt: %s", mLePermissionState);
						recyclerView.smoothScrollToPosition(POSITION_PAGE_INIT);
					}
				} else {
					Timber.d("location service disable");

					View rootView = getView();
					if (rootView != null) {

						NavController navController = Navigation.findNavController(rootView);
						try {
							navController.navigate(R.id.action_initSetupFragment_to_locationServicesDialogFragment);

						} catch (Exception e) {
							Timber.d(e);
						}
					}
				}

				break;

			default:
				break;
		}
	}


	/**
	 * Checks only that the Bluetooth adapter exists and is enabled. When it is disabled, this also
	 * launches the system enable request and returns false. When enabled, it also runs the Wi-Fi
	 * check, but returns true whatever that finds.
	 */
	private boolean checkLePermissions() {

		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return false;
		}

		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

			return false;
		}

		checkWifiPermissions();

		return true;
	}

	/**
	 * On API 28 and later, this asks LocationManager directly. Older releases read the
	 * LOCATION_MODE secure setting, where 0 or a missing value counts as off.
	 */
	public static Boolean isLocationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return locationManager.isLocationEnabled();
		} else {
			return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != 0;
		}
	}

	private void checkWifiPermissions() {
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return;
		}

		// The dialog is shown only when Wi-Fi is off and no hotspot is detected. A phone that is
		// sharing its own hotspot passes the check.
		if (!wifiManager.isWifiEnabled() && !checkHotSpotEnable()) {
			showTurnOnWifiDialog();
		}
	}

	/**
	 * Looks up isWifiApEnabled by reflection among the methods declared by the runtime WifiManager
	 * class and calls it with no arguments. The result is false when no such method exists or the
	 * call throws one of the caught exceptions.
	 */
	private boolean checkHotSpotEnable() {
		boolean isHotspotEnabled = false;

		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return false;
		}

		Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
		for (Method method : wmMethods) {
			if (method.getName().equals("isWifiApEnabled")) {
				try {
					isHotspotEnabled = (boolean) method.invoke(wifiManager);
					Timber.d("isWifiApEnabled : %s", isHotspotEnabled);
				} catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return isHotspotEnabled;
	}

	private void showTurnOnWifiDialog() {
		WiFiDialogFragment turnOnWiFiDialogFragment =
				(WiFiDialogFragment) getChildFragmentManager().findFragmentByTag("dialog_wifi");

		// The tag lookup keeps repeated checks, such as one on every resume, from stacking several
		// Wi-Fi dialogs.
		if (turnOnWiFiDialogFragment == null) {
			WiFiDialogFragment.newInstance().show(getChildFragmentManager(), "dialog_wifi");
		}
	}

	private void startConnect() {
		Timber.d("startConnect");

		funcScan();
	}


	private void startAdvertising() {
		Timber.d("startAdvertising");

		// The action goes out as a synchronous local broadcast rather than a service start.
		// sendBroadcastSync runs matching registered receivers before it returns.
		Intent intent = new Intent(mContext, BackupFileService.class);
		intent.setAction("com.alverio.psc.BackupFileService.action_init_advertising");
		LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
	}

	/**
	 * Called when leaving the scan page with back, and from onStop while the scan page is visible.
	 */
	private void stopAdvertising() {
		Timber.d("stopAdvertising");

		Intent intent = new Intent(mContext, BackupFileService.class);
		intent.setAction("com.alverio.psc.BackupFileService.action_stop_advertising");
		LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
	}

	private void stopConnect() {
		Timber.d("stopConnect");

		// With no scan session there is nothing to stop. If Bluetooth has been turned off, the
		// callback stays set and funcScan will reuse it.
		if (scanCallback == null) return;

		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(
				Context.BLUETOOTH_SERVICE);

		if (bluetoothManager == null) {
			Timber.d("bluetoothManager null");
			return;
		}

		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			Timber.d("bluetoothAdapter not enabled");
			return;
		}

		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			Timber.d("scanner null");
			return;
		}

		scanner.stopScan(scanCallback);
		scanCallback = null;
	}

	private void funcScan() {
		Timber.d("funcScan");

		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(
				Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Timber.d("bluetoothManager null");
			return;
		}

		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			Timber.d("bluetoothAdapter not enabled");
			return;
		}

		// The adapter name is stored in the box data view model only when it is present. Otherwise
		// the device model is sent as the phone name but not stored.
		String phoneName = bluetoothAdapter.getName();
		if (phoneName == null || phoneName.isEmpty()) {
			phoneName = Build.MODEL;
		} else {
			viewModel.updatePhoneName(phoneName);
		}

		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			Timber.d("scanner null");
			return;
		}

		// advertise data is limited 31 bytes.
		ScanSettings.Builder builder = new ScanSettings.Builder();
		// Low-latency, aggressive matching. A report delay of 0 delivers each match to
		// onScanResult instead of in batches.
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
				.setReportDelay(0)
				.setNumOfMatches(ScanSettings.MATCH_MODE_AGGRESSIVE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// From API 26, only legacy advertisements are reported, on every PHY the phone
			// supports.
			builder.setLegacy(true);

			builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
		}
		ScanSettings scanSettings = builder.build();


		List<UUID> uuids = Collections.singletonList(BleUtility.UUID_CHAR_PSC);


		// Builds one service-UUID filter per entry. With the singleton list that gives exactly one
		// filter, for UUID_CHAR_PSC.
		List<ScanFilter> scanFilters = new ArrayList<>();
		for (UUID serviceUuid : uuids) {
			ParcelUuid parcelUuid = ParcelUuid.fromString(serviceUuid.toString());
			ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
			scanFilters.add(scanFilter);
		}

		// An existing callback is reused, so its scanner, filters and phone name come from the
		// first funcScan of the session. start then begins scanning after SCAN_PERIOD.
		if (scanCallback == null) {
			scanCallback = new InitScanCallback(scanner, scanFilters, scanSettings, phoneName);
		}
		scanCallback.start();
	}

	/**
	 * Scans for the service UUID and, on a close enough device, asks the pairing service to
	 * connect. Restarts go through scannerHandler.
	 */
	private class InitScanCallback extends ScanCallback {
		// Delay before (re)starting a scan.
		private static final long SCAN_PERIOD = 3000;
		/**
		 * A result must be strictly stronger than the threshold. With -60, an RSSI of -59 passes
		 * and -60 is dropped. With the charging-pad value of -99, an RSSI of -98 passes.
		 */
		private static final int RSSI_PAIRING_THRESHOLD = -60;
		private static final int RSSI_PAIRING_THRESHOLD_CHARGING_PAD = -99;

		private final BluetoothLeScanner scanner;
		private final List<ScanFilter> scanFilters;
		private final ScanSettings scanSettings;
		private final String phoneName;

		/**
		 * Set on the first match and reset only by the start task. It stops results that were
		 * queued before stopScan from starting a second pairing.
		 */
		private boolean isDeviceFound;

		InitScanCallback(BluetoothLeScanner scanner,
				List<ScanFilter> scanFilters,
				ScanSettings scanSettings, String phoneName) {

			this.scanner = scanner;
			this.scanFilters = scanFilters;
			this.scanSettings = scanSettings;
			this.phoneName = phoneName;
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			Timber.d("onScanResult, %s", callbackType);

			parseScanResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			Timber.d("onBatchScanResults, %s", results.size());

			// Stops at the first result that leads to a match. Null entries are skipped.
			for (ScanResult sr : results) {
				if (sr == null) continue;
				if (parseScanResult(sr)) {
					break;
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);

			Timber.d("onScanFailed, %s", BleUtility.checkScanFailedCode(errorCode));

			// The restart runs on the scanner thread: it stops this callback, then start waits
			// SCAN_PERIOD before scanning again. If the thread is already gone, no restart
			// happens.
			if (scannerHandler != null) {
				scannerHandler.post(() -> {
					Timber.d("restart scan task");

					scanner.stopScan(InitScanCallback.this);

					start();
				});
			}
		}


		/**
		 * Returns true once a result carries UUID_CHAR_PSC, passes the RSSI threshold and has
		 * stopped the scan. Results without a scan record, device, service list or raw bytes are
		 * rejected.
		 */
		private boolean parseScanResult(ScanResult result) {

			Timber.d("ScanAndPairing RSSI: %s", result.getRssi());

			ScanRecord scanRecord = result.getScanRecord();
			if (scanRecord == null) return false;

			BluetoothDevice device = result.getDevice();
			if (device == null) return false;

			List<ParcelUuid> uuids = scanRecord.getServiceUuids();
			if (uuids == null) return false;

			byte[] manufacturerData = scanRecord.getBytes();
			if (manufacturerData == null) return false;

			// The four bytes checked below sit at offsets 17 to 20, so shorter raw advertisements
			// are rejected first to avoid indexing past the end.
			if (manufacturerData.length < 21) return false;

			// Charging pad advertisements use a lower RSSI threshold.
			int total;
			if (manufacturerData[17] == (byte) 0x03
					&& manufacturerData[18] == (byte) 0xFF
					&& manufacturerData[19] == (byte) 0xDB
					&& manufacturerData[20] == (byte) 0x01) {

				total = RSSI_PAIRING_THRESHOLD_CHARGING_PAD;
			} else {
				total = RSSI_PAIRING_THRESHOLD;
			}

			if (result.getRssi() <= total) {
				return false;
			}

			for (ParcelUuid parcelUuid : uuids) {
				if (parcelUuid == null) continue;

				UUID serviceUuid = parcelUuid.getUuid();
				if (BleUtility.UUID_CHAR_PSC.equals(serviceUuid)) {

					Timber.d("RSSI: %d, Connecting ... %s", result.getRssi(), device.getAddress());

					// The scan is stopped before the duplicate check, so every match, including a
					// late duplicate, ends the scan.
					scanner.stopScan(this);

					if (isDeviceFound) {
						return true;
					}
					isDeviceFound = true;

					// Runs on the main thread. The pairing service is started only if the scan
					// page is still fully visible when the task runs, not when the match arrived.
					new Handler(Looper.getMainLooper()).post(() -> {

						int position = layoutManager.findLastCompletelyVisibleItemPosition();

						RecyclerView.ViewHolder viewHolder =
								recyclerView.findViewHolderForAdapterPosition(position);
						if (viewHolder instanceof PageViewHolder
								&& ((PageViewHolder) viewHolder).getItemViewType() == PAGE_TYPE_SCAN) {

							notifyDeviceFound(device, phoneName);
						}

					});

					return true;
				}

			}

			return false;
		}

		/**
		 * Schedules a scan after SCAN_PERIOD on the scanner thread. The task checks the field
		 * rather than this instance, so clearing scanCallback in stopConnect cancels a pending
		 * start.
		 */
		public void start() {

			if (scannerHandler != null) {
				scannerHandler.postDelayed(() -> {
					isDeviceFound = false;

					if (scanCallback != null) {
						scanner.startScan(scanFilters, scanSettings, scanCallback);
					}
				}, SCAN_PERIOD);
			}
		}

	}

	/**
	 * Starts BackupFileService with the pairing action and the device and phone name as extras.
	 * Nothing happens when the fragment has no activity.
	 */
	private void notifyDeviceFound(BluetoothDevice device, String phoneName) {
		Timber.d("notifyDeviceFound, %s", device);

		Intent intent = new Intent(mContext, BackupFileService.class);
		intent.setAction("com.alverio.psc.BackupFileService.action_init_pairing");
		intent.putExtra("com.alverio.psc.bluetooth.extra_bluetooth_device", device);
		intent.putExtra("com.alverio.psc.bluetooth.extra_phone_name", phoneName);

		FragmentActivity fragmentActivity = getActivity();
		if (fragmentActivity != null) {

			// From API 26, startForegroundService is used. The platform then requires the service
			// to call startForeground shortly after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// android 8.0 and above
				fragmentActivity.startForegroundService(intent);
			} else {// below android 8.0
				fragmentActivity.startService(intent);
			}
		}


	}

	/**
	 * Both helpers only set a view model flag. The navigation happens in the observer bound to the
	 * view lifecycle, which survives configuration changes.
	 */
	private void showProgressBar() {
		Timber.d("showProgressBar");

		mInitSetupViewModel.showProgressBar();
	}

	private void closeProgressBar() {
		Timber.d("closeProgressBar");

		mInitSetupViewModel.closeProgressBar();
	}

	private void openConfirmPairedDialog() {

		View rootView = getView();
		if (rootView != null) {

			NavController navController = Navigation.findNavController(rootView);
			// Guarded like the other navigations, since the action fails when the current
			// destination is not this fragment.
			try {
				navController.navigate(R.id.action_initSetupFragment_to_confirmDialogFragment);

			} catch (Exception e) {
				Timber.d(e);
			}
		}
	}

	/**
	 * Public and static so the fragment manager can recreate it from its no-argument constructor.
	 * Yes opens the system Wi-Fi picker and No just dismisses.
	 */
	public static class WiFiDialogFragment extends DialogFragment {

		private Context mContext;

		static WiFiDialogFragment newInstance() {
			WiFiDialogFragment fragment = new WiFiDialogFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_title_warning)
					.setMessage(R.string.dialog_turn_on_wifi_title)
					.setPositiveButton(android.R.string.yes,
							(dialogInterface, i) -> startActivity(new Intent(
									WifiManager.ACTION_PICK_WIFI_NETWORK)))
					.setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
					}).create();
		}

		@Override
		public void onAttach(@NonNull Context context) {
			super.onAttach(context);
			// Stored for onCreateDialog, which runs only after attach.
			mContext = context;
		}

	}

	/**
	 * The page layouts are static. Behavior lives in setupPage, so these hooks are left empty.
	 */
	private static class PageViewHolder extends RecyclerView.ViewHolder {

		PageViewHolder(@NonNull View itemView) {
			super(itemView);

		}

		void onBindViewHolder() {

		}

		void onViewAttachedToWindow() {

		}

		void onViewDetachedFromWindow() {

		}
	}

	private class PageViewHolderAdapter extends RecyclerView.Adapter<PageViewHolder> {

		@NonNull
		@Override
		public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			View view = null;

			switch (viewType) {

				case PAGE_TYPE_INIT:
					view = layoutInflater.inflate(R.layout.fragment_init_setup, parent, false);
					break;

				case PAGE_TYPE_SCAN:
					view = layoutInflater.inflate(R.layout.fragment_init_connect_ble, parent, false);
					break;

				default:
					// An unknown view type gets a blank view, so a bad PAGES entry shows an empty
					// page instead of crashing.
					view = new View(mContext);
					break;

			}

			return new PageViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull PageViewHolder pageViewHolder, int i) {
			pageViewHolder.onBindViewHolder();
		}

		@Override
		public int getItemViewType(int position) {
			Timber.d("getItemViewType, %d", position);
			// The position indexes PAGES directly, so the view type of each page follows that
			// array's order.
			return PAGES[position];
		}

		@Override
		public int getItemCount() {
			return PAGES.length;
		}

		@Override
		public void onViewAttachedToWindow(@NonNull PageViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			holder.onViewAttachedToWindow();
		}

		@Override
		public void onViewDetachedFromWindow(@NonNull PageViewHolder holder) {
			super.onViewDetachedFromWindow(holder);
			holder.onViewDetachedFromWindow();
		}
	}

	private class PscOnScrollListener extends RecyclerView.OnScrollListener {

		/**
		 * idlePosition stays at NO_POSITION until the first layout reports a fully visible page.
		 */
		private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
		private int idlePosition = RecyclerView.NO_POSITION;

		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

			super.onScrollStateChanged(recyclerView, newState);

			scrollState = newState;

			int position = layoutManager.findLastCompletelyVisibleItemPosition();

			// Runs when a swipe settles after the first page has been set up. A settled position
			// of NO_POSITION sets idlePosition back to unset, so onScrolled takes over again.
			if (newState == RecyclerView.SCROLL_STATE_IDLE && idlePosition != RecyclerView.NO_POSITION) {
				idlePosition = position;
				if (position != RecyclerView.NO_POSITION) {
					RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
					if (viewHolder instanceof PageViewHolder) {
						PageViewHolder pageViewHolder = (PageViewHolder) viewHolder;
						setupPage(pageViewHolder);
					}
				}
			}
		}

		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// RecyclerView also calls onScrolled with zero deltas after a layout pass, so this
			// sets up the first visible page at launch. For example, the first layout gives
			// position 0 and runs setupPage for the intro page.
			if (idlePosition == RecyclerView.NO_POSITION) {
				int idlePosition = layoutManager.findLastCompletelyVisibleItemPosition();
				if (idlePosition != RecyclerView.NO_POSITION) {
					this.idlePosition = idlePosition;
					RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(idlePosition);
					if (viewHolder instanceof PageViewHolder) {
						PageViewHolder pageViewHolder = (PageViewHolder) viewHolder;
						setupPage(pageViewHolder);
					}
				}
			}

		}

		/**
		 * Read by onOptionsItemSelected to ignore taps while the pager is moving.
		 */
		int getScrollState() {

			return scrollState;
		}

		/**
		 * Read by onSaveInstanceState. It is NO_POSITION until a page has settled.
		 */
		int getIdlePosition() {

			return idlePosition;
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action == null || action.isEmpty()) return;

			switch (action) {
				case "com.alverio.psc.BackupFileService.action_accept_connection":

					String phoneName = intent.getStringExtra("com.alverio.psc.bluetooth.extra_phone_name");
					// Both extras are required. A broadcast missing the phone name or the device
					// is dropped.
					if (phoneName == null || phoneName.isEmpty()) break;

					BluetoothDevice device = intent.getParcelableExtra("com.alverio.psc.bluetooth.extra_bluetooth_device");
					if (device == null) break;

					// The work is posted to the main thread, and pairing starts only if the scan
					// page is fully visible when the posted task runs.
					new Handler(Looper.getMainLooper()).post(() -> {

						int position = layoutManager.findLastCompletelyVisibleItemPosition();

						RecyclerView.ViewHolder viewHolder =
								recyclerView.findViewHolderForAdapterPosition(position);
						if (viewHolder instanceof PageViewHolder
								&& ((PageViewHolder) viewHolder).getItemViewType() == PAGE_TYPE_SCAN) {

							notifyDeviceFound(device, phoneName);
						}

					});

					break;

				default:
					break;

			}
		}
	};

}
