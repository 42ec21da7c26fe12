/*
 * Binds the small view_hy_kv layout, a LinearLayout holding two text views found under tv_k and
 * tv_v. inflate builds the tree and bind finds both children, throwing if either is absent.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenlerex.plugin.R;

public final class ViewHyKvBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvK;

    @NonNull
    public final TextView tvV;

    private ViewHyKvBinding(@NonNull LinearLayout rootView, @NonNull TextView tvK,
            @NonNull TextView tvV) {
        this.rootView = rootView;
        this.tvK = tvK;
        this.tvV = tvV;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewHyKvBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the row is created detached, with no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewHyKvBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_hy_kv, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewHyKvBinding bind(@NonNull View rootView) {
        // Keeps the id being searched so the message after the block names the missing one; if
        // both views are missing, tv_k is reported.
        int id;
        missingId: {
            id = R.id.tv_k;
            TextView tvK = ViewBindings.findChildViewById(rootView, id);
            if (tvK == null) {
                break missingId;
            }

            id = R.id.tv_v;
            TextView tvV = ViewBindings.findChildViewById(rootView, id);
            if (tvV == null) {
                break missingId;
            }

            // The root is cast last, so a root of another type throws ClassCastException even when
            // both texts exist.
            return new ViewHyKvBinding((LinearLayout) rootView, tvK, tvV);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException with the resource name appended, for example ending in
        // package:id/tv_v.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
