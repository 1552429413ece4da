/*
 * Runs UpdateService against a real HTTP feed process started from stubs/feed. It covers the first
 * fetch in plain and gzip form, the refetch rule tied to the frequency preference, screen on and
 * off, and shutdown when the last widget goes. Each test places widgets first, so the update
 * broadcast queues the service start that startService then takes. Prices arrive on the service's
 * timer thread, so the tests wait with await.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import static au.id.weston.scott.PreciousMetalsWidget.Widgets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Each line is one Price, metal market currency ask bid, per gram; gold has USD and AUD, which
     * gives three rows.
     */
    static final String PRICES = "gold OPEN USD 50 49\ngold OPEN AUD 60 59\nsilver CLOSED USD 1 0.9\n";
    Process feed;
    ServiceController<PreciousMetalsWidget.UpdateService> service;

    @Before
    public void forgetWidgetsOfEarlierTests() {
        PreciousMetalsWidget.appWidgetIds.clear();
    }

    @After
    public void stop() throws InterruptedException {
        // Destroying the service ends its timer thread, and waitFor ensures the feed process has
        // exited and released port 80 before the next test starts one.
        if (service != null) service.destroy();
        if (feed != null) {
            feed.destroy();
            feed.waitFor();
        }
    }

    void firstTickStoresTheFeedAndRedrawsTheWidget(String mode) throws Exception {
        feed = feed(PRICES, mode);
        int id = place();
        assertEquals("Downloading prices, please wait", text(id, R.id.currency));
        store("AUD", "gold", 40f, 39f, 10); // a stored pair after the feed's new USD gold
        service = startService();

        // 1555.17 is the feed's USD gold ask of 50 per gram times 31.1034768.
        await(() -> text(id, R.id.ask).equals("1555.17"));
        assertEquals("1524.07", text(id, R.id.bid));
        assertEquals("USD per ounce", text(id, R.id.currency));
        assertEquals("closed", text(id, R.id.marketstatus));
        assertEquals("0", text(id, R.id.updated));
        SQLiteDatabase db = new MetalPricesDatabaseHelper(context()).getReadableDatabase();
        // The table holds three rows, not four: the feed's AUD gold replaced the stored one rather
        // than being added beside it, which BID 59 instead of 39 confirms.
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "prices"));
        assertEquals(59, DatabaseUtils.longForQuery(db, "SELECT BID FROM prices WHERE MONEY=? AND METAL=?", new String[] { "AUD", "gold" }));
        db.close();
    }

    @Test
    public void firstTickFetchesAPlainFeed() throws Exception {
        firstTickStoresTheFeedAndRedrawsTheWidget("plain");
    }

    @Test
    public void firstTickFetchesAGzippedFeed() throws Exception {
        firstTickStoresTheFeedAndRedrawsTheWidget("gzip");
    }

    @Test
    public void storedPricesAreFetchedAgainOnlyWhenOlderThanTheFrequency() throws Exception {
        feed = feed(PRICES, "gzip");
        context().getSharedPreferences("metalprefs", 0).edit().putString("freq", "15 minutes").commit();
        int id = place();
        // This row is 10 minutes old against a 15-minute frequency, so the first draw comes from
        // it: 40 × 31.1034768 = 1244.14.
        store("USD", "gold", 40f, 39f, 10);
        service = startService();
        await(() -> !text(id, R.id.ask).isEmpty());
        assertEquals("1244.14", text(id, R.id.ask));
        service.destroy();

        SQLiteDatabase db = new MetalPricesDatabaseHelper(context()).getWritableDatabase();
        // Ageing the row by 600 seconds makes it 20 minutes old, past the frequency, so the next
        // start must fetch and show the feed's 1555.17.
        db.execSQL("UPDATE prices SET UPDATED = UPDATED - ?", new Object[] { 600 });
        db.close();
        // update queues a new service start for startService to take, because the first one has
        // already been taken.
        update(id);
        service = startService();
        await(() -> text(id, R.id.ask).equals("1555.17"));
    }

    /** Broadcasts a screen state and hands the service the start that ScreenReceiver asks for. */
    void screen(String action) {
        // getNextStartedService takes the oldest queued start, so earlier starts are cleared to
        // reach the receiver's.
        shadowOf(context()).clearStartedServices();
        context().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // startId 2 follows the 1 used by startService, as for a second start of a running
        // service.
        service.withIntent(shadowOf(context()).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void screenOffCancelsTheTimerAndScreenOnStartsItAgain() {
        place();
        service = startService();
        PreciousMetalsWidget.UpdateService running = service.get();
        assertNotNull(running.timer);
        screen(Intent.ACTION_SCREEN_OFF);
        assertNull(running.timer);
        screen(Intent.ACTION_SCREEN_ON);
        assertNotNull(running.timer);
    }

    /** Delivers a widget host's broadcast to the app's widget provider. */
    void host(Intent intent) {
        // setClass makes the broadcast explicit, so only the widget provider receives it.
        context().sendBroadcast(intent.setClass(context(), PreciousMetalsWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removedWidgetsAreNotRefreshedAndTheLastOneStopsTheService() {
        int kept = place();
        int removed = place();
        service = startService();
        PreciousMetalsWidget.UpdateService running = service.get();
        host(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        // The deleted id is removed from the static list, so only kept remains to be refreshed.
        assertEquals(List.of(kept), PreciousMetalsWidget.appWidgetIds);

        // A host sends DISABLED when its last widget goes, and the provider must then stop the
        // service.
        host(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        Intent stopped = shadowOf(context()).getNextStoppedService();
        assertEquals(PreciousMetalsWidget.UpdateService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        service = null;
        // A cancelled Timer throws IllegalStateException from schedule, so this proves onDestroy
        // cancelled it.
        assertThrows(IllegalStateException.class, () -> running.timer.schedule(new TimerTask() {
            public void run() {}
        }, 1000));
        // onDestroy must also unregister the ScreenReceiver registered at start.
        assertFalse(shadowOf(context()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ScreenReceiver));
    }
}
