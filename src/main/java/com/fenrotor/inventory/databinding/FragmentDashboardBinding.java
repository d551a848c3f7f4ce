/*
 * Holds direct references to the views of the fragment_dashboard layout, so callers can use fields
 * instead of repeated lookups. Either inflate method builds the view tree and hands it to bind.
 * bind finds each required child by ID and checks that it is present before it calls the private
 * constructor, so every public field is non-null once an instance exists. The root is a
 * SwipeRefreshLayout that also fills the swipeRefresh field. If the layout lacks any bound ID,
 * bind throws rather than returning a partial binding.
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
import com.google.android.material.card.MaterialCardView;
import com.fenrotor.inventory.R;

/**
 * Instances can only come from bind, because the constructor is private; inflate always ends by
 * calling bind.
 */
public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * The top-level view of the layout, returned by getRoot; the same object is also stored in
   * swipeRefresh.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnClearReportFilters;

  @NonNull
  public final MaterialButton btnExportDocx;

  @NonNull
  public final MaterialButton btnExportPdf;

  @NonNull
  public final MaterialButton btnExportXls;

  @NonNull
  public final MaterialButton btnPrintReport;

  @NonNull
  public final MaterialButton btnReportNext;

  @NonNull
  public final MaterialButton btnReportPrev;

  @NonNull
  public final MaterialButton btnReviewVoidRequests;

  @NonNull
  public final MaterialButton btnSearchReport;

  @NonNull
  public final MaterialCardView cardVoidRequestsAdmin;

  @NonNull
  public final EditText etEndDate;

  @NonNull
  public final EditText etItemName;

  @NonNull
  public final EditText etStartDate;

  @NonNull
  public final RecyclerView recyclerDailySales;

  /**
   * Set from the root by a cast in bind rather than by a lookup, so it is the same
   * SwipeRefreshLayout as rootView.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvItemCount;

  @NonNull
  public final TextView tvLastUpdated;

  @NonNull
  public final TextView tvLowStock;

  @NonNull
  public final TextView tvMonthSales;

  @NonNull
  public final TextView tvPendingVoidRequests;

  @NonNull
  public final TextView tvReportPage;

  @NonNull
  public final TextView tvReportResultCount;

  @NonNull
  public final TextView tvReportSummary;

  @NonNull
  public final TextView tvStockValue;

  @NonNull
  public final TextView tvTodayOrders;

  @NonNull
  public final TextView tvTodaySales;

  /**
   * Only stores the views it is given; bind has already checked each one, so none of these
   * arguments is null.
   */
  private FragmentDashboardBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnClearReportFilters, @NonNull MaterialButton btnExportDocx,
      @NonNull MaterialButton btnExportPdf, @NonNull MaterialButton btnExportXls,
      @NonNull MaterialButton btnPrintReport, @NonNull MaterialButton btnReportNext,
      @NonNull MaterialButton btnReportPrev, @NonNull MaterialButton btnReviewVoidRequests,
      @NonNull MaterialButton btnSearchReport,
      @NonNull MaterialCardView cardVoidRequestsAdmin, @NonNull EditText etEndDate,
      @NonNull EditText etItemName, @NonNull EditText etStartDate,
      @NonNull RecyclerView recyclerDailySales, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvItemCount, @NonNull TextView tvLastUpdated, @NonNull TextView tvLowStock,
      @NonNull TextView tvMonthSales, @NonNull TextView tvPendingVoidRequests,
      @NonNull TextView tvReportPage, @NonNull TextView tvReportResultCount,
      @NonNull TextView tvReportSummary, @NonNull TextView tvStockValue,
      @NonNull TextView tvTodayOrders, @NonNull TextView tvTodaySales) {
    this.rootView = rootView;
    this.btnClearReportFilters = btnClearReportFilters;
    this.btnExportDocx = btnExportDocx;
    this.btnExportPdf = btnExportPdf;
    this.btnExportXls = btnExportXls;
    this.btnPrintReport = btnPrintReport;
    this.btnReportNext = btnReportNext;
    this.btnReportPrev = btnReportPrev;
    this.btnReviewVoidRequests = btnReviewVoidRequests;
    this.btnSearchReport = btnSearchReport;
    this.cardVoidRequestsAdmin = cardVoidRequestsAdmin;
    this.etEndDate = etEndDate;
    this.etItemName = etItemName;
    this.etStartDate = etStartDate;
    this.recyclerDailySales = recyclerDailySales;
    this.swipeRefresh = swipeRefresh;
    this.tvItemCount = tvItemCount;
    this.tvLastUpdated = tvLastUpdated;
    this.tvLowStock = tvLowStock;
    this.tvMonthSales = tvMonthSales;
    this.tvPendingVoidRequests = tvPendingVoidRequests;
    this.tvReportPage = tvReportPage;
    this.tvReportResultCount = tvReportResultCount;
    this.tvReportSummary = tvReportSummary;
    this.tvStockValue = tvStockValue;
    this.tvTodayOrders = tvTodayOrders;
    this.tvTodaySales = tvTodaySales;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to SwipeRefreshLayout, so callers can
   * return it from a fragment or call swipe methods without a cast.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attaching, so the root's layout_
   * attributes have no parent to build layout params from.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent always false and adds the root afterwards if asked; passing the
    // parent still lets the inflater build layout params from the root's layout_ attributes. With
    // attachToParent true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a view inflated elsewhere, provided it is the root of this layout; it must be a
   * SwipeRefreshLayout or the casts below fail.
   */
  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before searching, so when a check breaks out of this block, id names the
    // view that was missing. The checks run in this order and stop at the first gap, so only one
    // missing view is reported. For example, if tvLowStock is absent, id holds R.id.tvLowStock at
    // the break, the later views are never looked up, and the exception names tvLowStock.
    missingId: {
      id = R.id.btnClearReportFilters;
      // findChildViewById searches only below rootView, never the root itself, and returns null
      // rather than throwing when nothing matches.
      MaterialButton btnClearReportFilters = ViewBindings.findChildViewById(rootView, id);
      if (btnClearReportFilters == null) {
        break missingId;
      }

      id = R.id.btnExportDocx;
      MaterialButton btnExportDocx = ViewBindings.findChildViewById(rootView, id);
      if (btnExportDocx == null) {
        break missingId;
      }

      id = R.id.btnExportPdf;
      MaterialButton btnExportPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnExportPdf == null) {
        break missingId;
      }

      id = R.id.btnExportXls;
      MaterialButton btnExportXls = ViewBindings.findChildViewById(rootView, id);
      if (btnExportXls == null) {
        break missingId;
      }

      id = R.id.btnPrintReport;
      MaterialButton btnPrintReport = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintReport == null) {
        break missingId;
      }

      id = R.id.btnReportNext;
      MaterialButton btnReportNext = ViewBindings.findChildViewById(rootView, id);
      if (btnReportNext == null) {
        break missingId;
      }

      id = R.id.btnReportPrev;
      MaterialButton btnReportPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnReportPrev == null) {
        break missingId;
      }

      id = R.id.btnReviewVoidRequests;
      MaterialButton btnReviewVoidRequests = ViewBindings.findChildViewById(rootView, id);
      if (btnReviewVoidRequests == null) {
        break missingId;
      }

      id = R.id.btnSearchReport;
      MaterialButton btnSearchReport = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchReport == null) {
        break missingId;
      }

      id = R.id.cardVoidRequestsAdmin;
      MaterialCardView cardVoidRequestsAdmin = ViewBindings.findChildViewById(rootView, id);
      if (cardVoidRequestsAdmin == null) {
        break missingId;
      }

      id = R.id.etEndDate;
      EditText etEndDate = ViewBindings.findChildViewById(rootView, id);
      if (etEndDate == null) {
        break missingId;
      }

      id = R.id.etItemName;
      EditText etItemName = ViewBindings.findChildViewById(rootView, id);
      if (etItemName == null) {
        break missingId;
      }

      id = R.id.etStartDate;
      EditText etStartDate = ViewBindings.findChildViewById(rootView, id);
      if (etStartDate == null) {
        break missingId;
      }

      id = R.id.recyclerDailySales;
      RecyclerView recyclerDailySales = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDailySales == null) {
        break missingId;
      }

      // There is no lookup here because the swipe layout is the root, which a child search would
      // not find. id keeps its previous value, and a root of any other type fails this cast with a
      // ClassCastException.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.tvItemCount;
      TextView tvItemCount = ViewBindings.findChildViewById(rootView, id);
      if (tvItemCount == null) {
        break missingId;
      }

      id = R.id.tvLastUpdated;
      TextView tvLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (tvLastUpdated == null) {
        break missingId;
      }

      id = R.id.tvLowStock;
      TextView tvLowStock = ViewBindings.findChildViewById(rootView, id);
      if (tvLowStock == null) {
        break missingId;
      }

      id = R.id.tvMonthSales;
      TextView tvMonthSales = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthSales == null) {
        break missingId;
      }

      id = R.id.tvPendingVoidRequests;
      TextView tvPendingVoidRequests = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingVoidRequests == null) {
        break missingId;
      }

      id = R.id.tvReportPage;
      TextView tvReportPage = ViewBindings.findChildViewById(rootView, id);
      if (tvReportPage == null) {
        break missingId;
      }

      id = R.id.tvReportResultCount;
      TextView tvReportResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvReportResultCount == null) {
        break missingId;
      }

      id = R.id.tvReportSummary;
      TextView tvReportSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvReportSummary == null) {
        break missingId;
      }

      id = R.id.tvStockValue;
      TextView tvStockValue = ViewBindings.findChildViewById(rootView, id);
      if (tvStockValue == null) {
        break missingId;
      }

      id = R.id.tvTodayOrders;
      TextView tvTodayOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayOrders == null) {
        break missingId;
      }

      id = R.id.tvTodaySales;
      TextView tvTodaySales = ViewBindings.findChildViewById(rootView, id);
      if (tvTodaySales == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast again for the rootView
      // parameter, so rootView and swipeRefresh hold the same object.
      return new FragmentDashboardBinding((SwipeRefreshLayout) rootView, btnClearReportFilters,
          btnExportDocx, btnExportPdf, btnExportXls, btnPrintReport, btnReportNext, btnReportPrev,
          btnReviewVoidRequests, btnSearchReport, cardVoidRequestsAdmin, etEndDate, etItemName,
          etStartDate, recyclerDailySales, swipeRefresh, tvItemCount, tvLastUpdated, tvLowStock,
          tvMonthSales, tvPendingVoidRequests, tvReportPage, tvReportResultCount, tvReportSummary,
          tvStockValue, tvTodayOrders, tvTodaySales);
    }
    // This turns the numeric ID into its resource name, such as
    // "com.fenrotor.inventory:id/tvTodaySales", so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null or a binding with an absent view; the only outcomes are a complete
    // instance or this unchecked exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
