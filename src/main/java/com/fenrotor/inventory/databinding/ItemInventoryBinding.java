/*
 * Gives typed references to the views of one item_inventory row under a MaterialCardView root: a
 * plain ImageButton and four text views. The inflate overloads build the row and pass its root to
 * bind. bind finds each view by id and either returns an instance or throws naming the first
 * missing id.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.fenrotor.inventory.R;

/**
 * Instances come only from bind, so every field is non-null.
 */
public final class ItemInventoryBinding implements ViewBinding {
  private final MaterialCardView rootView;

  public final ImageButton btnMore;

  public final TextView tvCode;

  public final TextView tvDescription;

  public final TextView tvMeta;

  public final TextView tvName;

  private ItemInventoryBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton btnMore,
      @NonNull TextView tvCode, @NonNull TextView tvDescription, @NonNull TextView tvMeta,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.tvCode = tvCode;
    this.tvDescription = tvDescription;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the card, not the parent, is returned and bound.
    View root = inflater.inflate(R.layout.item_inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInventoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before each search, so a break leaves it on the failing one. With btnMore and
    // tvCode found but tvDescription missing, the message names tvDescription, and tvMeta and
    // tvName are skipped.
    missingId: {
      id = R.id.btnMore;
      // btnMore is typed as ImageButton, so the view with this id must be that class or a
      // subclass. A view of another class throws ClassCastException.
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.tvCode;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ItemInventoryBinding((MaterialCardView) rootView, btnMore, tvCode, tvDescription,
          tvMeta, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException with the missing view's resource name in
    // the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
