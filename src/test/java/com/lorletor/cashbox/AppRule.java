package com.lorletor.cashbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.device.IccManager;
import android.device.PrinterManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.android.material.navigation.NavigationView;
import com.lorletor.cashbox.data.api.ApiService;
import com.lorletor.cashbox.data.api.OfflineApiService;
import com.lorletor.cashbox.data.api.SyncApiService;
import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.ui.clients.client_list.ClientsActivity;
import com.lorletor.cashbox.ui.initial_setup.InitialSetupActivity;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.payment.model.CreateOrder;
import com.lorletor.cashbox.ui.payment.model.PayOrder;
import com.lorletor.cashbox.ui.payment.PaymentActivity;
import com.lorletor.cashbox.ui.sam_card_ui.SamCardUIActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;

import org.joda.time.DateTimeZone;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.Backend;
import taxserver.TaxServer;

import static org.junit.Assert.assertEquals;

/**
 * Test support: a rule that starts the backend stand-in once for the JVM (on the port of the
 * app's "cashbox.api.url" setting) and seeds it anew before each test, gives each test a freshly
 * installed app (no stored session, no local data, no singletons left from an earlier test) and
 * stops its sockets and timers afterwards; and helpers that drive the app as a user does.
 */
public class AppRule extends ExternalResource {

    public Backend server;
    public JowiShopApp app;
    /** The splash screen last opened from the launcher. */
    public SplashScreenActivity splash;
    private final Map<Activity, ActivityController<?>> mControllers = new HashMap<>();
    private String mManufacturer;
    private TimeZone mTimeZone;

    @Override
    protected void before() throws IOException {
        mManufacturer = Build.MANUFACTURER;
        mTimeZone = TimeZone.getDefault();
        server = Backend.startAt(System.getProperty("cashbox.api.url"));
        server.reset();
        app = (JowiShopApp) RuntimeEnvironment.getApplication();
        // A new process: the app's singletons hold the context of the test that made them.
        for (Class<?> service : new Class<?>[]{ApiService.class, SyncApiService.class, OfflineApiService.class}) {
            ReflectionHelpers.setStaticField(service, "instance", null);
        }
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "myWritableDb", null);
        ReflectionHelpers.setStaticField(InternetAvailabilityChecker.class, "sInstance", null);
        ReflectionHelpers.setField(app, "mDataManager", null);
        app.deleteDatabase("shop");
        for (String prefs : new String[]{"auth_settings", "offline_settings"}) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        InternetAvailabilityChecker.init(app);
        InternetAvailabilityChecker.getInstance().addInternetConnectivityListener(app);
        PrinterManager.getOutputFile().delete();
        PrinterManager.setStatus(0);
        // the device is online, on a network the system has validated
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // WorkManager's initializer, a provider in the manifest, which the system creates at start
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
    }

    @Override
    protected void after() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", mManufacturer);
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(mTimeZone));
        app.getDataSyncManager().release();
        app.getMarketingManager().release();
        app.getOfflineSyncManager().release();
        idle();
        // a test after this one, with or without the rule, starts without this test's database
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHandler.class, "myWritableDb", null);
    }

    /**
     * Makes this device a Urovo terminal (Build.MANUFACTURER "CKT") with a new SAM card, its clock
     * at UTC+5 as the fiscal checks want it, the replacement tax server running anew and the
     * printer's output file empty; returns the tax server.
     */
    public TaxServer terminal() throws IOException, InterruptedException {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "CKT");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(5));
        IccManager.insertNewCard();
        TaxServer.stop();
        PrinterManager.getOutputFile().delete();
        return TaxServer.start();
    }

    /** The SAM card's current Z report, as the app reads it. */
    public ZReportInfo currentReport() {
        return new SamCardController(app.getDataManager(), null).getCurrentReportInfo();
    }

    /** Runs what is due on the main thread, letting a little time pass (frames, animations). */
    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main thread until the condition holds, for at most 20 seconds. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting: " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the app from its launcher. */
    public SplashScreenActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        splash = build(SplashScreenActivity.class, intent);
        return splash;
    }

    /** Waits for the activity the app starts next and builds it (Robolectric doesn't). */
    public <T extends Activity> T next(Class<T> expected) {
        waitUntil(expected.getSimpleName() + " started",
                () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return build(expected, intent);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Closes the activity the way the system does when it goes away. */
    public void destroy(Activity activity) {
        mControllers.remove(activity).pause().stop().destroy();
        idle();
    }

    /** Waits for the child to finish and hands its result to the activity that started it. */
    public void returnResult(Activity child, Activity parent) {
        waitUntil(child.getClass().getSimpleName() + " finished", child::isFinishing);
        Shadows.shadowOf(parent).receiveResult(child.getIntent(),
                Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        idle();
    }

    public void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The view that shows the text, waited for. */
    public View shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private View shown(View root, String text) {
        View[] found = new View[1];
        waitUntil("\"" + text + "\" shown", () -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    /** Clicks the view that shows the text (or its clickable parent), once it is shown. */
    public void click(Activity activity, String text) {
        press(shown(activity, text));
    }

    private void press(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View match = find(((ViewGroup) view).getChildAt(i), text);
                if (match != null) return match;
            }
        }
        return null;
    }

    /** The alert (not a progress) dialog showing now, waited for. */
    public AlertDialog dialog() {
        waitUntil("a dialog", () -> shownAlert() != null);
        return shownAlert();
    }

    private static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    public String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString().trim();
    }

    public void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.phoneInput, phone);
        type(login, R.id.passwordInput, password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** Picks the rows with these names on the setup screen, step by step. */
    public void choose(InitialSetupActivity setup, String company, String shop, String tradePoint) {
        click(setup, company);
        click(setup, shop);
        click(setup, tradePoint);
    }

    /** The number of rows of a table of the app's database ("table" or "table WHERE ..."). */
    public int count(String table) {
        SQLiteDatabase db = DatabaseHandler.getInstance(app).getMyWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Opens the main screen's drawer and taps the item; the drawer slides shut. */
    public void openMenu(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // frames aren't drawn here, so the slide is stepped on as drawing would
        waitUntil("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        waitUntil("drawer closed", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
    }

    /** What the printer stand-in has printed in this test ("" for nothing). */
    public String printed() throws IOException {
        File output = PrinterManager.getOutputFile();
        return output.exists() ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * An order of one product line in its unit at trade point tp1, as the payment screen makes it.
     */
    public static CreateOrder order(String variantId, double count, double price, String priceListId,
                                    String shopTaxId) {
        CreateOrder.OrderProduct product = new CreateOrder.OrderProduct();
        product.variantId = variantId;
        product.count = count;
        product.price = price;
        product.priceListId = priceListId;
        product.unitId = "u-pcs";
        product.unitType = "Unit";
        product.shopTaxId = shopTaxId;
        CreateOrder order = new CreateOrder();
        order.order = new CreateOrder.Order("tp1", "", false, Collections.singletonList(product));
        return order;
    }

    /** One payment in sum of the pay type, as the payment screen makes it. */
    public static PayOrder paid(String payTypeId, String amount) {
        PayOrder.Payment payment = new PayOrder.Payment();
        payment.amount = amount;
        payment.convertedAmount = amount;
        payment.currencyId = "cur-uzs";
        payment.payTypeId = payTypeId;
        PayOrder pay = new PayOrder();
        pay.pay = new PayOrder.Pay();
        pay.pay.payments = Collections.singletonList(payment);
        return pay;
    }

    /**
     * Takes the app from its launcher through login with the seeded account, setup (Lorletor
     * Trade, Chilonzor market, Cash desk 1) and the content download to the main screen.
     */
    public MainActivity enter() {
        return enter("Lorletor Trade", "Chilonzor market", "Cash desk 1");
    }

    public MainActivity enter(String company, String shop, String tradePoint) {
        return enter(launch(), company, shop, tradePoint);
    }

    /** The same from a splash screen that opens the login screen. */
    public MainActivity enter(SplashScreenActivity splash, String company, String shop, String tradePoint) {
        LoginActivity login = next(LoginActivity.class);
        logIn(login, Backend.LOGIN, Backend.PASSWORD);
        returnResult(login, splash);
        InitialSetupActivity setup = next(InitialSetupActivity.class);
        choose(setup, company, shop, tradePoint);
        returnResult(setup, splash);
        return next(MainActivity.class);
    }

    /** The showing dialog of any kind in which a view shows the text, waited for. */
    public Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        waitUntil("a dialog showing \"" + text + "\"", () -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--) {
                Dialog dialog = dialogs.get(i);
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the dialog's view that shows the text (or its clickable parent). */
    public void click(Dialog dialog, String text) {
        press(shown(dialog, text));
    }

    /** Types a code on the hardware scanner (a keyboard wedge): its characters, then Enter. */
    public void scan(Activity activity, String code) {
        for (char c : (code + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.keyCodeFromString("KEYCODE_" + c);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();
    }

    /** The latest dialog or sheet (not a progress) showing now, waited for. */
    public Dialog sheet() {
        waitUntil("a dialog or sheet", () -> shownSheet() != null);
        return shownSheet();
    }

    private static Dialog shownSheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    public View shown(Dialog dialog, String text) {
        return shown(dialog.getWindow().getDecorView(), text);
    }

    public void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Types the query into the field and presses the keyboard's search key. */
    public void search(Activity activity, int id, String query) {
        EditText field = activity.findViewById(id);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Scans the products into the basket and opens the payment screen. */
    public PaymentActivity payment(MainActivity main, String... barcodes) {
        for (String barcode : barcodes) scan(main, barcode);
        click(main, "Оплатить");
        return next(PaymentActivity.class);
    }

    /** Pays the products scanned into the basket in cash, the total as it is offered. */
    public PaymentActivity payInCash(MainActivity main, String... barcodes) {
        PaymentActivity payment = payment(main, barcodes);
        click(payment, "Оплатить");
        click(dialog("Cash"), "Cash");
        click(dialog("ОК"), "ОК");
        click(payment, "Оплатить");
        return payment;
    }

    /** The fiscal module screen, from the drawer of the main screen. */
    public SamCardUIActivity fiscalModule(MainActivity main) {
        openMenu(main, R.id.nav_fiscal_module);
        return next(SamCardUIActivity.class);
    }

    /** Opens a Z report on the fiscal module screen, as a cashier does first, and goes to sales. */
    public MainActivity toSales(SamCardUIActivity fiscal) {
        click(fiscal, "Открыть");
        click(dialog("Смена успешно открыта"), "Закрыть");
        click(fiscal, "Продажи");
        return next(MainActivity.class);
    }

    /** Finds the client, uses the card on the row showing the text and returns to the payment. */
    public void useCard(ClientsActivity clients, String query, String row, PaymentActivity payment) {
        search(clients, R.id.searchView, query);
        click(clients, row);
        click(sheet(), "Применить карту");
        returnResult(clients, payment);
    }
}
