/*
 * Test helpers that play the home screen and the OS around the app. They write price rows into the
 * app's database, create widgets in Robolectric's AppWidgetManager and broadcast updates to them,
 * and read the drawn views back. They also start the activity and the service, and run the price
 * feed as a separate process. Broadcasts are delivered only when the main looper idles, so every
 * helper that sends one idles it before returning.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Does the home screen's part for the tests: stores prices, places widgets and reads them. */
final class Widgets {
    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores one per-gram price row in the app's own database, changed minutesAgo minutes ago. */
    static void store(String currency, String metal, float ask, float bid, long minutesAgo) {
        SQLiteDatabase db = new MetalPricesDatabaseHelper(context()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("MONEY", currency);
        values.put("METAL", metal);
        values.put("ASK", ask);
        values.put("BID", bid);
        // UPDATED is in seconds since the epoch, so minutesAgo 3 gives now minus 180.
        values.put("UPDATED", System.currentTimeMillis() / 1000 - minutesAgo * 60);
        // insertOrThrow makes a failed insert fail the test instead of returning -1.
        db.insertOrThrow("prices", null, values);
        db.close();
    }

    /** Places a widget and broadcasts APPWIDGET_UPDATE to it, as a home screen does. */
    static int place() {
        // createWidget gives a fresh id bound to this provider and layout, and the update
        // broadcast then draws the widget.
        int id = shadowOf(AppWidgetManager.getInstance(context())).createWidget(PreciousMetalsWidget.class, R.layout.widget);
        update(id);
        return id;
    }

    static void update(int id) {
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(int id, int viewId) {
        // getViewFor gives the view inflated for this widget id, with the provider's latest
        // RemoteViews applied.
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(id).findViewById(viewId);
    }

    static String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    /** Starts PreciousMetals as the launcher does. */
    static PreciousMetals launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PreciousMetals.class, intent).setup().get();
    }

    /** Builds the UpdateService that the app asked Android to start, and starts it. */
    static ServiceController<PreciousMetalsWidget.UpdateService> startService() {
        // This takes and removes the oldest start the app asked for, so each call needs a start
        // queued by a broadcast since the last call.
        Intent started = shadowOf(context()).getNextStartedService();
        // startId 1 marks the first start, and later starts delivered by hand use 2.
        return Robolectric.buildService(PreciousMetalsWidget.UpdateService.class, started).create().startCommand(0, 1);
    }

    /** Starts the stand-in price feed as the README does, serving the given prices file text. */
    static Process feed(String prices, String mode) throws IOException, InterruptedException {
        Path file = Files.createTempFile("prices", ".txt");
        Files.writeString(file, prices);
        // The feed's single source file runs with the same JDK as the tests, and its relative path
        // needs the project root as the working directory.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process feed = new ProcessBuilder(java, "stubs/feed/PriceFeed.java", file.toString(), mode).inheritIO().start();
        await(() -> {
            // The feed is ready once a connection to port 80 succeeds; until then connecting
            // throws and the wait goes on.
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return feed;
    }

    /** Waits up to 20 seconds for the condition, which the timer's thread makes true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 polls 100 ms apart give the 20 seconds, and the last check after the loop fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
