/*
 * Puts text on the system clipboard, but while the keyguard is in restricted input mode it holds
 * the text in a field instead. checkCachedData must be called later, for example once the device
 * unlocks, to push the held text and empty the cache. Only the latest held text is kept, because a
 * newer handleData call during lock replaces it.
 */
package com.alverio.qicoDirect.utility;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import timber.log.Timber;

public class ClipBoardDataStorage {

    private final Context context;
    /**
     * Null or empty means nothing is pending.
     */
    private String cacheClipBoardData;

    public ClipBoardDataStorage(Context context) {
        this.context = context;
    }

    public void handleData(String data) {
        KeyguardManager myKeyguardManager = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager counts as unlocked, so the text goes straight to the clipboard.
        boolean isPassCode = myKeyguardManager != null && myKeyguardManager.inKeyguardRestrictedInputMode();
        if (isPassCode) {
            Timber.d("Is screen Lock");
            cacheClipBoardData=data;
        } else {
            Timber.d("Not screen Lock");
            loadClipboardData(data);
        }

    }

    public void checkCachedData() {
        if (cacheClipBoardData !=null && !cacheClipBoardData.isEmpty()){
            KeyguardManager myKeyguardManager = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean isLockMode = myKeyguardManager != null && myKeyguardManager.inKeyguardRestrictedInputMode();
            if (isLockMode) {
                Timber.d("Lock mode");
            } else {
                Timber.d("UnLock mode");
                loadClipboardData(cacheClipBoardData);
                // Reset to "" rather than null. The check above treats both as having nothing
                // pending.
                cacheClipBoardData ="";
            }
        }

    }



    private void loadClipboardData(String data) {
        ClipboardManager clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        // "Source Text" is the clip's label, not its content.
        ClipData clip = ClipData.newPlainText("Source Text", data);
        clipboard.setPrimaryClip(clip);
    }
}
