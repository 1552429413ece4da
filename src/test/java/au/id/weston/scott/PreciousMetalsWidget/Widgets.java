package au.id.weston.scott.PreciousMetalsWidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** Does the home screen's part for the tests: stores prices, places widgets and reads them. */
final class Widgets {
    static Context context() {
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
        values.put("UPDATED", System.currentTimeMillis() / 1000 - minutesAgo * 60);
        db.insertOrThrow("prices", null, values);
        db.close();
    }

    /** Places a widget and broadcasts APPWIDGET_UPDATE to it, as a home screen does. */
    static int place() {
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
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(id).findViewById(viewId);
    }

    static String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }
}
