/*
 * Binds the view_hy_header layout to typed references for its logo, logout control, clock, three
 * status texts, three dot views and two container boxes. inflate builds the tree and passes it to
 * bind, which finds the eleven children in a fixed order and creates the holder only when all of
 * them exist. The dot fields are plain View, so any view type is accepted under those ids. The
 * boxes and texts, by contrast, must be LinearLayout, TextView or ImageView as declared. The root
 * LinearLayout is reachable only through getRoot.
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

public final class ViewHyHeaderBinding implements ViewBinding {
    /**
     * No public field points to the root, since the root itself is not among the views looked up.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout aircraftBox;

    @NonNull
    public final TextView btnLogout;

    /**
     * Typed as View, so the layout may use any widget for the dot. Code changing it can rely only
     * on View methods such as setBackground or setVisibility.
     */
    @NonNull
    public final View dotAircraft;

    @NonNull
    public final View dotPayload;

    @NonNull
    public final View dotPilot;

    @NonNull
    public final ImageView ivLogo;

    @NonNull
    public final LinearLayout payloadBox;

    @NonNull
    public final TextView tvAircraft;

    @NonNull
    public final TextView tvClock;

    @NonNull
    public final TextView tvPayload;

    @NonNull
    public final TextView tvPilot;

    private ViewHyHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout aircraftBox, @NonNull TextView btnLogout,
            @NonNull View dotAircraft, @NonNull View dotPayload, @NonNull View dotPilot,
            @NonNull ImageView ivLogo, @NonNull LinearLayout payloadBox,
            @NonNull TextView tvAircraft, @NonNull TextView tvClock, @NonNull TextView tvPayload,
            @NonNull TextView tvPilot) {
        this.rootView = rootView;
        this.aircraftBox = aircraftBox;
        this.btnLogout = btnLogout;
        this.dotAircraft = dotAircraft;
        this.dotPayload = dotPayload;
        this.dotPilot = dotPilot;
        this.ivLogo = ivLogo;
        this.payloadBox = payloadBox;
        this.tvAircraft = tvAircraft;
        this.tvClock = tvClock;
        this.tvPayload = tvPayload;
        this.tvPilot = tvPilot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewHyHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation for callers that add the header themselves.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewHyHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes the inflater return the header root rather than parent. With
        // attachToParent true, the caller must supply a non-null parent.
        View root = inflater.inflate(R.layout.view_hy_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewHyHeaderBinding bind(@NonNull View rootView) {
        // Updated before each lookup so that, after a break, it holds the id that was not found.
        int id;
        missingId: {
            id = R.id.aircraft_box;
            // The order here decides which id is reported when several are missing: aircraft_box
            // is tried first and tv_pilot last.
            LinearLayout aircraftBox = ViewBindings.findChildViewById(rootView, id);
            if (aircraftBox == null) {
                break missingId;
            }

            id = R.id.btn_logout;
            TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.dot_aircraft;
            // A lookup typed as View never fails on type, only when the view is absent.
            View dotAircraft = ViewBindings.findChildViewById(rootView, id);
            if (dotAircraft == null) {
                break missingId;
            }

            id = R.id.dot_payload;
            View dotPayload = ViewBindings.findChildViewById(rootView, id);
            if (dotPayload == null) {
                break missingId;
            }

            id = R.id.dot_pilot;
            View dotPilot = ViewBindings.findChildViewById(rootView, id);
            if (dotPilot == null) {
                break missingId;
            }

            id = R.id.iv_logo;
            ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivLogo == null) {
                break missingId;
            }

            id = R.id.payload_box;
            LinearLayout payloadBox = ViewBindings.findChildViewById(rootView, id);
            if (payloadBox == null) {
                break missingId;
            }

            id = R.id.tv_aircraft;
            TextView tvAircraft = ViewBindings.findChildViewById(rootView, id);
            if (tvAircraft == null) {
                break missingId;
            }

            id = R.id.tv_clock;
            TextView tvClock = ViewBindings.findChildViewById(rootView, id);
            if (tvClock == null) {
                break missingId;
            }

            id = R.id.tv_payload;
            TextView tvPayload = ViewBindings.findChildViewById(rootView, id);
            if (tvPayload == null) {
                break missingId;
            }

            id = R.id.tv_pilot;
            TextView tvPilot = ViewBindings.findChildViewById(rootView, id);
            if (tvPilot == null) {
                break missingId;
            }

            // The root is cast only here, so a root that is not a LinearLayout throws
            // ClassCastException after all eleven children have been found.
            return new ViewHyHeaderBinding((LinearLayout) rootView, aircraftBox, btnLogout,
                    dotAircraft, dotPayload, dotPilot, ivLogo, payloadBox, tvAircraft, tvClock,
                    tvPayload, tvPilot);
        }
        // Example: a header layout without dot_payload passes the first three lookups, breaks at
        // the fourth, and reports dot_payload in package:id/dot_payload form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
