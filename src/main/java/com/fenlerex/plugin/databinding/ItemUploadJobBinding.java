/*
 * Binds the item_upload_job card layout to typed fields: a retry control, a linear progress
 * indicator and four text views. inflate creates the tree, then bind finds each child by id inside
 * the MaterialCardView root and builds the holder only when all six are present. Callers keep the
 * returned object and update the views through its fields. Nothing here changes the views' content
 * or state.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.fenlerex.plugin.R;

public final class ItemUploadJobBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Typed as TextView rather than a button type, so any TextView or subclass with id btn_retry
     * satisfies the lookup.
     */
    @NonNull
    public final TextView btnRetry;

    /**
     * The view found under id progress must be a LinearProgressIndicator or a subclass; any other
     * type throws ClassCastException in bind.
     */
    @NonNull
    public final LinearProgressIndicator progress;

    @NonNull
    public final TextView tvDetail;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvType;

    private ItemUploadJobBinding(@NonNull MaterialCardView rootView, @NonNull TextView btnRetry,
            @NonNull LinearProgressIndicator progress, @NonNull TextView tvDetail,
            @NonNull TextView tvStatus, @NonNull TextView tvTitle, @NonNull TextView tvType) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.progress = progress;
        this.tvDetail = tvDetail;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
        this.tvType = tvType;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemUploadJobBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation: there is no parent to size against and nothing is added.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemUploadJobBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates against parent for layout params but never attaches there. The optional addView
        // comes afterwards, so bind always receives the card root.
        View root = inflater.inflate(R.layout.item_upload_job, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemUploadJobBinding bind(@NonNull View rootView) {
        // The last id attempted; it is read after the labeled block to build the error message.
        int id;
        missingId: {
            id = R.id.btn_retry;
            // Each lookup that returns null breaks out of missingId, skipping the remaining
            // lookups and the constructor.
            TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnRetry == null) {
                break missingId;
            }

            id = R.id.progress;
            LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.tv_detail;
            TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvDetail == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tv_type;
            TextView tvType = ViewBindings.findChildViewById(rootView, id);
            if (tvType == null) {
                break missingId;
            }

            // The root cast happens only after all children are found, so a missing child is
            // reported before a wrong root type would be.
            return new ItemUploadJobBinding((MaterialCardView) rootView, btnRetry, progress,
                    tvDetail, tvStatus, tvTitle, tvType);
        }
        // For a layout lacking tv_type, the message reads "Missing required view with ID:"
        // followed by the name in package:id/tv_type form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
