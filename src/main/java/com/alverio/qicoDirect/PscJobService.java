/*
 * JobService that dispatches scheduled jobs by id and hosts a static helper that registers a
 * MediaContentObserver. The job ids are 2654 plus 1, 2 and 3. The service job (2655) starts
 * BackupFileService with a power_wifi action, while the media store (2656) and connectivity scan
 * (2657) jobs only log and finish. MediaEventReceiver only logs the action of any broadcast it
 * receives.
 */
package com.alverio.qicoDirect;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PscJobService extends JobService {

    private static final int mJobIdBase = 2654;

    private static final int mServiceJobId = mJobIdBase + 1;
    private static final int mMediaStoreJobId = mJobIdBase + 2;
    private static final int mConnectivityScanJobId = mJobIdBase + 3;


    /**
     * Registers one observer for both the external image and video collections with
     * notifyForDescendants true, so a change to a single item such as .../images/media/123 reaches
     * it with that item's URI.
     */
    public static void registerJobScheduler(Context appContext){
        MediaContentObserver mediaContentObserver = new MediaContentObserver(appContext.getApplicationContext());
        appContext.getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
        appContext.getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
    }


    public static class MediaEventReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }
            final String action = intent.getAction();
            Timber.d("[Robin] action: %s", action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Do not start sticky
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        switch (params.getJobId()) {
            case mMediaStoreJobId:
                Timber.d("[Robin] mMediaStoreJobId, ACTION_TASK_LOCAL_SYNC");
                // The second argument asks the scheduler to reschedule this job; the service job
                // below passes false instead.
                jobFinished(params, true);
                break;

            case mConnectivityScanJobId:
                Timber.d("[Robin] mConnectivityScanJobId");
                jobFinished(params, true);
                break;

            case mServiceJobId:
                Timber.d("[Robin] mServiceJobId");
                // start background service
                Intent intent = new Intent(getApplicationContext(), BackupFileService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.alverio.psc.BackupFileService.power_wifi");
                // From Android O, background starts need startForegroundService, after which the
                // service must call startForeground within a short time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(intent);
                } else {
                    getApplicationContext().startService(intent);
                }
                jobFinished(params, false);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false tells the scheduler not to reschedule a job it stops early.
        return false;
    }
}
