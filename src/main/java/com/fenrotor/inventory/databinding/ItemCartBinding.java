/*
 * Gives typed references to the views of one item_cart row, whose root is a MaterialCardView. The
 * inflate overloads build the row and pass its root to bind. bind finds seven required children by
 * id and either returns an instance or throws naming the first missing id. Each instance holds
 * only these views.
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
 * Fields are final and set only by bind through the private constructor, so each one is non-null.
 */
public final class ItemCartBinding implements ViewBinding {
  private final MaterialCardView rootView;

  public final MaterialButton btnMinus;

  public final MaterialButton btnPlus;

  public final MaterialButton btnRemove;

  public final TextView tvLineTotal;

  public final TextView tvName;

  public final TextView tvPriceQty;

  public final TextView tvQuantity;

  private ItemCartBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnMinus,
      @NonNull MaterialButton btnPlus, @NonNull MaterialButton btnRemove,
      @NonNull TextView tvLineTotal, @NonNull TextView tvName, @NonNull TextView tvPriceQty,
      @NonNull TextView tvQuantity) {
    this.rootView = rootView;
    this.btnMinus = btnMinus;
    this.btnPlus = btnPlus;
    this.btnRemove = btnRemove;
    this.tvLineTotal = tvLineTotal;
    this.tvName = tvName;
    this.tvPriceQty = tvPriceQty;
    this.tvQuantity = tvQuantity;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCartBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the card gets no layout parameters from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. attachToRoot stays false, so the call returns
    // the card itself for bind.
    View root = inflater.inflate(R.layout.item_cart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so after a break it names the failing view, and the search
    // stops at the first miss. For example, with btnMinus present and btnPlus absent, id is
    // R.id.btnPlus, and btnRemove and the text views are never looked up.
    missingId: {
      id = R.id.btnMinus;
      MaterialButton btnMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnMinus == null) {
        break missingId;
      }

      id = R.id.btnPlus;
      MaterialButton btnPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus == null) {
        break missingId;
      }

      id = R.id.btnRemove;
      MaterialButton btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.tvLineTotal;
      TextView tvLineTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvLineTotal == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPriceQty;
      TextView tvPriceQty = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceQty == null) {
        break missingId;
      }

      id = R.id.tvQuantity;
      TextView tvQuantity = ViewBindings.findChildViewById(rootView, id);
      if (tvQuantity == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException when the layout root is not a MaterialCardView.
      return new ItemCartBinding((MaterialCardView) rootView, btnMinus, btnPlus, btnRemove,
          tvLineTotal, tvName, tvPriceQty, tvQuantity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException whose message ends with the resource name
    // of the missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
