/*
 * Binds the item_task_card layout, whose root is a MaterialCardView, to typed fields for its
 * button, cover image and four text views. inflate builds the view tree and always goes through
 * bind, which finds every required child by id and fails fast on the first absent one. The root is
 * stored twice, as rootView and as card. Code holding the binding can therefore style the card and
 * return it from getRoot without casting.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.fenlerex.plugin.R;

public final class ItemTaskCardBinding implements ViewBinding {
    /**
     * Declared with the fully qualified MaterialCardView name; it is the same type as card.
     */
    @NonNull
    private final com.google.android.material.card.MaterialCardView rootView;

    @NonNull
    public final MaterialButton btnEnter;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final TextView tvProject;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvTask;

    @NonNull
    public final TextView tvTaskId;

    private ItemTaskCardBinding(@NonNull com.google.android.material.card.MaterialCardView rootView,
            @NonNull MaterialButton btnEnter, @NonNull MaterialCardView card,
            @NonNull ImageView ivCover, @NonNull TextView tvProject, @NonNull TextView tvStatus,
            @NonNull TextView tvTask, @NonNull TextView tvTaskId) {
        this.rootView = rootView;
        this.btnEnter = btnEnter;
        this.card = card;
        this.ivCover = ivCover;
        this.tvProject = tvProject;
        this.tvStatus = tvStatus;
        this.tvTask = tvTask;
        this.tvTaskId = tvTaskId;
    }

    @Override
    @NonNull
    public com.google.android.material.card.MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTaskCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating without a parent container; the result is detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTaskCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the returned view is the card itself. When
        // attachToParent is set, the card is added afterwards, which requires a non-null parent.
        View root = inflater.inflate(R.layout.item_task_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTaskCardBinding bind(@NonNull View rootView) {
        // Tracks the id being searched, so the error after the block reports the view that was
        // missing.
        int id;
        missingId: {
            id = R.id.btn_enter;
            // Searches the children of rootView. btn_enter is checked first, so if several views
            // are missing, only this one is named.
            MaterialButton btnEnter = ViewBindings.findChildViewById(rootView, id);
            if (btnEnter == null) {
                break missingId;
            }

            // Unlike the other fields, card needs no lookup: it is the root cast to
            // MaterialCardView. A root of a different type throws ClassCastException here.
            MaterialCardView card = (MaterialCardView) rootView;

            id = R.id.iv_cover;
            ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.tv_project;
            TextView tvProject = ViewBindings.findChildViewById(rootView, id);
            if (tvProject == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tv_task;
            TextView tvTask = ViewBindings.findChildViewById(rootView, id);
            if (tvTask == null) {
                break missingId;
            }

            id = R.id.tv_task_id;
            TextView tvTaskId = ViewBindings.findChildViewById(rootView, id);
            if (tvTaskId == null) {
                break missingId;
            }

            return new ItemTaskCardBinding((MaterialCardView) rootView, btnEnter, card, ivCover,
                    tvProject, tvStatus, tvTask, tvTaskId);
        }
        // getResourceName turns the numeric id back into a readable name, for example
        // package:id/tv_task_id when that view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
