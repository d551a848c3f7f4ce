package com.fenrotor.inventory;

/** @noinspection all */
public final class R {
  private R() {}

  public static final class color {
    public static int brand_bg = 0x7f050021;
    public static int brand_primary = 0x7f050022;
    public static int brand_primary_dark = 0x7f050023;
    public static int brand_secondary = 0x7f050024;
    public static int brand_soft = 0x7f050025;
    public static int card_stroke = 0x7f050030;
    public static int ic_launcher_background = 0x7f050070;
    public static int text_muted = 0x7f050315;
    public static int white = 0x7f050318;

    private color() {}
  }

  public static final class drawable {
    public static int bg_chip_soft = 0x7f07007a;
    public static int bg_login_header = 0x7f07007b;
    public static int bg_status_chip = 0x7f07007c;
    public static int ic_add = 0x7f07009f;
    public static int ic_app_foreground = 0x7f0700a0;
    public static int ic_dashboard = 0x7f0700aa;
    public static int ic_inventory = 0x7f0700ab;
    public static int ic_launcher_foreground = 0x7f0700ad;
    public static int ic_logout = 0x7f0700ae;
    public static int ic_logs = 0x7f0700af;
    public static int ic_pos = 0x7f0700b7;
    public static int ic_print = 0x7f0700b8;
    public static int ic_refresh = 0x7f0700b9;
    public static int ic_scan = 0x7f0700ba;
    public static int ic_users = 0x7f0700bc;

    private drawable() {}
  }

  public static final class id {
    public static int action_about = 0x7f080034;
    public static int action_currency_settings = 0x7f08003e;
    public static int action_delete = 0x7f08003f;
    public static int action_edit = 0x7f080041;
    public static int action_logout = 0x7f080043;
    public static int bottomNav = 0x7f080068;
    public static int btnAdd = 0x7f08006d;
    public static int btnAdminReceiptMenu = 0x7f08006e;
    public static int btnCheckout = 0x7f08006f;
    public static int btnClearCart = 0x7f080070;
    public static int btnClearReceiptSearch = 0x7f080071;
    public static int btnClearReportFilters = 0x7f080072;
    public static int btnExportDocx = 0x7f080073;
    public static int btnExportPdf = 0x7f080074;
    public static int btnExportXls = 0x7f080075;
    public static int btnItemsNext = 0x7f080076;
    public static int btnItemsPrev = 0x7f080077;
    public static int btnLogin = 0x7f080078;
    public static int btnLogsNext = 0x7f080079;
    public static int btnLogsPrev = 0x7f08007a;
    public static int btnMinus = 0x7f08007b;
    public static int btnMore = 0x7f08007c;
    public static int btnPlus = 0x7f08007d;
    public static int btnPrintReport = 0x7f08007e;
    public static int btnReceiptSearchDatePicker = 0x7f08007f;
    public static int btnRemove = 0x7f080080;
    public static int btnReportNext = 0x7f080081;
    public static int btnReportPrev = 0x7f080082;
    public static int btnReprintReceipt = 0x7f080083;
    public static int btnRequestVoid = 0x7f080084;
    public static int btnReviewVoidRequests = 0x7f080085;
    public static int btnScanAddToCart = 0x7f080086;
    public static int btnScanBarcode = 0x7f080087;
    public static int btnScanFind = 0x7f080088;
    public static int btnScanStockIn = 0x7f080089;
    public static int btnSearchReceipt = 0x7f08008a;
    public static int btnSearchReport = 0x7f08008b;
    public static int btnViewReceipt = 0x7f08008c;
    public static int cardVoidRequestsAdmin = 0x7f080091;
    public static int etBarcode = 0x7f0800e1;
    public static int etCurrencyCode = 0x7f0800e2;
    public static int etCurrencyName = 0x7f0800e3;
    public static int etCurrencySymbol = 0x7f0800e4;
    public static int etDescription = 0x7f0800e5;
    public static int etEndDate = 0x7f0800e6;
    public static int etFullName = 0x7f0800e7;
    public static int etItemName = 0x7f0800e8;
    public static int etNotes = 0x7f0800e9;
    public static int etPassword = 0x7f0800ea;
    public static int etPayment = 0x7f0800eb;
    public static int etPrice = 0x7f0800ec;
    public static int etQuality = 0x7f0800ed;
    public static int etQuantity = 0x7f0800ee;
    public static int etReceiptSearchDate = 0x7f0800ef;
    public static int etReceiptSearchNumber = 0x7f0800f0;
    public static int etSku = 0x7f0800f1;
    public static int etStartDate = 0x7f0800f2;
    public static int etUsername = 0x7f0800f3;
    public static int fabAddItem = 0x7f0800f7;
    public static int fabAddUser = 0x7f0800f8;
    public static int fragmentContainer = 0x7f080107;
    public static int headerLayout = 0x7f080113;
    public static int layoutAdminReceiptActions = 0x7f080130;
    public static int layoutPricedFields = 0x7f080131;
    public static int layoutQuality = 0x7f080132;
    public static int layoutRequestVoidActions = 0x7f080133;
    public static int nav_dashboard = 0x7f080179;
    public static int nav_items = 0x7f08017a;
    public static int nav_logs = 0x7f08017b;
    public static int nav_pos = 0x7f08017c;
    public static int nav_users = 0x7f08017d;
    public static int radioAdmin = 0x7f0801b7;
    public static int radioCashier = 0x7f0801b8;
    public static int radioGroupRole = 0x7f0801b9;
    public static int radioItemType = 0x7f0801ba;
    public static int radioOtherItem = 0x7f0801bb;
    public static int radioSaleItem = 0x7f0801bc;
    public static int radioViewer = 0x7f0801bd;
    public static int recyclerCart = 0x7f0801c0;
    public static int recyclerDailySales = 0x7f0801c1;
    public static int recyclerItems = 0x7f0801c2;
    public static int recyclerLogs = 0x7f0801c3;
    public static int recyclerProducts = 0x7f0801c4;
    public static int recyclerReceiptResults = 0x7f0801c5;
    public static int recyclerUsers = 0x7f0801c6;
    public static int swipeRefresh = 0x7f08020c;
    public static int toolbar = 0x7f080230;
    public static int tvAction = 0x7f08023f;
    public static int tvAmount = 0x7f080240;
    public static int tvAppName = 0x7f080241;
    public static int tvCartCount = 0x7f080242;
    public static int tvCartTotal = 0x7f080243;
    public static int tvCheckoutTotal = 0x7f080244;
    public static int tvCode = 0x7f080245;
    public static int tvCreatedAt = 0x7f080246;
    public static int tvDate = 0x7f080247;
    public static int tvDescription = 0x7f080248;
    public static int tvDetails = 0x7f080249;
    public static int tvDeveloper = 0x7f08024a;
    public static int tvFullName = 0x7f08024b;
    public static int tvItem = 0x7f08024c;
    public static int tvItemCount = 0x7f08024d;
    public static int tvItemsCount = 0x7f08024e;
    public static int tvItemsPage = 0x7f08024f;
    public static int tvLastUpdated = 0x7f080250;
    public static int tvLineTotal = 0x7f080251;
    public static int tvLoggedAt = 0x7f080252;
    public static int tvLogsCount = 0x7f080253;
    public static int tvLogsPage = 0x7f080254;
    public static int tvLowStock = 0x7f080255;
    public static int tvMeta = 0x7f080256;
    public static int tvMonthSales = 0x7f080257;
    public static int tvName = 0x7f080258;
    public static int tvOrders = 0x7f080259;
    public static int tvPendingVoidRequests = 0x7f08025a;
    public static int tvPriceQty = 0x7f08025b;
    public static int tvQuantity = 0x7f08025c;
    public static int tvReceipt = 0x7f08025d;
    public static int tvReceiptInfo = 0x7f08025e;
    public static int tvReceiptNo = 0x7f08025f;
    public static int tvReceiptStatus = 0x7f080260;
    public static int tvReportPage = 0x7f080261;
    public static int tvReportResultCount = 0x7f080262;
    public static int tvReportSummary = 0x7f080263;
    public static int tvStockValue = 0x7f080264;
    public static int tvTodayOrders = 0x7f080265;
    public static int tvTodaySales = 0x7f080266;
    public static int tvUser = 0x7f080267;
    public static int tvUsernameRole = 0x7f080268;
    public static int tvVersion = 0x7f080269;

    private id() {}
  }

  public static final class layout {
    public static int activity_login = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int dialog_about = 0x7f0b002e;
    public static int dialog_checkout = 0x7f0b002f;
    public static int dialog_currency_settings = 0x7f0b0030;
    public static int dialog_item_form = 0x7f0b0031;
    public static int dialog_user_form = 0x7f0b0032;
    public static int fragment_dashboard = 0x7f0b0033;
    public static int fragment_items = 0x7f0b0034;
    public static int fragment_logs = 0x7f0b0035;
    public static int fragment_pos = 0x7f0b0036;
    public static int fragment_users = 0x7f0b0037;
    public static int item_cart = 0x7f0b003a;
    public static int item_dashboard_day = 0x7f0b003b;
    public static int item_inventory = 0x7f0b003c;
    public static int item_log = 0x7f0b003d;
    public static int item_pos_product = 0x7f0b003e;
    public static int item_receipt_result = 0x7f0b003f;
    public static int item_report_row = 0x7f0b0040;
    public static int item_user = 0x7f0b0041;

    private layout() {}
  }

  public static final class menu {
    public static int menu_bottom_nav = 0x7f0d0000;
    public static int menu_main = 0x7f0d0001;
    public static int menu_row_actions = 0x7f0d0002;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_FenroTorInventory = 0x7f110274;
    public static int Widget_FenroTor_Card = 0x7f110467;
    public static int Widget_FenroTor_Toolbar = 0x7f110468;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;
    public static int network_security_config = 0x7f130001;

    private xml() {}
  }
}
