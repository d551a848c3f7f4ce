/*
 * Holds direct references to the views of the fragment_logs layout. Inflating always goes through
 * bind, which checks each required child by ID and builds an instance only if all are present.
 * Otherwise it throws an exception carrying the resource name of the first missing view. The root
 * is a SwipeRefreshLayout that also fills the swipeRefresh field, so both fields refer to one
 * object.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenrotor.inventory.R;

/**
 * The constructor is private, so every instance comes from bind with all views already checked.
 */
public final class FragmentLogsBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnLogsNext;

  @NonNull
  public final MaterialButton btnLogsPrev;

  @NonNull
  public final RecyclerView recyclerLogs;

  /**
   * The same object as rootView, since bind fills it by casting the root.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvLogsCount;

  @NonNull
  public final TextView tvLogsPage;

  private FragmentLogsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnLogsNext, @NonNull MaterialButton btnLogsPrev,
      @NonNull RecyclerView recyclerLogs, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvLogsCount, @NonNull TextView tvLogsPage) {
    this.rootView = rootView;
    this.btnLogsNext = btnLogsNext;
    this.btnLogsPrev = btnLogsPrev;
    this.recyclerLogs = recyclerLogs;
    this.swipeRefresh = swipeRefresh;
    this.tvLogsCount = tvLogsCount;
    this.tvLogsPage = tvLogsPage;
  }

  /**
   * Returns the root typed as SwipeRefreshLayout, so callers can use it without a cast.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root only when asked. attachToParent true needs a non-null
    // parent, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each search, so a break leaves it holding the first missing ID. For
    // example, if recyclerLogs is absent, the two text views are never looked up.
    missingId: {
      id = R.id.btnLogsNext;
      MaterialButton btnLogsNext = ViewBindings.findChildViewById(rootView, id);
      if (btnLogsNext == null) {
        break missingId;
      }

      id = R.id.btnLogsPrev;
      MaterialButton btnLogsPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnLogsPrev == null) {
        break missingId;
      }

      id = R.id.recyclerLogs;
      RecyclerView recyclerLogs = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLogs == null) {
        break missingId;
      }

      // The root is taken by a cast because the child search does not look at the root itself. A
      // non-SwipeRefreshLayout root throws a ClassCastException here.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.tvLogsCount;
      TextView tvLogsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLogsCount == null) {
        break missingId;
      }

      id = R.id.tvLogsPage;
      TextView tvLogsPage = ViewBindings.findChildViewById(rootView, id);
      if (tvLogsPage == null) {
        break missingId;
      }

      return new FragmentLogsBinding((SwipeRefreshLayout) rootView, btnLogsNext, btnLogsPrev,
          recyclerLogs, swipeRefresh, tvLogsCount, tvLogsPage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // bind either returns a complete binding or throws; it never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
