/*
 * Drives the PreciousMetals activity in Robolectric in its two roles: as a widget's configuration
 * screen, started with a widget id, and as the launcher's info screen. Widgets' helpers first
 * store per-gram prices and place widgets. The tests then read back the shared preferences the
 * screen writes and the widget views it redraws. The expected prices are per-gram values times
 * 31.1034768 grams per troy ounce.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import static au.id.weston.scott.PreciousMetalsWidget.Widgets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreciousMetalsTest {
    @Before
    public void forgetWidgetsOfEarlierTests() {
        // appWidgetIds is static, so without this the ids placed by earlier tests would still be
        // listed and redrawn.
        PreciousMetalsWidget.appWidgetIds.clear();
    }

    static PreciousMetals configure(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup takes the activity through create, start and resume, so its views and listeners
        // are ready when this returns.
        return Robolectric.buildActivity(PreciousMetals.class, intent).setup().get();
    }

    @Test
    public void choosingACurrencySavesItAndRedrawsThatWidget() {
        store("USD", "gold", 50f, 49f, 1);
        store("AUD", "gold", 75f, 74f, 1);
        // place comes first so that the widget exists in the host and the screen's redraw of it
        // can be read back.
        int id = place();
        PreciousMetals screen = configure(id);
        Spinner currencies = screen.findViewById(R.id.currencyspinner);
        Spinner frequencies = screen.findViewById(R.id.freqspinner);

        // Position 1 of each spinner is expected to be AUD and 15 minutes.
        currencies.setSelection(1);
        frequencies.setSelection(1);
        // Spinner selection listeners run from the main looper, so nothing is saved or redrawn
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // freq goes to the app-wide metalprefs file, while currency goes to the file named for
        // this widget's id.
        assertEquals("15 minutes", screen.getSharedPreferences("metalprefs", 0).getString("freq", null));
        assertEquals("AUD", screen.getSharedPreferences("metalprefs" + id, 0).getString("currency", null));
        assertEquals("AUD per ounce", text(id, R.id.currency));
        // 2332.76 is the stored AUD ask of 75 per gram times 31.1034768.
        assertEquals("2332.76", text(id, R.id.ask));
        // The activity must return RESULT_OK with the widget id, or the host discards the newly
        // placed widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void calculatorValuesAnAmountOfTheChosenWeightAtTheStoredBid() {
        store("USD", "gold", 50f, 49f, 1);
        int id = place();
        PreciousMetals screen = configure(id);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.calculator).getVisibility());
        EditText amount = screen.findViewById(R.id.ammount);
        TextView value = screen.findViewById(R.id.value);

        amount.setText("2");
        // The value is 2 ounces at the stored bid, 2 × 49 × 31.1034768 = 3048.14, and it follows
        // the text at once with no idle.
        assertEquals("3048.14", value.getText().toString());
        amount.setText("");
        assertEquals("", value.getText().toString());
        amount.setText("two");
        assertEquals("", value.getText().toString());
        // Empty and non-numeric input clear the shown value but leave the last valid amount, 2,
        // saved under calculate.
        assertEquals("2", screen.getSharedPreferences("metalprefs" + id, 0).getString("calculate", null));
    }

    @Test
    public void calculatorIsHiddenWhileNoPriceIsStored() {
        PreciousMetals screen = configure(place());
        // With no stored price row the calculator is GONE, not just empty.
        assertEquals(View.GONE, screen.findViewById(R.id.calculator).getVisibility());
    }

    @Test
    public void launcherStartShowsInfoPageAndDisclaimerDialog() throws Exception {
        PreciousMetals screen = launch();
        WebView page = screen.findViewById(R.id.webview);
        // The launcher start loads the bundled info page, and opening the asset checks that the
        // file is actually packaged.
        assertEquals("file:///android_asset/info.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(screen.getAssets().open("info.html"));

        screen.findViewById(R.id.disclaimer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView disclaimer = (WebView) shadowOf(dialog).getView();
        assertEquals("file:///android_asset/disclaimer.html", shadowOf(disclaimer).getLastLoadedUrl());
        assertNotNull(screen.getAssets().open("disclaimer.html"));
    }

    @Test
    public void adIsRequestedUnlessTheCheckProviderSaysNoAds() {
        TextView ad = launch().findViewById(R.id.adview);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // This is the text the stubs' AdView sets in loadAd, so it shows that an ad was requested.
        assertEquals("Advertisement", ad.getText().toString());
        // The provider stays registered for the rest of this test, so both later starts see it.
        Robolectric.setupContentProvider(NoAds.class, "au.id.weston.scott.checkads.provider");
        assertEquals(View.GONE, launch().findViewById(R.id.adview).getVisibility());
        assertEquals(View.GONE, configure(place()).findViewById(R.id.adview).getVisibility());
    }

    /** The ad-free check's provider, which the app does not ship. */
    public static class NoAds extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * getType is the only member that returns anything, so the NO_ADS type is what turns the
         * ad off.
         */
        @Override public String getType(Uri uri) { return "x-srw/NO_ADS"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
