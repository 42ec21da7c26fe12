/*
 * Binds the view_upload_slot layout to typed fields for a replace control, an empty-state hint
 * container, a thumbnail, a file row and four text views. inflate creates the tree, and bind finds
 * eight children by id in a fixed order before building the holder. The root LinearLayout is
 * exposed twice, through getRoot and as slotRoot, and both refer to one object.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenlerex.plugin.R;

public final class ViewUploadSlotBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * A TextView rather than a button type, so any TextView subclass with id btn_replace satisfies
     * the lookup.
     */
    @NonNull
    public final TextView btnReplace;

    /**
     * emptyHint and rowFile are LinearLayouts; a different container type under those ids throws
     * ClassCastException in bind.
     */
    @NonNull
    public final LinearLayout emptyHint;

    @NonNull
    public final ImageView ivThumb;

    @NonNull
    public final LinearLayout rowFile;

    @NonNull
    public final LinearLayout slotRoot;

    @NonNull
    public final TextView tvCurrent;

    @NonNull
    public final TextView tvFile;

    @NonNull
    public final TextView tvReq;

    @NonNull
    public final TextView tvSlot;

    private ViewUploadSlotBinding(@NonNull LinearLayout rootView, @NonNull TextView btnReplace,
            @NonNull LinearLayout emptyHint, @NonNull ImageView ivThumb,
            @NonNull LinearLayout rowFile, @NonNull LinearLayout slotRoot,
            @NonNull TextView tvCurrent, @NonNull TextView tvFile, @NonNull TextView tvReq,
            @NonNull TextView tvSlot) {
        this.rootView = rootView;
        this.btnReplace = btnReplace;
        this.emptyHint = emptyHint;
        this.ivThumb = ivThumb;
        this.rowFile = rowFile;
        this.slotRoot = slotRoot;
        this.tvCurrent = tvCurrent;
        this.tvFile = tvFile;
        this.tvReq = tvReq;
        this.tvSlot = tvSlot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewUploadSlotBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates the slot detached; no container layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewUploadSlotBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view as the slot root. The later addView needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.view_upload_slot, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewUploadSlotBinding bind(@NonNull View rootView) {
        // Holds the id under search; after a break it identifies the first absent child for the
        // error message.
        int id;
        missingId: {
            id = R.id.btn_replace;
            // Every lookup searches below rootView. The first null skips the remaining lookups and
            // the constructor.
            TextView btnReplace = ViewBindings.findChildViewById(rootView, id);
            if (btnReplace == null) {
                break missingId;
            }

            id = R.id.empty_hint;
            LinearLayout emptyHint = ViewBindings.findChildViewById(rootView, id);
            if (emptyHint == null) {
                break missingId;
            }

            id = R.id.iv_thumb;
            ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
            if (ivThumb == null) {
                break missingId;
            }

            id = R.id.row_file;
            LinearLayout rowFile = ViewBindings.findChildViewById(rootView, id);
            if (rowFile == null) {
                break missingId;
            }

            // slotRoot needs no search: it is the root cast to LinearLayout. The cast runs between
            // the row_file and tv_current lookups, so a wrong root type throws ClassCastException
            // before any of the four text views are checked.
            LinearLayout slotRoot = (LinearLayout) rootView;

            id = R.id.tv_current;
            TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrent == null) {
                break missingId;
            }

            id = R.id.tv_file;
            TextView tvFile = ViewBindings.findChildViewById(rootView, id);
            if (tvFile == null) {
                break missingId;
            }

            id = R.id.tv_req;
            TextView tvReq = ViewBindings.findChildViewById(rootView, id);
            if (tvReq == null) {
                break missingId;
            }

            id = R.id.tv_slot;
            TextView tvSlot = ViewBindings.findChildViewById(rootView, id);
            if (tvSlot == null) {
                break missingId;
            }

            return new ViewUploadSlotBinding((LinearLayout) rootView, btnReplace, emptyHint,
                    ivThumb, rowFile, slotRoot, tvCurrent, tvFile, tvReq, tvSlot);
        }
        // For instance, a slot layout missing tv_req resolves seven ids, then reports that one by
        // its package:id/tv_req resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
