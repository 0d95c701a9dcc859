/*
 * A bottom bar with share and delete buttons that reports taps to a single listener as TYPE_SHARE
 * or TYPE_DELETE. The layout is inflated into this view when it is created from XML. setBtnStatus
 * enables or disables both buttons together, and a tap on a disabled button is not reported.
 */
package com.alverio.qicoDirect.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alverio.qicoDirect.R;

import timber.log.Timber;

public class BottomSelectView extends RelativeLayout {
    private ImageView shareImg;
    private ImageView deleteImg;
    private BottomViewClick bottomViewClick;
    public static final int TYPE_SHARE = 0;
    public static final int TYPE_DELETE = 1;

    /**
     * Receives TYPE_SHARE or TYPE_DELETE, not a list position.
     */
    public interface BottomViewClick {
        void viewClick(int position);
    }

    /**
     * Must be set before the first tap on an enabled button, since the click handlers call the
     * listener without a null check.
     */
    public void setListener(BottomViewClick bottomViewClick) {
        this.bottomViewClick = bottomViewClick;
    }

    public BottomSelectView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initLayout(context);
    }

    private void initLayout(Context context) {
        Timber.d("checkAndInit layout -START-");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflating with this view as the root attaches bottom_select directly under this
            // view.
            final View layout = inflater.inflate(R.layout.bottom_select, this);
            shareImg = layout.findViewById(R.id.img_share);
            deleteImg = layout.findViewById(R.id.img_delete);
            requestLayout();
            invalidate();
        }
        shareImg.setOnClickListener(v -> {
            if (shareImg.isEnabled()) {
                bottomViewClick.viewClick(TYPE_SHARE);
            }

        });
        deleteImg.setOnClickListener(v -> {
            if (deleteImg.isEnabled()) {
                bottomViewClick.viewClick(TYPE_DELETE);
            }
        });
        Timber.d("checkAndInit layout -END-");
    }

    /**
     * Both buttons always share one enabled state, which the click handlers read before reporting
     * a tap.
     */
    public void setBtnStatus(boolean isEnable) {
        shareImg.setEnabled(isEnable);
        deleteImg.setEnabled(isEnable);
    }
}
