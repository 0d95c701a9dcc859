/*
 * Callback that receives an item count, lists of WorkMediaShareItem and a completion signal for a
 * backup listing.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import java.util.List;

public interface IBackupListCallback {
    void onInit(int itemCount);

    void onList(List<WorkMediaShareItem> items);

    void onComplete();
}
