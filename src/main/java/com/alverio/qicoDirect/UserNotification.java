/*
 * Posts the app's status notifications for file transfers, clipboard reports, backups and reader
 * detection, with one method per event and the same steps in each. Each method gets the
 * NotificationManager from the stored Context and returns silently when it is null. It then builds
 * a tap target that opens MainActivity and posts through the shared channel "psc_transfer_channel"
 * with the fixed id 2654. Because every method uses that one id, a new notification replaces
 * whichever one is showing rather than stacking. No state beyond the Context is kept between
 * calls, so the methods can be called in any order.
 */
package com.alverio.qicoDirect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import timber.log.Timber;

class UserNotification implements IUserNotification {

    /**
     * Context used for every system service lookup, string lookup and Intent here; it is held for
     * the whole life of this object.
     */
    private final Context mContext;

    UserNotification(Context context) {
        super();

        mContext = context;
    }

    /**
     * Uses the same title and text resources as showNotificationForGetPcClipBoard; the two differ
     * only in their log tag.
     */
    @Override
    public void showNotificationForTransferFile() {
        Timber.d("showNotificationForTransferFile");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a NotificationManager nothing can be posted, so the call ends with no
        // notification and no error.
        if (notificationManager == null) {
            return;
        }

        String title = mContext.getString(R.string.title_copy_from_pc_notification);
        String msg = mContext.getString(R.string.clipboard_report_notification);
        Intent intent = new Intent(mContext, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes a tap start MainActivity in a fresh task, clearing
        // whatever activities that task already held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and no flags, an equal PendingIntent that already exists is returned
        // as it is; this Intent carries no extras, so nothing stale is carried over.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        // Priority LOW only takes effect below Android 8.0; from 8.0 on, the channel's
        // IMPORTANCE_HIGH applies instead. BigTextStyle lets the full message expand past one
        // line, and auto-cancel removes the notification once it is tapped.
        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setContentText(msg).setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true);

        // Every method uses this channel id, so the system groups all of these notifications under
        // one channel.
        String channelId = "psc_transfer_channel";

        // Channels exist only from Android 8.0; the channel is registered again on each call, with
        // the current title as its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    title, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Public visibility shows the full content even on a secure lock screen.
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, the notification must name a channel to be shown, so this
            // id must match the channel registered above.
            notificationBuilder.setChannelId(channelId);
        }

        // Id 2654 is shared by every method in this class, so this replaces any notification
        // posted earlier by any of them.
        notificationManager.notify(2654, notificationBuilder.build());
    }

    /**
     * Same flow as above, but with the forced-backup title and message.
     */
    @Override
    public void showNotificationForForceBackup() {
        Timber.d("showNotificationForForceBackup");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        String title = mContext.getString(R.string.title_force_backup_notification);
        String msg = mContext.getString(R.string.message_force_backup_notification);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setContentText(msg).setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true);

        String channelId = "psc_transfer_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    title, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(2654, notificationBuilder.build());

    }

    /**
     * Same title and text as showNotificationForTransferFile.
     */
    @Override
    public void showNotificationForGetPcClipBoard() {
        Timber.d("showNotificationForGetPcClipBoard");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        String title = mContext.getString(R.string.title_copy_from_pc_notification);
        String msg = mContext.getString(R.string.clipboard_report_notification);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setContentText(msg).setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true);

        String channelId = "psc_transfer_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    title, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(2654, notificationBuilder.build());
    }

    /**
     * Uses the copy-from-PC message rather than the clipboard report text.
     */
    @Override
    public void showNotificationForTransferFileGetPcFile() {
        Timber.d("showNotificationForTransferFileGetPcFile");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        String title = mContext.getString(R.string.title_copy_from_pc_notification);
        String msg = mContext.getString(R.string.message_copy_from_pc_notification);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setContentText(msg).setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true);

        String channelId = "psc_transfer_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title,
                    importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(2654, notificationBuilder.build());
    }

    /**
     * Picks the message from how many files arrived, and makes a tap bring MainActivity forward
     * with the download-folder action.
     */
    @Override
    public void showNotificationForTransferFileFromPcToPhone(int totalFileCount, int fileIndex) {
        Timber.d("showNotificationForTransferFileFromPcToPhone");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        String title = mContext.getString(R.string.title_copy_from_pc_notification);
        String msg;

        Timber.d("fileIndex : %s", fileIndex);
        Timber.d("fileTotal : %s", totalFileCount);

        // A fileIndex of -1 is treated as a finished transfer, with no count shown.
        if (fileIndex == -1) {
            msg = mContext.getString(R.string.message_copy_from_pc_complete_notification);
        } else {
            // The equality test runs before the zero test. So fileIndex 0 with totalFileCount 0
            // gives the complete message, while fileIndex 0 with totalFileCount 5 gives the
            // no-file message.
            if (fileIndex == totalFileCount) {
                msg = mContext.getString(R.string.message_copy_from_pc_complete_notification);
            } else if (fileIndex == 0) {
                msg = mContext.getString(R.string.message_no_file_transfer_from_pc_to_phone);
            } else {
                // Any other count is put before the text: fileIndex 3 of 5 gives "3 " followed by
                // the some-files string.
                msg = fileIndex + " " + mContext.getString(R.string.message_some_file_transfer_from_pc_to_phone);
            }
        }

        // Because this Intent carries an action, its PendingIntent does not match the ones the
        // other methods create with request code 0.
        Intent intent = new Intent(mContext.getApplicationContext(), MainActivity.class);
        intent.setAction("com.alverio.psc.action_browse_download_folder");
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
        // clearing the task, so the current screen stack survives the tap.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setContentText(msg).setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true);

        String channelId = "psc_transfer_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    title, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(2654, notificationBuilder.build());
    }

    /**
     * Title-only notification: no content text or big-text style is set.
     */
    @Override
    public void showNotificationForRemoveFromChargingPadWhenBackup() {
        Timber.d("showNotificationForRemoveFromChargingPadWhenBackup");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        String title = mContext.getResources().getString(R.string.text_remove_from_pad_when_backup);

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent).setAutoCancel(true);

        String channelId = "psc_transfer_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    title, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(2654, notificationBuilder.build());

    }

    /**
     * Title-only, like the previous method.
     */
    @Override
    public void showNotificationForQicoReaderDeteced() {
        Timber.d("showNotificationForQicoReaderDeteced");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // The title is a literal rather than a string resource, so it is not translated; on
        // Android 8.0 and later it also becomes the channel's name.
        String title = "qicoReader detected";
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        Notification.Builder notificationBuilder =
                new Notification.Builder(mContext).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                        .setPriority(Notification.PRIORITY_LOW).setContentIntent(pendingIntent).setAutoCancel(true);

        String channelId = "psc_transfer_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    title, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(2654, notificationBuilder.build());
    }
}
