/*
 * Gives typed references to the views of the fragment_users layout, whose root is a
 * CoordinatorLayout. The inflate overloads build the tree and pass its root to bind. bind finds
 * the three required children by id and either returns an instance or throws naming the first
 * missing id.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrotor.inventory.R;

/**
 * Fields are final and set only through bind, so none of them is ever null.
 */
public final class FragmentUsersBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  public final FloatingActionButton fabAddUser;

  public final RecyclerView recyclerUsers;

  public final SwipeRefreshLayout swipeRefresh;

  private FragmentUsersBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fabAddUser, @NonNull RecyclerView recyclerUsers,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.fabAddUser = fabAddUser;
    this.recyclerUsers = recyclerUsers;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching is done by the separate addView
    // step, so the layout root is what bind receives.
    View root = inflater.inflate(R.layout.fragment_users, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUsersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the written order and stop at the first miss. id keeps the id that failed, so
    // the message reports that one.
    missingId: {
      id = R.id.fabAddUser;
      FloatingActionButton fabAddUser = ViewBindings.findChildViewById(rootView, id);
      if (fabAddUser == null) {
        break missingId;
      }

      id = R.id.recyclerUsers;
      RecyclerView recyclerUsers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerUsers == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      // Unlike in FragmentPosBinding, swipeRefresh is searched for as a child here, so a missing
      // one is reported by name rather than taken from the root.
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout root is not a CoordinatorLayout.
      return new FragmentUsersBinding((CoordinatorLayout) rootView, fabAddUser, recyclerUsers,
          swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
