/*
 * Gives typed, ready-made references to the views of the fragment_pos layout so callers skip
 * repeated lookups. The inflate overloads build the view tree and hand its root to bind, which
 * finds each required child by id and either returns a filled instance or throws naming the first
 * id it could not find. The root is a SwipeRefreshLayout and serves both as getRoot and as the
 * swipeRefresh field. An instance holds no other state.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
 * All fields are final and set once by the private constructor, whose only caller is bind, so an
 * instance exists only after every required view was found.
 */
public final class FragmentPosBinding implements ViewBinding {
  private final SwipeRefreshLayout rootView;

  public final MaterialButton btnCheckout;

  public final MaterialButton btnClearCart;

  public final MaterialButton btnClearReceiptSearch;

  public final MaterialButton btnReceiptSearchDatePicker;

  public final MaterialButton btnScanAddToCart;

  public final MaterialButton btnSearchReceipt;

  public final EditText etReceiptSearchDate;

  public final EditText etReceiptSearchNumber;

  public final RecyclerView recyclerCart;

  public final RecyclerView recyclerProducts;

  public final RecyclerView recyclerReceiptResults;

  /**
   * Same object as rootView, because bind takes it from the root instead of searching the
   * children.
   */
  public final SwipeRefreshLayout swipeRefresh;

  public final TextView tvCartCount;

  public final TextView tvCartTotal;

  private FragmentPosBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnCheckout, @NonNull MaterialButton btnClearCart,
      @NonNull MaterialButton btnClearReceiptSearch,
      @NonNull MaterialButton btnReceiptSearchDatePicker,
      @NonNull MaterialButton btnScanAddToCart, @NonNull MaterialButton btnSearchReceipt,
      @NonNull EditText etReceiptSearchDate, @NonNull EditText etReceiptSearchNumber,
      @NonNull RecyclerView recyclerCart, @NonNull RecyclerView recyclerProducts,
      @NonNull RecyclerView recyclerReceiptResults, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvCartCount, @NonNull TextView tvCartTotal) {
    this.rootView = rootView;
    this.btnCheckout = btnCheckout;
    this.btnClearCart = btnClearCart;
    this.btnClearReceiptSearch = btnClearReceiptSearch;
    this.btnReceiptSearchDatePicker = btnReceiptSearchDatePicker;
    this.btnScanAddToCart = btnScanAddToCart;
    this.btnSearchReceipt = btnSearchReceipt;
    this.etReceiptSearchDate = etReceiptSearchDate;
    this.etReceiptSearchNumber = etReceiptSearchNumber;
    this.recyclerCart = recyclerCart;
    this.recyclerProducts = recyclerProducts;
    this.recyclerReceiptResults = recyclerReceiptResults;
    this.swipeRefresh = swipeRefresh;
    this.tvCartCount = tvCartCount;
    this.tvCartTotal = tvCartTotal;
  }

  /**
   * Returns the top view of the inflated layout, which is the same object as swipeRefresh.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPosBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the parent only supplies layout parameters and the call
    // returns the layout root itself. Passing true would return the parent instead, and bind would
    // then receive the wrong view.
    View root = inflater.inflate(R.layout.fragment_pos, parent, false);
    if (attachToParent) {
      // A caller that passes attachToParent as true must also pass a parent, since it is used
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPosBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes its id to id before searching, so after a break out of this block id holds
    // the id that failed. Steps run in the written order and stop at the first miss. If
    // btnCheckout is found but btnClearCart is not, id equals R.id.btnClearCart, the later views
    // are never searched, and the message names btnClearCart.
    missingId: {
      id = R.id.btnCheckout;
      // Yields null when no view below rootView has this id. The result type comes from the
      // assignment, so a view with this id but of another class throws ClassCastException instead.
      MaterialButton btnCheckout = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckout == null) {
        break missingId;
      }

      id = R.id.btnClearCart;
      MaterialButton btnClearCart = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCart == null) {
        break missingId;
      }

      id = R.id.btnClearReceiptSearch;
      MaterialButton btnClearReceiptSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearReceiptSearch == null) {
        break missingId;
      }

      id = R.id.btnReceiptSearchDatePicker;
      MaterialButton btnReceiptSearchDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (btnReceiptSearchDatePicker == null) {
        break missingId;
      }

      id = R.id.btnScanAddToCart;
      MaterialButton btnScanAddToCart = ViewBindings.findChildViewById(rootView, id);
      if (btnScanAddToCart == null) {
        break missingId;
      }

      id = R.id.btnSearchReceipt;
      MaterialButton btnSearchReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchReceipt == null) {
        break missingId;
      }

      id = R.id.etReceiptSearchDate;
      EditText etReceiptSearchDate = ViewBindings.findChildViewById(rootView, id);
      if (etReceiptSearchDate == null) {
        break missingId;
      }

      id = R.id.etReceiptSearchNumber;
      EditText etReceiptSearchNumber = ViewBindings.findChildViewById(rootView, id);
      if (etReceiptSearchNumber == null) {
        break missingId;
      }

      id = R.id.recyclerCart;
      RecyclerView recyclerCart = ViewBindings.findChildViewById(rootView, id);
      if (recyclerCart == null) {
        break missingId;
      }

      id = R.id.recyclerProducts;
      RecyclerView recyclerProducts = ViewBindings.findChildViewById(rootView, id);
      if (recyclerProducts == null) {
        break missingId;
      }

      id = R.id.recyclerReceiptResults;
      RecyclerView recyclerReceiptResults = ViewBindings.findChildViewById(rootView, id);
      if (recyclerReceiptResults == null) {
        break missingId;
      }

      // There is no search and no null check here: the root is cast directly. A root of another
      // class throws ClassCastException at this point, before tvCartCount and tvCartTotal are
      // looked up.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.tvCartCount;
      TextView tvCartCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCartCount == null) {
        break missingId;
      }

      id = R.id.tvCartTotal;
      TextView tvCartTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvCartTotal == null) {
        break missingId;
      }

      // Reached only when all thirteen searches succeeded. The root is passed twice, once as
      // rootView and once as swipeRefresh.
      return new FragmentPosBinding((SwipeRefreshLayout) rootView, btnCheckout, btnClearCart,
          btnClearReceiptSearch, btnReceiptSearchDatePicker, btnScanAddToCart, btnSearchReceipt,
          etReceiptSearchDate, etReceiptSearchNumber, recyclerCart, recyclerProducts,
          recyclerReceiptResults, swipeRefresh, tvCartCount, tvCartTotal);
    }
    // For example, a missing btnCheckout gives a name such as
    // "com.fenrotor.inventory:id/btnCheckout".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
