/*
 * Gives typed access to the media fragment layout: four buttons, a loading indicator, a list, two
 * segment labels, a swipe-refresh container, and count and empty texts. Callers obtain the binding
 * through inflate, which inflates the layout and delegates to bind, or through bind on an existing
 * view of this layout. bind requires all eleven views. A layout that lacks any one of them makes
 * bind throw, so a caller never gets a partial binding. The instance only holds references, and
 * getRoot returns the LinearLayout given to bind.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenlerex.plugin.R;

/**
 * Instances exist only through bind, because the constructor is private. Every public field refers
 * to a view somewhere below the root.
 */
public final class FragmentMediaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnImport;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialButton btnSort;

  @NonNull
  public final MaterialButton btnUpload;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView segAircraft;

  @NonNull
  public final TextView segLocal;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  private FragmentMediaBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnImport,
      @NonNull MaterialButton btnRetry, @NonNull MaterialButton btnSort,
      @NonNull MaterialButton btnUpload, @NonNull ProgressBar loadingIndicator,
      @NonNull RecyclerView rv, @NonNull TextView segAircraft, @NonNull TextView segLocal,
      @NonNull SwipeRefreshLayout swipe, @NonNull TextView tvCount, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.btnRetry = btnRetry;
    this.btnSort = btnSort;
    this.btnUpload = btnUpload;
    this.loadingIndicator = loadingIndicator;
    this.rv = rv;
    this.segAircraft = segAircraft;
    this.segLocal = segLocal;
    this.swipe = swipe;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root has no parent-derived layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching is done by addView below. The parent only
    // informs the root's layout params, so inflating and attaching stay two separate steps.
    View root = inflater.inflate(R.layout.fragment_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root, so a layout that lacks a required id fails right after inflation.
    return bind(root);
  }

  @NonNull
  public static FragmentMediaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The eleven lookups run in a fixed order, starting with btn_import and ending with tv_empty.
    // On the first null, the break leaves id set to that view's id. For example, if btn_sort and
    // swipe are both missing, the exception names btn_sort and never reaches the swipe lookup.
    missingId: {
      id = R.id.btn_import;
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btn_sort;
      MaterialButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.btn_upload;
      MaterialButton btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.seg_aircraft;
      TextView segAircraft = ViewBindings.findChildViewById(rootView, id);
      if (segAircraft == null) {
        break missingId;
      }

      id = R.id.seg_local;
      TextView segLocal = ViewBindings.findChildViewById(rootView, id);
      if (segLocal == null) {
        break missingId;
      }

      id = R.id.swipe;
      // swipe is found by id like the other views. A SwipeRefreshLayout under the root is
      // required, just as the buttons and texts are.
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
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

      // The cast throws ClassCastException if this layout's root is not a LinearLayout. bind
      // therefore has to receive the layout root itself.
      return new FragmentMediaBinding((LinearLayout) rootView, btnImport, btnRetry, btnSort,
          btnUpload, loadingIndicator, rv, segAircraft, segLocal, swipe, tvCount, tvEmpty);
    }
    // Resolves the id that failed into its resource name, so the NullPointerException message
    // shows a readable name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
