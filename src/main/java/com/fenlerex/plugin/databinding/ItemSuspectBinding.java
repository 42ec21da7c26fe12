/*
 * Binds the item_suspect row layout to typed fields. inflate builds the view tree and hands its
 * root to bind, which finds each required child by id and passes them all to the private
 * constructor. The root LinearLayout is also exposed as card, so both references hold the same
 * object. The resulting holder never changes after construction: callers read its public fields to
 * fill the row. bind can also be called directly on a view tree that was inflated elsewhere.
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

public final class ItemSuspectBinding implements ViewBinding {
    /**
     * Same object as card; getRoot returns it so the row can be added to a list or container.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout card;

    @NonNull
    public final ImageView ivThumb;

    @NonNull
    public final TextView tvGrade;

    @NonNull
    public final TextView tvIndex;

    @NonNull
    public final TextView tvLoc;

    @NonNull
    public final TextView tvName;

    @NonNull
    public final TextView tvPct;

    @NonNull
    public final TextView tvTime;

    private ItemSuspectBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout card,
            @NonNull ImageView ivThumb, @NonNull TextView tvGrade, @NonNull TextView tvIndex,
            @NonNull TextView tvLoc, @NonNull TextView tvName, @NonNull TextView tvPct,
            @NonNull TextView tvTime) {
        this.rootView = rootView;
        this.card = card;
        this.ivThumb = ivThumb;
        this.tvGrade = tvGrade;
        this.tvIndex = tvIndex;
        this.tvLoc = tvLoc;
        this.tvName = tvName;
        this.tvPct = tvPct;
        this.tvTime = tvTime;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSuspectBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached to anything.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSuspectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches by itself. Passing parent still lets it build layout params
        // for the root, and attaching separately means bind receives the root rather than the
        // parent. parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_suspect, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSuspectBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so when a break leaves the labeled block it
        // names the first missing view.
        int id;
        missingId: {
            // The root itself serves as card. A root that is not a LinearLayout throws
            // ClassCastException here, before any child lookup runs.
            LinearLayout card = (LinearLayout) rootView;

            id = R.id.iv_thumb;
            // Lookups run in field order and stop at the first null. A view with a matching id but
            // the wrong type throws ClassCastException at the assignment instead.
            ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
            if (ivThumb == null) {
                break missingId;
            }

            id = R.id.tv_grade;
            TextView tvGrade = ViewBindings.findChildViewById(rootView, id);
            if (tvGrade == null) {
                break missingId;
            }

            id = R.id.tv_index;
            TextView tvIndex = ViewBindings.findChildViewById(rootView, id);
            if (tvIndex == null) {
                break missingId;
            }

            id = R.id.tv_loc;
            TextView tvLoc = ViewBindings.findChildViewById(rootView, id);
            if (tvLoc == null) {
                break missingId;
            }

            id = R.id.tv_name;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = R.id.tv_pct;
            TextView tvPct = ViewBindings.findChildViewById(rootView, id);
            if (tvPct == null) {
                break missingId;
            }

            id = R.id.tv_time;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            return new ItemSuspectBinding((LinearLayout) rootView, card, ivThumb, tvGrade, tvIndex,
                    tvLoc, tvName, tvPct, tvTime);
        }
        // Reached only through a break. For example, a layout without tv_grade produces a message
        // ending in a resource name of the form package:id/tv_grade.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
