/*
 * Holds the views of one file row so the adapter can fill them without repeated lookups.
 */
package com.alverio.qicoDirect.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alverio.qicoDirect.R;

public class CarItemViewHolder extends RecyclerView.ViewHolder {
    private CheckBox checkBox;
    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvLength;
    private TextView tvCreateTime;
    private ConstraintLayout rlContent;

    /**
     * Looks up the checkbox, type icon, row container, name, size and date views by their ids in
     * the inflated row; the row layout must contain every one of them.
     */
    CarItemViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chk);
        ivIcon = itemView.findViewById(R.id.file_type_icon);
        rlContent = itemView.findViewById(R.id.content_layout);
        tvName = itemView.findViewById(R.id.item_file_name);
        tvLength = itemView.findViewById(R.id.item_file_length);
        tvCreateTime = itemView.findViewById(R.id.item_file_createtime);
    }

    /**
     * Both arguments are resource ids: a drawable for the icon, and a string that becomes the
     * icon's content description for accessibility services.
     */
    void setEntryIcon(int typeIconResource, int typeIconDescriptionResource) {
        ivIcon.setImageResource(typeIconResource);

        // The description is applied only when a Context is available.
        if (ivIcon.getContext() != null) {
            String iconDescription = ivIcon.getContext().getString(typeIconDescriptionResource);
            ivIcon.setContentDescription(iconDescription);
        }
    }

    ConstraintLayout getRlContent() {
        return this.rlContent;
    }

    TextView getTvName() {
        return this.tvName;
    }

    TextView getTvLength() {
        return this.tvLength;
    }

    TextView getTvCreateTime() {
        return this.tvCreateTime;
    }

    CheckBox getCheckBox() {
        return this.checkBox;
    }
}
