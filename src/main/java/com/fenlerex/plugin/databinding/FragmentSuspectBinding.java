/*
 * Holds typed references to the views of the fragment_suspect layout so callers use fields instead
 * of repeated id lookups. Both inflate overloads parse the layout and pass its root to bind. bind
 * finds each required child by id in a fixed order and throws on the first one it cannot find; the
 * private constructor only stores what bind found. getRoot returns the root cast to FrameLayout,
 * so the layout's top view must be a FrameLayout or bind fails with a ClassCastException. All
 * fields are final, so a binding always refers to the one view tree it was built from.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenlerex.plugin.R;
import com.fenlerex.plugin.ui.view.HyMapView;
import com.fenlerex.plugin.ui.view.SuspectMapView;

public final class FragmentSuspectBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which narrows the ViewBinding return type to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * One of two map views in this binding; mapView is a separate SuspectMapView under another id,
   * and bind needs both to be present.
   */
  @NonNull
  public final HyMapView amapView;

  @NonNull
  public final ImageView btnCloseMap;

  @NonNull
  public final MaterialButton btnDispatch;

  @NonNull
  public final MaterialButton btnEmptyPrimary;

  @NonNull
  public final MaterialButton btnEmptySecondary;

  @NonNull
  public final ImageView btnExpandMap;

  @NonNull
  public final ImageView btnLocate;

  @NonNull
  public final MaterialButton btnMedia;

  @NonNull
  public final TextView chipPoints;

  @NonNull
  public final LinearLayout confirmedRow;

  @NonNull
  public final LinearLayout emptyBox;

  @NonNull
  public final ImageView ivEmptyArt;

  @NonNull
  public final LinearLayout legendBar;

  @NonNull
  public final LinearLayout listPanel;

  @NonNull
  public final FrameLayout mapPanel;

  @NonNull
  public final SuspectMapView mapView;

  @NonNull
  public final RecyclerView rvSuspect;

  @NonNull
  public final LinearLayout skeletonBox;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TextView tvConfirmed;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDispatchHint;

  @NonNull
  public final TextView tvEmptySub;

  @NonNull
  public final TextView tvEmptyTitle;

  @NonNull
  public final TextView tvListTitle;

  @NonNull
  public final TextView tvSortHint;

  @NonNull
  public final TextView tvSyncBar;

  @NonNull
  public final FrameLayout waylineEmptyBox;

  /**
   * Private so instances come only from bind, which has already rejected every null lookup; the
   * constructor itself checks nothing.
   */
  private FragmentSuspectBinding(@NonNull FrameLayout rootView, @NonNull HyMapView amapView,
      @NonNull ImageView btnCloseMap, @NonNull MaterialButton btnDispatch,
      @NonNull MaterialButton btnEmptyPrimary, @NonNull MaterialButton btnEmptySecondary,
      @NonNull ImageView btnExpandMap, @NonNull ImageView btnLocate, @NonNull MaterialButton btnMedia,
      @NonNull TextView chipPoints, @NonNull LinearLayout confirmedRow,
      @NonNull LinearLayout emptyBox, @NonNull ImageView ivEmptyArt,
      @NonNull LinearLayout legendBar, @NonNull LinearLayout listPanel,
      @NonNull FrameLayout mapPanel, @NonNull SuspectMapView mapView,
      @NonNull RecyclerView rvSuspect, @NonNull LinearLayout skeletonBox,
      @NonNull SwipeRefreshLayout swipe, @NonNull TextView tvConfirmed, @NonNull TextView tvCount,
      @NonNull TextView tvDispatchHint, @NonNull TextView tvEmptySub,
      @NonNull TextView tvEmptyTitle, @NonNull TextView tvListTitle, @NonNull TextView tvSortHint,
      @NonNull TextView tvSyncBar, @NonNull FrameLayout waylineEmptyBox) {
    this.rootView = rootView;
    this.amapView = amapView;
    this.btnCloseMap = btnCloseMap;
    this.btnDispatch = btnDispatch;
    this.btnEmptyPrimary = btnEmptyPrimary;
    this.btnEmptySecondary = btnEmptySecondary;
    this.btnExpandMap = btnExpandMap;
    this.btnLocate = btnLocate;
    this.btnMedia = btnMedia;
    this.chipPoints = chipPoints;
    this.confirmedRow = confirmedRow;
    this.emptyBox = emptyBox;
    this.ivEmptyArt = ivEmptyArt;
    this.legendBar = legendBar;
    this.listPanel = listPanel;
    this.mapPanel = mapPanel;
    this.mapView = mapView;
    this.rvSuspect = rvSuspect;
    this.skeletonBox = skeletonBox;
    this.swipe = swipe;
    this.tvConfirmed = tvConfirmed;
    this.tvCount = tvCount;
    this.tvDispatchHint = tvDispatchHint;
    this.tvEmptySub = tvEmptySub;
    this.tvEmptyTitle = tvEmptyTitle;
    this.tvListTitle = tvListTitle;
    this.tvSortHint = tvSortHint;
    this.tvSyncBar = tvSyncBar;
    this.waylineEmptyBox = waylineEmptyBox;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes have no container to be resolved
   * against; use the three-argument form when the future parent is known.
   */
  @NonNull
  public static FragmentSuspectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSuspectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here so the inflater returns the layout's own root rather than the
    // parent; the explicit addView below attaches it. Either way bind receives the layout root.
    View root = inflater.inflate(R.layout.fragment_suspect, parent, false);
    // Precondition: attachToParent true requires a non-null parent, because addView is called on
    // it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSuspectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every failed lookup breaks out of this labeled block to the throw below, with id still
    // holding the id that failed, so one error path serves all lookups.
    missingId: {
      // Lookups run in this order and stop at the first missing view. For example, if btn_dispatch
      // is absent, amap_view and btn_close_map are found, then the break leaves id equal to
      // R.id.btn_dispatch and the message names that resource.
      id = R.id.amap_view;
      // findChildViewById searches rootView's descendants and its result type comes from the
      // variable. A view that has this id but a different class therefore fails with a
      // ClassCastException rather than producing null.
      HyMapView amapView = ViewBindings.findChildViewById(rootView, id);
      if (amapView == null) {
        break missingId;
      }

      id = R.id.btn_close_map;
      ImageView btnCloseMap = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseMap == null) {
        break missingId;
      }

      id = R.id.btn_dispatch;
      MaterialButton btnDispatch = ViewBindings.findChildViewById(rootView, id);
      if (btnDispatch == null) {
        break missingId;
      }

      id = R.id.btn_empty_primary;
      MaterialButton btnEmptyPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyPrimary == null) {
        break missingId;
      }

      id = R.id.btn_empty_secondary;
      MaterialButton btnEmptySecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptySecondary == null) {
        break missingId;
      }

      id = R.id.btn_expand_map;
      ImageView btnExpandMap = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandMap == null) {
        break missingId;
      }

      id = R.id.btn_locate;
      ImageView btnLocate = ViewBindings.findChildViewById(rootView, id);
      if (btnLocate == null) {
        break missingId;
      }

      id = R.id.btn_media;
      MaterialButton btnMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnMedia == null) {
        break missingId;
      }

      id = R.id.chip_points;
      TextView chipPoints = ViewBindings.findChildViewById(rootView, id);
      if (chipPoints == null) {
        break missingId;
      }

      id = R.id.confirmed_row;
      LinearLayout confirmedRow = ViewBindings.findChildViewById(rootView, id);
      if (confirmedRow == null) {
        break missingId;
      }

      id = R.id.empty_box;
      LinearLayout emptyBox = ViewBindings.findChildViewById(rootView, id);
      if (emptyBox == null) {
        break missingId;
      }

      id = R.id.iv_empty_art;
      ImageView ivEmptyArt = ViewBindings.findChildViewById(rootView, id);
      if (ivEmptyArt == null) {
        break missingId;
      }

      id = R.id.legend_bar;
      LinearLayout legendBar = ViewBindings.findChildViewById(rootView, id);
      if (legendBar == null) {
        break missingId;
      }

      id = R.id.list_panel;
      LinearLayout listPanel = ViewBindings.findChildViewById(rootView, id);
      if (listPanel == null) {
        break missingId;
      }

      id = R.id.map_panel;
      FrameLayout mapPanel = ViewBindings.findChildViewById(rootView, id);
      if (mapPanel == null) {
        break missingId;
      }

      // Looked up separately from amap_view; the two map fields hold different views of different
      // types.
      id = R.id.map_view;
      SuspectMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.rv_suspect;
      RecyclerView rvSuspect = ViewBindings.findChildViewById(rootView, id);
      if (rvSuspect == null) {
        break missingId;
      }

      id = R.id.skeleton_box;
      LinearLayout skeletonBox = ViewBindings.findChildViewById(rootView, id);
      if (skeletonBox == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tv_confirmed;
      TextView tvConfirmed = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmed == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_dispatch_hint;
      TextView tvDispatchHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDispatchHint == null) {
        break missingId;
      }

      id = R.id.tv_empty_sub;
      TextView tvEmptySub = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptySub == null) {
        break missingId;
      }

      id = R.id.tv_empty_title;
      TextView tvEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTitle == null) {
        break missingId;
      }

      id = R.id.tv_list_title;
      TextView tvListTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvListTitle == null) {
        break missingId;
      }

      id = R.id.tv_sort_hint;
      TextView tvSortHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSortHint == null) {
        break missingId;
      }

      id = R.id.tv_sync_bar;
      TextView tvSyncBar = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncBar == null) {
        break missingId;
      }

      id = R.id.wayline_empty_box;
      FrameLayout waylineEmptyBox = ViewBindings.findChildViewById(rootView, id);
      if (waylineEmptyBox == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeed. The cast of rootView to FrameLayout is the only
      // check on the root's type.
      return new FragmentSuspectBinding((FrameLayout) rootView, amapView, btnCloseMap, btnDispatch,
          btnEmptyPrimary, btnEmptySecondary, btnExpandMap, btnLocate, btnMedia, chipPoints,
          confirmedRow, emptyBox, ivEmptyArt, legendBar, listPanel, mapPanel, mapView, rvSuspect,
          skeletonBox, swipe, tvConfirmed, tvCount, tvDispatchHint, tvEmptySub, tvEmptyTitle,
          tvListTitle, tvSortHint, tvSyncBar, waylineEmptyBox);
    }
    // id holds the first id whose lookup returned null; getResourceName turns it into the
    // resource's full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never get a binding with a missing field,
    // which is what lets every field be @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
