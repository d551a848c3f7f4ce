/*
 * Gives typed references to the four text views of one item_log row under a MaterialCardView root.
 * The inflate overloads build the row and pass its root to bind. bind finds each view by id and
 * either returns an instance or throws naming the first id it could not find.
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
 * Instances come only from bind, so all four fields are non-null.
 */
public final class ItemLogBinding implements ViewBinding {
  private final MaterialCardView rootView;

  public final TextView tvAction;

  public final TextView tvDetails;

  public final TextView tvLoggedAt;

  public final TextView tvUser;

  private ItemLogBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvAction,
      @NonNull TextView tvDetails, @NonNull TextView tvLoggedAt, @NonNull TextView tvUser) {
    this.rootView = rootView;
    this.tvAction = tvAction;
    this.tvDetails = tvDetails;
    this.tvLoggedAt = tvLoggedAt;
    this.tvUser = tvUser;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false, so the card, not the parent, is returned and bound.
    View root = inflater.inflate(R.layout.item_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Searches run tvAction, tvDetails, tvLoggedAt, tvUser and stop at the first miss. If
    // tvLoggedAt is absent, id equals R.id.tvLoggedAt and tvUser is never searched.
    missingId: {
      id = R.id.tvAction;
      TextView tvAction = ViewBindings.findChildViewById(rootView, id);
      if (tvAction == null) {
        break missingId;
      }

      id = R.id.tvDetails;
      TextView tvDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDetails == null) {
        break missingId;
      }

      id = R.id.tvLoggedAt;
      TextView tvLoggedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvLoggedAt == null) {
        break missingId;
      }

      id = R.id.tvUser;
      TextView tvUser = ViewBindings.findChildViewById(rootView, id);
      if (tvUser == null) {
        break missingId;
      }

      // A layout root of another class throws ClassCastException at this cast.
      return new ItemLogBinding((MaterialCardView) rootView, tvAction, tvDetails, tvLoggedAt,
          tvUser);
    }
    // getResourceName turns the int id back into a readable name for the message, such as
    // "com.fenrotor.inventory:id/tvUser".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see the failure as a NullPointerException, not as a resource exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
