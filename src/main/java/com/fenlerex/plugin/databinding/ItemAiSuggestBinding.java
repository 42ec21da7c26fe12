/*
 * Binds the item_ai_suggest row layout, whose root is a LinearLayout, to typed fields. inflate
 * parses the layout and passes its root to bind. bind finds the children by id and throws on the
 * first one missing. rowRoot is the root itself, so it and getRoot() return the same object.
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

public final class ItemAiSuggestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final LinearLayout rowRoot;

  @NonNull
  public final TextView tvConf;

  @NonNull
  public final TextView tvIdx;

  @NonNull
  public final TextView tvName;

  /**
   * Private; bind is the only caller, so every argument has already been checked as non-null.
   */
  private ItemAiSuggestBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull LinearLayout rowRoot, @NonNull TextView tvConf, @NonNull TextView tvIdx,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.rowRoot = rowRoot;
    this.tvConf = tvConf;
    this.tvIdx = tvIdx;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiSuggestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiSuggestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below so bind always receives the row's own root; a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_ai_suggest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiSuggestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any null lookup exits this block to the throw, with id naming the view that was not found.
    missingId: {
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      // Not searched for: the root is cast and reused, so this step can never take the missing-id
      // path and leaves id unchanged at R.id.btn_add.
      LinearLayout rowRoot = (LinearLayout) rootView;

      id = R.id.tv_conf;
      TextView tvConf = ViewBindings.findChildViewById(rootView, id);
      if (tvConf == null) {
        break missingId;
      }

      id = R.id.tv_idx;
      TextView tvIdx = ViewBindings.findChildViewById(rootView, id);
      if (tvIdx == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ItemAiSuggestBinding((LinearLayout) rootView, btnAdd, rowRoot, tvConf, tvIdx,
          tvName);
    }
    // Turns the failing id into a resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
