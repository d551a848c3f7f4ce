/*
 * Gives typed references to the three text views of one item_dashboard_day row under a
 * MaterialCardView root. inflate builds the row and hands its root to bind. bind finds each view
 * by id and either returns an instance or throws naming the first missing id.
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

import com.google.android.material.card.MaterialCardView;
import com.fenrotor.inventory.R;

/**
 * Instances come only from bind, so all three text fields are non-null.
 */
public final class ItemDashboardDayBinding implements ViewBinding {
  private final MaterialCardView rootView;

  public final TextView tvAmount;

  public final TextView tvDate;

  public final TextView tvOrders;

  private ItemDashboardDayBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvAmount,
      @NonNull TextView tvDate, @NonNull TextView tvOrders) {
    this.rootView = rootView;
    this.tvAmount = tvAmount;
    this.tvDate = tvDate;
    this.tvOrders = tvOrders;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDashboardDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDashboardDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the row itself, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.item_dashboard_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDashboardDayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Searches run tvAmount, tvDate, tvOrders and stop at the first miss. If tvDate is missing, id
    // holds R.id.tvDate and tvOrders is not searched.
    missingId: {
      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvOrders;
      TextView tvOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvOrders == null) {
        break missingId;
      }

      // A root of another class throws ClassCastException at this cast.
      return new ItemDashboardDayBinding((MaterialCardView) rootView, tvAmount, tvDate, tvOrders);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
