/*
 * Binds the item_media card layout to typed fields for its type label, image, check mark, AI tag,
 * mark, name, time and uploaded indicators. inflate parses the layout and passes its root to bind.
 * bind resolves each child by id in order and throws on the first one missing. cvImg is the root
 * card itself, so cvImg and getRoot() are the same object.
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

import com.google.android.material.card.MaterialCardView;
import com.fenlerex.plugin.R;

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView btnType;

  @NonNull
  public final MaterialCardView cvImg;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivImg;

  @NonNull
  public final TextView tvAi;

  @NonNull
  public final TextView tvMark;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUploaded;

  /**
   * Private; bind is the only caller and supplies only non-null views.
   */
  private ItemMediaBinding(@NonNull MaterialCardView rootView, @NonNull TextView btnType,
      @NonNull MaterialCardView cvImg, @NonNull ImageView ivCheck, @NonNull ImageView ivImg,
      @NonNull TextView tvAi, @NonNull TextView tvMark, @NonNull TextView tvName,
      @NonNull TextView tvTime, @NonNull TextView tvUploaded) {
    this.rootView = rootView;
    this.btnType = btnType;
    this.cvImg = cvImg;
    this.ivCheck = ivCheck;
    this.ivImg = ivImg;
    this.tvAi = tvAi;
    this.tvMark = tvMark;
    this.tvName = tvName;
    this.tvTime = tvTime;
    this.tvUploaded = tvUploaded;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind always receives the card root; a true attachToParent requires a
    // non-null parent for the addView call.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each null lookup breaks out of this block to the throw, with id naming the missing view.
    missingId: {
      // The only lookup before the root cast; if btn_type is missing, bind fails here before cvImg
      // is assigned.
      id = R.id.btn_type;
      TextView btnType = ViewBindings.findChildViewById(rootView, id);
      if (btnType == null) {
        break missingId;
      }

      // Cast instead of looked up: the root card serves as cvImg. A root of another type throws
      // ClassCastException here, after btn_type has already been found.
      MaterialCardView cvImg = (MaterialCardView) rootView;

      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.iv_img;
      ImageView ivImg = ViewBindings.findChildViewById(rootView, id);
      if (ivImg == null) {
        break missingId;
      }

      id = R.id.tv_ai;
      TextView tvAi = ViewBindings.findChildViewById(rootView, id);
      if (tvAi == null) {
        break missingId;
      }

      id = R.id.tv_mark;
      TextView tvMark = ViewBindings.findChildViewById(rootView, id);
      if (tvMark == null) {
        break missingId;
      }

      // The lookups continue in this order. For example, if tv_time is absent, the six views
      // before it are found and id is left at R.id.tv_time.
      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_uploaded;
      TextView tvUploaded = ViewBindings.findChildViewById(rootView, id);
      if (tvUploaded == null) {
        break missingId;
      }

      // Reached only when all eight child lookups succeed; rootView and cvImg refer to the same
      // card.
      return new ItemMediaBinding((MaterialCardView) rootView, btnType, cvImg, ivCheck, ivImg, tvAi,
          tvMark, tvName, tvTime, tvUploaded);
    }
    // Turns the id of the first missing view into its resource name, so the exception names that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
