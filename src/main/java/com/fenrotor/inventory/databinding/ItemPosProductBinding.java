/*
 * Gives typed references to the views of one item_pos_product row: an add button and two text
 * views under a MaterialCardView root. inflate builds the row and hands its root to bind. bind
 * finds each view by id and either returns an instance or throws naming the first missing id.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.fenrotor.inventory.R;

/**
 * Instances come only from bind, so all three fields are non-null.
 */
public final class ItemPosProductBinding implements ViewBinding {
  private final MaterialCardView rootView;

  public final MaterialButton btnAdd;

  public final TextView tvDetails;

  public final TextView tvName;

  private ItemPosProductBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnAdd,
      @NonNull TextView tvDetails, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.tvDetails = tvDetails;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the card itself reaches bind.
    View root = inflater.inflate(R.layout.item_pos_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosProductBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Searches run btnAdd, tvDetails, tvName and stop at the first miss. If btnAdd is missing, id
    // holds R.id.btnAdd and neither text view is searched.
    missingId: {
      id = R.id.btnAdd;
      MaterialButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.tvDetails;
      TextView tvDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDetails == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // A root of another class throws ClassCastException at this cast.
      return new ItemPosProductBinding((MaterialCardView) rootView, btnAdd, tvDetails, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException carrying the missing view's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
