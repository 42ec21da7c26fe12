/*
 * Gives typed access to the OTA progress dialog layout: a progress bar and two text views. Both
 * inflate overloads end in bind, which needs all three views below the root. If any is missing,
 * bind throws instead of returning a partly filled binding.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenlerex.plugin.R;

public final class DialogOtaProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar pbOta;

  @NonNull
  public final TextView tvOtaPct;

  @NonNull
  public final TextView tvOtaState;

  private DialogOtaProgressBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar pbOta,
      @NonNull TextView tvOtaPct, @NonNull TextView tvOtaState) {
    this.rootView = rootView;
    this.pbOta = pbOta;
    this.tvOtaPct = tvOtaPct;
    this.tvOtaState = tvOtaState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtaProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtaProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating always happens with attachToRoot false, and attaching is a separate step. The
    // parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_ota_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtaProgressBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in the order pb_ota, tv_ota_pct, tv_ota_state. The first null lookup leaves the
    // block with id still set to that view, so only one missing view is ever reported.
    missingId: {
      id = R.id.pb_ota;
      ProgressBar pbOta = ViewBindings.findChildViewById(rootView, id);
      if (pbOta == null) {
        break missingId;
      }

      id = R.id.tv_ota_pct;
      TextView tvOtaPct = ViewBindings.findChildViewById(rootView, id);
      if (tvOtaPct == null) {
        break missingId;
      }

      id = R.id.tv_ota_state;
      TextView tvOtaState = ViewBindings.findChildViewById(rootView, id);
      if (tvOtaState == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException before any binding
      // is returned.
      return new DialogOtaProgressBinding((LinearLayout) rootView, pbOta, tvOtaPct, tvOtaState);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
