/*
 * Checks what the widget provider draws from stored prices: per-ounce or per-kilo values, chosen
 * by each widget's weight preference, and the age of the price in minutes. It also checks the
 * waiting message shown while nothing is stored, and that a tap opens the configuration screen for
 * that widget.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import static au.id.weston.scott.PreciousMetalsWidget.Widgets.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreciousMetalsWidgetTest {
    @Before
    public void forgetWidgetsOfEarlierTests() {
        PreciousMetalsWidget.appWidgetIds.clear();
    }

    @Test
    public void placedWidgetShowsStoredPricesConvertedByItsWeight() {
        store("USD", "gold", 50f, 49f, 3);
        int ounce = place();
        int kilo = place();
        // commit writes synchronously, so the preference is in place before update redraws the
        // kilo widget.
        context().getSharedPreferences("metalprefs" + kilo, 0).edit().putString("weight", "kilo").commit();
        update(kilo);

        assertEquals("GOLD", text(ounce, R.id.metal));
        assertEquals("USD per ounce", text(ounce, R.id.currency));
        assertEquals("1555.17", text(ounce, R.id.ask));
        assertEquals("1524.07", text(ounce, R.id.bid));
        // updated shows the minutes since the stored change, here 3.
        assertEquals("3", text(ounce, R.id.updated));
        assertEquals("USD per kilo", text(kilo, R.id.currency));
        // Per kilo is the per-gram price times 1000, so 50 gives 50000.00, while per ounce gives
        // 50 × 31.1034768 = 1555.17.
        assertEquals("50000.00", text(kilo, R.id.ask));
        assertEquals("49000.00", text(kilo, R.id.bid));

        view(kilo, R.id.widget).performClick();
        Intent tapped = shadowOf(context()).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, tapped.getAction());
        assertEquals(kilo, tapped.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void widgetSaysDownloadingWhileNoPriceIsStored() {
        int id = place();
        assertEquals("Downloading prices, please wait", text(id, R.id.currency));
        assertEquals("", text(id, R.id.ask));
    }
}
