/*
 * Holds direct references to the views of the fragment_items layout, whose root is a
 * CoordinatorLayout. Either inflate method creates the tree and passes it to bind, which looks up
 * each required child by ID. bind builds an instance only when all are present, so every public
 * field is non-null. Unlike the dashboard and logs bindings, the SwipeRefreshLayout here sits
 * below the root and is found by ID like the other views.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrotor.inventory.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and it checks every view
 * first.
 */
public final class FragmentItemsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnItemsNext;

  @NonNull
  public final MaterialButton btnItemsPrev;

  @NonNull
  public final MaterialButton btnScanFind;

  @NonNull
  public final MaterialButton btnScanStockIn;

  @NonNull
  public final FloatingActionButton fabAddItem;

  @NonNull
  public final RecyclerView recyclerItems;

  /**
   * Found as a child of the coordinator, so it is a separate view from rootView rather than the
   * root itself.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvItemsCount;

  @NonNull
  public final TextView tvItemsPage;

  private FragmentItemsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnItemsNext, @NonNull MaterialButton btnItemsPrev,
      @NonNull MaterialButton btnScanFind, @NonNull MaterialButton btnScanStockIn,
      @NonNull FloatingActionButton fabAddItem, @NonNull RecyclerView recyclerItems,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvItemsCount,
      @NonNull TextView tvItemsPage) {
    this.rootView = rootView;
    this.btnItemsNext = btnItemsNext;
    this.btnItemsPrev = btnItemsPrev;
    this.btnScanFind = btnScanFind;
    this.btnScanStockIn = btnScanStockIn;
    this.fabAddItem = fabAddItem;
    this.recyclerItems = recyclerItems;
    this.swipeRefresh = swipeRefresh;
    this.tvItemsCount = tvItemsCount;
    this.tvItemsPage = tvItemsPage;
  }

  /**
   * Returns the root typed as CoordinatorLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentItemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params; attaching happens
    // separately and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_items, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The given view must be the CoordinatorLayout root of this layout, because the final step casts
   * it.
   */
  @NonNull
  public static FragmentItemsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it holds the first missing ID in this order.
    // For example, with fabAddItem absent, recyclerItems and the later views are never looked up,
    // and the message names fabAddItem.
    missingId: {
      id = R.id.btnItemsNext;
      MaterialButton btnItemsNext = ViewBindings.findChildViewById(rootView, id);
      if (btnItemsNext == null) {
        break missingId;
      }

      id = R.id.btnItemsPrev;
      MaterialButton btnItemsPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnItemsPrev == null) {
        break missingId;
      }

      id = R.id.btnScanFind;
      MaterialButton btnScanFind = ViewBindings.findChildViewById(rootView, id);
      if (btnScanFind == null) {
        break missingId;
      }

      id = R.id.btnScanStockIn;
      MaterialButton btnScanStockIn = ViewBindings.findChildViewById(rootView, id);
      if (btnScanStockIn == null) {
        break missingId;
      }

      id = R.id.fabAddItem;
      FloatingActionButton fabAddItem = ViewBindings.findChildViewById(rootView, id);
      if (fabAddItem == null) {
        break missingId;
      }

      id = R.id.recyclerItems;
      RecyclerView recyclerItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerItems == null) {
        break missingId;
      }

      // Because the swipe layout is a child here, its absence is caught and reported like any
      // other view, instead of failing a cast.
      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvItemsCount;
      TextView tvItemsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsCount == null) {
        break missingId;
      }

      id = R.id.tvItemsPage;
      TextView tvItemsPage = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsPage == null) {
        break missingId;
      }

      // The cast runs only after all lookups pass; a root of any other type throws a
      // ClassCastException here instead of the missing-view exception.
      return new FragmentItemsBinding((CoordinatorLayout) rootView, btnItemsNext, btnItemsPrev,
          btnScanFind, btnScanStockIn, fabAddItem, recyclerItems, swipeRefresh, tvItemsCount,
          tvItemsPage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the failing id into its resource name, so the message identifies the
    // view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
