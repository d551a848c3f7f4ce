/*
 * Wraps the receipt-result card layout so callers reach its nine child views through typed fields
 * instead of repeated id lookups. inflate builds the view tree from the layout and passes the root
 * to bind. bind finds each child by id and hands them, with the root card, to the private
 * constructor. If any child is missing, bind throws before any object is built, so every instance
 * holds all nine views.
 */
package com.fenrotor.inventory.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.fenrotor.inventory.R;

/**
 * Instances do not change after construction: every view reference is final and is set once by
 * bind through the constructor.
 */
public final class ItemReceiptResultBinding implements ViewBinding {
  /**
   * The root stays private and is exposed only through getRoot, which returns it as a
   * MaterialCardView so callers get card-specific methods without casting.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAdminReceiptMenu;

  @NonNull
  public final MaterialButton btnReprintReceipt;

  @NonNull
  public final MaterialButton btnRequestVoid;

  @NonNull
  public final MaterialButton btnViewReceipt;

  @NonNull
  public final LinearLayout layoutAdminReceiptActions;

  @NonNull
  public final LinearLayout layoutRequestVoidActions;

  @NonNull
  public final TextView tvReceiptInfo;

  @NonNull
  public final TextView tvReceiptNo;

  @NonNull
  public final TextView tvReceiptStatus;

  private ItemReceiptResultBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnAdminReceiptMenu, @NonNull MaterialButton btnReprintReceipt,
      @NonNull MaterialButton btnRequestVoid, @NonNull MaterialButton btnViewReceipt,
      @NonNull LinearLayout layoutAdminReceiptActions,
      @NonNull LinearLayout layoutRequestVoidActions, @NonNull TextView tvReceiptInfo,
      @NonNull TextView tvReceiptNo, @NonNull TextView tvReceiptStatus) {
    this.rootView = rootView;
    this.btnAdminReceiptMenu = btnAdminReceiptMenu;
    this.btnReprintReceipt = btnReprintReceipt;
    this.btnRequestVoid = btnRequestVoid;
    this.btnViewReceipt = btnViewReceipt;
    this.layoutAdminReceiptActions = layoutAdminReceiptActions;
    this.layoutRequestVoidActions = layoutRequestVoidActions;
    this.tvReceiptInfo = tvReceiptInfo;
    this.tvReceiptNo = tvReceiptNo;
    this.tvReceiptStatus = tvReceiptStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReceiptResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means no parent layout params are applied to the root, and the view is
    // returned detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReceiptResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the root is added afterwards only when asked. A caller
    // passing attachToParent true with a null parent gets a NullPointerException from addView.
    View root = inflater.inflate(R.layout.item_receipt_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReceiptResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before the lookup, so breaking out leaves id naming the first
    // missing view. For example, if tvReceiptNo is absent, id equals R.id.tvReceiptNo at the
    // break, and tvReceiptStatus is never searched.
    missingId: {
      id = R.id.btnAdminReceiptMenu;
      MaterialButton btnAdminReceiptMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminReceiptMenu == null) {
        break missingId;
      }

      id = R.id.btnReprintReceipt;
      MaterialButton btnReprintReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnReprintReceipt == null) {
        break missingId;
      }

      id = R.id.btnRequestVoid;
      MaterialButton btnRequestVoid = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestVoid == null) {
        break missingId;
      }

      id = R.id.btnViewReceipt;
      MaterialButton btnViewReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnViewReceipt == null) {
        break missingId;
      }

      id = R.id.layoutAdminReceiptActions;
      LinearLayout layoutAdminReceiptActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdminReceiptActions == null) {
        break missingId;
      }

      id = R.id.layoutRequestVoidActions;
      LinearLayout layoutRequestVoidActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutRequestVoidActions == null) {
        break missingId;
      }

      id = R.id.tvReceiptInfo;
      TextView tvReceiptInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptInfo == null) {
        break missingId;
      }

      id = R.id.tvReceiptNo;
      TextView tvReceiptNo = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptNo == null) {
        break missingId;
      }

      id = R.id.tvReceiptStatus;
      TextView tvReceiptStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a MaterialCardView; any other root type
      // fails here with a ClassCastException.
      return new ItemReceiptResultBinding((MaterialCardView) rootView, btnAdminReceiptMenu,
          btnReprintReceipt, btnRequestVoid, btnViewReceipt, layoutAdminReceiptActions,
          layoutRequestVoidActions, tvReceiptInfo, tvReceiptNo, tvReceiptStatus);
    }
    // Turns the numeric id into its resource name, so the exception message names the missing view
    // rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
