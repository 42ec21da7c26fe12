/*
 * Gives typed access to the views of the local-import dialog layout: two buttons, a progress bar,
 * a list, two segment labels and the count and empty texts. Either inflate overload inflates the
 * layout and passes its root to bind. bind can also be called directly on a view already inflated
 * from this layout. bind looks up every view before it builds the object, so a returned instance
 * always has all eight fields set. It keeps no state other than these view references.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenlerex.plugin.R;

public final class DialogLocalImportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView segAll;

  @NonNull
  public final TextView segPilot;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  private DialogLocalImportBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull ProgressBar progress, @NonNull RecyclerView rv, @NonNull TextView segAll,
      @NonNull TextView segPilot, @NonNull TextView tvCount, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.progress = progress;
    this.rv = rv;
    this.segAll = segAll;
    this.segPilot = segPilot;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLocalImportBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is left detached
    // for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocalImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed to the inflater only so that layout params can be built for it.
    // Attaching always happens separately below, so the inflated tree is the same whether
    // attachToParent is true or false.
    View root = inflater.inflate(R.layout.dialog_local_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocalImportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The views are checked in a fixed order, so when several are absent the exception names only
    // the first. For example, if btn_cancel and tv_empty are both missing, the message names
    // btn_cancel.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.seg_all;
      TextView segAll = ViewBindings.findChildViewById(rootView, id);
      if (segAll == null) {
        break missingId;
      }

      id = R.id.seg_pilot;
      TextView segPilot = ViewBindings.findChildViewById(rootView, id);
      if (segPilot == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, so bind must get the
      // root of this layout and not one of its children.
      return new DialogLocalImportBinding((LinearLayout) rootView, btnCancel, btnConfirm, progress,
          rv, segAll, segPilot, tvCount, tvEmpty);
    }
    // Reached only through a break. At that point id holds the first id whose lookup returned
    // null, and its resource name makes the failure message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
