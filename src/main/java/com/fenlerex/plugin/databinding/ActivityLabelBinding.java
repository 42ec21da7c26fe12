/*
 * Gathers typed references to every view in the activity_label layout so callers look each one up
 * only once. inflate builds the view tree, optionally attaches it to a parent, and hands the root
 * to bind. bind finds each child by id in a fixed order, wraps the four rows in their own
 * ViewHyKvBinding, and passes everything to the private constructor. An instance therefore exists
 * only when all views were found, and no field changes after construction. The root must be a
 * LinearLayout, since bind casts it at the end.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenlerex.plugin.R;
import com.fenlerex.plugin.ui.view.HyHeaderView;
import com.fenlerex.plugin.ui.view.ImageLabelingView;

public final class ActivityLabelBinding implements ViewBinding {
  /**
   * The layout's root is kept private and exposed through getRoot; it is the same view passed to
   * bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every view field below is public and final, set once by the private constructor, and never
   * null, because bind refuses to build an instance while any lookup is missing.
   */
  @NonNull
  public final TextView btnAddAll;

  @NonNull
  public final TextView btnAttr;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnConfirmNo;

  @NonNull
  public final MaterialButton btnConfirmReview;

  @NonNull
  public final MaterialButton btnConfirmYes;

  @NonNull
  public final TextView btnMap;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final MaterialButton btnOriginal;

  @NonNull
  public final ImageView btnPrev;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialButton btnUploadTasks;

  @NonNull
  public final ImageView btnZoomIn;

  @NonNull
  public final ImageView btnZoomOut;

  @NonNull
  public final HyHeaderView header;

  @NonNull
  public final ImageLabelingView ivImg;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The four row fields are nested bindings rather than plain views, each built by
   * ViewHyKvBinding.bind over the row's own subview, so the row's inner views are reached through
   * these objects.
   */
  @NonNull
  public final ViewHyKvBinding rowAlt;

  @NonNull
  public final ViewHyKvBinding rowLat;

  @NonNull
  public final ViewHyKvBinding rowLon;

  @NonNull
  public final ViewHyKvBinding rowTime;

  @NonNull
  public final LinearLayout suggestBox;

  @NonNull
  public final LinearLayout toolDelete;

  @NonNull
  public final LinearLayout toolDraw;

  @NonNull
  public final LinearLayout toolMove;

  @NonNull
  public final LinearLayout toolUndo;

  @NonNull
  public final TextView tvFile;

  @NonNull
  public final TextView tvNoSuggest;

  @NonNull
  public final TextView tvZoom;

  /**
   * Private, so instances come only from bind, which supplies every argument already checked for
   * null; the argument order must match the call at the end of bind, because many parameters share
   * a type and a swap would still compile.
   */
  private ActivityLabelBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAddAll,
      @NonNull TextView btnAttr, @NonNull ImageView btnBack, @NonNull MaterialButton btnConfirmNo,
      @NonNull MaterialButton btnConfirmReview, @NonNull MaterialButton btnConfirmYes,
      @NonNull TextView btnMap, @NonNull ImageView btnNext, @NonNull MaterialButton btnOriginal,
      @NonNull ImageView btnPrev, @NonNull MaterialButton btnRetry,
      @NonNull MaterialButton btnUploadTasks, @NonNull ImageView btnZoomIn,
      @NonNull ImageView btnZoomOut, @NonNull HyHeaderView header,
      @NonNull ImageLabelingView ivImg, @NonNull ProgressBar progressBar,
      @NonNull ViewHyKvBinding rowAlt, @NonNull ViewHyKvBinding rowLat,
      @NonNull ViewHyKvBinding rowLon, @NonNull ViewHyKvBinding rowTime,
      @NonNull LinearLayout suggestBox, @NonNull LinearLayout toolDelete,
      @NonNull LinearLayout toolDraw, @NonNull LinearLayout toolMove,
      @NonNull LinearLayout toolUndo, @NonNull TextView tvFile, @NonNull TextView tvNoSuggest,
      @NonNull TextView tvZoom) {
    this.rootView = rootView;
    this.btnAddAll = btnAddAll;
    this.btnAttr = btnAttr;
    this.btnBack = btnBack;
    this.btnConfirmNo = btnConfirmNo;
    this.btnConfirmReview = btnConfirmReview;
    this.btnConfirmYes = btnConfirmYes;
    this.btnMap = btnMap;
    this.btnNext = btnNext;
    this.btnOriginal = btnOriginal;
    this.btnPrev = btnPrev;
    this.btnRetry = btnRetry;
    this.btnUploadTasks = btnUploadTasks;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.header = header;
    this.ivImg = ivImg;
    this.progressBar = progressBar;
    this.rowAlt = rowAlt;
    this.rowLat = rowLat;
    this.rowLon = rowLon;
    this.rowTime = rowTime;
    this.suggestBox = suggestBox;
    this.toolDelete = toolDelete;
    this.toolDraw = toolDraw;
    this.toolMove = toolMove;
    this.toolUndo = toolUndo;
    this.tvFile = tvFile;
    this.tvNoSuggest = tvNoSuggest;
    this.tvZoom = tvZoom;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout methods without
   * a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a parent and is attached nowhere, so the
   * caller must add it to a hierarchy itself.
   */
  @NonNull
  public static ActivityLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, because it is then dereferenced to
   * add the root.
   */
  @NonNull
  public static ActivityLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned View is the layout's own root
    // rather than parent; a non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.activity_label, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root pointing at the layout root, which bind needs
      // in order to find the children and cast to LinearLayout.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a complete binding or throws on the first id not found, so a partly built binding is
   * never returned. It also accepts a view inflated elsewhere, as long as its root is a
   * LinearLayout holding all these ids.
   */
  @NonNull
  public static ActivityLabelBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The labeled block gives every failed lookup one exit: break jumps past the block to the
    // error code, while success returns from inside it, so the code after the block runs only on
    // failure.
    missingId: {
      id = R.id.btn_add_all;
      TextView btnAddAll = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAll == null) {
        break missingId;
      }

      id = R.id.btn_attr;
      TextView btnAttr = ViewBindings.findChildViewById(rootView, id);
      if (btnAttr == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_confirm_no;
      MaterialButton btnConfirmNo = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmNo == null) {
        break missingId;
      }

      id = R.id.btn_confirm_review;
      MaterialButton btnConfirmReview = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmReview == null) {
        break missingId;
      }

      id = R.id.btn_confirm_yes;
      MaterialButton btnConfirmYes = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmYes == null) {
        break missingId;
      }

      id = R.id.btn_map;
      TextView btnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMap == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_original;
      MaterialButton btnOriginal = ViewBindings.findChildViewById(rootView, id);
      if (btnOriginal == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      ImageView btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btn_upload_tasks;
      MaterialButton btnUploadTasks = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadTasks == null) {
        break missingId;
      }

      id = R.id.btn_zoom_in;
      ImageView btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btn_zoom_out;
      ImageView btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.header;
      HyHeaderView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.iv_img;
      ImageLabelingView ivImg = ViewBindings.findChildViewById(rootView, id);
      if (ivImg == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The rows are fetched as plain View because only their presence is checked here; their
      // typed contents are resolved by ViewHyKvBinding.bind.
      id = R.id.row_alt;
      View rowAlt = ViewBindings.findChildViewById(rootView, id);
      if (rowAlt == null) {
        break missingId;
      }
      // Binding each row right after finding it means any checks ViewHyKvBinding.bind makes on the
      // row's children run before the lookups further down.
      ViewHyKvBinding binding_rowAlt = ViewHyKvBinding.bind(rowAlt);

      id = R.id.row_lat;
      View rowLat = ViewBindings.findChildViewById(rootView, id);
      if (rowLat == null) {
        break missingId;
      }
      ViewHyKvBinding binding_rowLat = ViewHyKvBinding.bind(rowLat);

      id = R.id.row_lon;
      View rowLon = ViewBindings.findChildViewById(rootView, id);
      if (rowLon == null) {
        break missingId;
      }
      ViewHyKvBinding binding_rowLon = ViewHyKvBinding.bind(rowLon);

      id = R.id.row_time;
      View rowTime = ViewBindings.findChildViewById(rootView, id);
      if (rowTime == null) {
        break missingId;
      }
      ViewHyKvBinding binding_rowTime = ViewHyKvBinding.bind(rowTime);

      id = R.id.suggest_box;
      LinearLayout suggestBox = ViewBindings.findChildViewById(rootView, id);
      if (suggestBox == null) {
        break missingId;
      }

      id = R.id.tool_delete;
      LinearLayout toolDelete = ViewBindings.findChildViewById(rootView, id);
      if (toolDelete == null) {
        break missingId;
      }

      id = R.id.tool_draw;
      LinearLayout toolDraw = ViewBindings.findChildViewById(rootView, id);
      if (toolDraw == null) {
        break missingId;
      }

      id = R.id.tool_move;
      LinearLayout toolMove = ViewBindings.findChildViewById(rootView, id);
      if (toolMove == null) {
        break missingId;
      }

      id = R.id.tool_undo;
      LinearLayout toolUndo = ViewBindings.findChildViewById(rootView, id);
      if (toolUndo == null) {
        break missingId;
      }

      id = R.id.tv_file;
      TextView tvFile = ViewBindings.findChildViewById(rootView, id);
      if (tvFile == null) {
        break missingId;
      }

      id = R.id.tv_no_suggest;
      TextView tvNoSuggest = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSuggest == null) {
        break missingId;
      }

      id = R.id.tv_zoom;
      TextView tvZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup succeeded; a root that is not a
      // LinearLayout fails with ClassCastException rather than the missing-view message.
      return new ActivityLabelBinding((LinearLayout) rootView, btnAddAll, btnAttr, btnBack,
          btnConfirmNo, btnConfirmReview, btnConfirmYes, btnMap, btnNext, btnOriginal, btnPrev,
          btnRetry, btnUploadTasks, btnZoomIn, btnZoomOut, header, ivImg, progressBar,
          binding_rowAlt, binding_rowLat, binding_rowLon, binding_rowTime, suggestBox, toolDelete,
          toolDraw, toolMove, toolUndo, tvFile, tvNoSuggest, tvZoom);
    }
    // Turns the numeric id into its full resource name in package:type/entry form for a readable
    // message; for example, if btn_map is the first absent view, lookups stop there and the
    // message names btn_map even if later views are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null; a missing view surfaces only as this NullPointerException, so
    // callers that must tolerate a different layout have to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
