/*
 * Gives media views a ShareViewModel, a Glide request manager and request options, plus hooks to
 * register and unregister header items.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

interface IShareMedia {
    ShareViewModel getViewModel();

    RequestOptions getOptions();

    RequestManager getRequestManager();

    void registerHeader(MediaShareItemEx mediaShareItem);

    void unregisterHeader(MediaShareItemEx mediaShareItem);
}
