/*
 * Keeps home-screen widgets showing precious-metal ask and bid prices by downloading an XML feed
 * into a local SQLite "prices" table and drawing each widget from it. Update broadcasts record
 * widget ids in appWidgetIds and start UpdateService. The service registers a ScreenReceiver and,
 * while the screen is on, runs TimerUpdate once a minute. Each run refetches when the USD gold row
 * is older than the "freq" preference or missing, then redraws every recorded widget through
 * buildUpdate. Static fields share state across these paths: the id list, the last market-open
 * flag and a Context that getVersionNumber and the timer read.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PreciousMetalsWidget extends AppWidgetProvider {

	private static final String TAG = "PreciousMetalsWidget";
	private static final String METALS_URL = "http://quotes.example/metals.xml";
	/**
	 * Grams per display unit. buildUpdate multiplies stored prices by one of these, so stored
	 * prices are treated as per gram; for example 1.5 per gram shown per ounce is 1.5 * 31.103477,
	 * about 46.66.
	 */
	static final float GRAMS_PER_PENNYWEIGHT = 1.5551739f; 
	static final float GRAMS_PER_TROY_OUNCE = 31.103477f; 
	static final float GRAMS_PER_KILO = 1000.0f; 

	/**
	 * Shared database helper; buildUpdate replaces it on every call and UpdateService.onCreate
	 * creates one only if none exists yet.
	 */
	private static MetalPricesDatabaseHelper mOpenHelper = null;
	/**
	 * Ids of the widgets the timer refreshes every run; entries are kept unique. The timer's thread
	 * iterates it while widgets are added or removed on the main thread.
	 */
	static CopyOnWriteArrayList<Integer> appWidgetIds = new CopyOnWriteArrayList<Integer>();
	/**
	 * Holds "open" or "closed" from the last record parsed by getXmlPrices, so the last record
	 * wins. While it is null, buildUpdate hides the market status.
	 */
	private static String marketopen=null;
	/**
	 * Set by onUpdate and by each TimerUpdate constructor. getVersionNumber, and therefore
	 * getXmlPrices, read it, so one of those must run first.
	 */
	private static Context context;
	static BroadcastReceiver mReceiver;
	ComponentName myService = null;

	/**
	 * Fetches the feed, parses it with DgcscHandler and upserts one row per record keyed by MONEY
	 * and METAL. Returns true only when the download and parse both finish. A failing row insert
	 * is logged and skipped without changing the result. The database is closed on both paths.
	 */
	private static boolean getXmlPrices(Context context)
	{
		boolean success=false; // no network, or couldn't fetch prices.
		MetalPricesDatabaseHelper databaseHelper = new MetalPricesDatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		
		if (db == null){
  			Log.e(TAG, "unable to get database pointer");
  			success=false;
		}
		else
		{
			ContentValues values = new ContentValues();
			HttpClient client;
			try {
				client = new DefaultHttpClient();
				HttpUriRequest uri=new HttpGet(METALS_URL);
				// Only asks for gzip; the body is unwrapped further down only if the response
				// actually says it is gzip-encoded.
				uri.setHeader("Accept-Encoding", "gzip");
				// getVersionNumber reads the static context, so that field must already be set
				// when this runs.
				uri.setHeader("User-Agent",String.format("PreciousMetalsWidget/%s (Android %s)", getVersionNumber(),Build.FINGERPRINT));
				HttpResponse response = client.execute(uri);
				InputStream instream = response.getEntity().getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");

				/* Get a SAXParser from the SAXPArserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// DgcscHandler matches on localName, which only a namespace-aware parser fills in.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				/* Do not resolve external entities from downloaded data. */
				try {
					// If the parser rejects these features, the failure is logged and parsing goes
					// on with the parser's defaults.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					Log.d(TAG,"parser does not support disabling external entities");
				}
				/* Create a new ContentHandler and apply it to the XML-Reader. */
				DgcscHandler myHandler = new DgcscHandler();
				xr.setContentHandler(myHandler);

				/* check if we are being sent gzipped content */
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")){
					instream = new GZIPInputStream(instream);
					Log.d(TAG,"using gzipped inputstream");
				}
				else
				{
					Log.d(TAG,"not using gzipped inputstream");
				}

				/* Parse the XML-data from our URL. */
				xr.parse(new InputSource(instream));

				/* Parsing has finished. */
				for (ParsedDataSet thisParsedDataSet : myHandler.getParsedData()) {
					// An insert below adds the key columns; they must not carry over to the next update.
					values.clear();
					values.put("ASK", thisParsedDataSet.getAsk());
					values.put("BID", thisParsedDataSet.getBid());
					values.put("UPDATED", thisParsedDataSet.getUpdated());
					marketopen=(thisParsedDataSet.isMarketOpen())?"open":"closed";
					try {
						// Tries an update first and inserts only when no row matched. For example,
						// on an empty table the USD/gold update returns 0 and a row is inserted;
						// on the next run the update returns 1 and nothing is inserted.
						if (db.update("prices", values, "MONEY=? and METAL=?", new String[] { thisParsedDataSet.getCurrency(),thisParsedDataSet.getMetal() }) == 0)
						{
							values.put("MONEY", thisParsedDataSet.getCurrency());
							values.put("METAL", thisParsedDataSet.getMetal());
							db.insertOrThrow("prices", "ASK", values);
						}
					}
					catch (SQLException e) {
						Log.d(TAG,"database exception: "+e.getMessage());
					}

					} // for each price record

				db.close();
 				success=true;
			} catch (Exception e) {
				Log.d(TAG,"no network? "+e.getMessage());
				success=false; // no network, or couldn't fetch prices.
				db.close();
			}
		}
  	return success;
	}

	/*
	 * We don't actually update the widget in this routine because we don't have the screen state.
	 * The Intent triggered UpdateService handles that.
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context ctx, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {

		Log.d("updateWidget", "onUpdate() - Start Service (if not running already)");
		context=ctx;
		Intent i = new Intent(context, UpdateService.class);
		myService = context.startService(i);
	}


	@Override
	public void onDisabled(Context context) {
		// Runs when the last widget goes away. Stopping the service leads to onDestroy, which
		// cancels the timer and unregisters the screen receiver.
		Log.d(TAG, "onDisable() - SERVICE STOPPED");
		Intent i = new Intent(context, UpdateService.class);
		context.stopService(i);
		myService=null;
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnable() - Do Nothing");
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] deletedIds) {
		Log.d(TAG, "onDeleted() - remove "+deletedIds.length+" widget(s)");
			for(int id : deletedIds) {
				if (PreciousMetalsWidget.appWidgetIds.contains(id)) {
					// The cast selects remove(Object), removing the id value. Without it,
					// remove(int) would treat the id as a list index.
					PreciousMetalsWidget.appWidgetIds.remove((Object) id);
					Log.d(TAG, "removed: "+id);
				}
				else
				{
					Log.d(TAG, "WTF? deleting a widget that I have no widgetId for.");
				}
			}
		super.onDeleted(context, deletedIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive(): "+intent.toString());
		
		if (intent.getExtras()!=null){
			Log.d(TAG, "onReceive(): hasExtras(): "+intent.getExtras().toString()+": withKeys(): "+intent.getExtras().keySet());
			// Handles update broadcasts here, before super.onReceive dispatches them to onUpdate.
			// The ids are recorded for the timer and each widget is drawn at once instead of
			// waiting up to a minute.
			if (intent.getExtras().containsKey("appWidgetIds") && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				int[] appWidgetIds = intent.getExtras().getIntArray("appWidgetIds");
				Log.d(TAG, "add "+appWidgetIds.length+" widgets");

				for(int i : appWidgetIds) {
					Log.d(TAG, "addWidget: "+i);
					if (!PreciousMetalsWidget.appWidgetIds.contains(i)){
						PreciousMetalsWidget.appWidgetIds.add(i);
					}
					RemoteViews updateViews = buildUpdate(context,i);
					Intent defineIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
							PreciousMetals.class);
					defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
					// The widget id is used as the request code, so each widget gets its own
					// PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one so the new extra
					// takes effect; extras alone do not make PendingIntents distinct.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, i, defineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(i, updateViews);
				}
            }

			if (intent.getAction().equals(PreciousMetals.ACTION_WIDGET_CONTROL)) {
				// app widget config change
				int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);	

				Log.d(TAG, "config change: updating widget: " + appWidgetId);
				RemoteViews updateViews = buildUpdate(context, appWidgetId);
				if (updateViews!=null){
					Intent defineIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
							PreciousMetals.class);
					defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, defineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(appWidgetId, updateViews);
				}
			}
		}
		super.onReceive(context, intent);
	}


	/**
	 * Lives while widgets exist and owns the refresh timer. ScreenReceiver restarts it with a
	 * "screen_state" flag so it can stop or resume the timer.
	 */
	public static class UpdateService extends Service {
		Timer timer=null;
		@Override
		public void onCreate() {
			super.onCreate();
			Log.d(TAG, "SERVICESTARTED");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new ScreenReceiver();
			// The receiver stays registered until onDestroy; it turns screen changes into onStart
			// calls on this service.
			registerReceiver(mReceiver, filter);

			if (mOpenHelper == null) mOpenHelper = new MetalPricesDatabaseHelper(context);
		}

		@Override
		public void onDestroy() {
			Log.d(TAG, "SERVICEDESTROYED");
			if (timer!=null) timer.cancel();
			unregisterReceiver(mReceiver);
			super.onDestroy();
		}

		@Override
		public void onStart(Intent intent, int startId) {

			try {
				// A missing extra reads as false, so starts from onUpdate count as screen on.
				boolean screenOff = intent.getBooleanExtra("screen_state", false);
				if (screenOff) {
					Log.d(TAG, "ScreenOFF - stopping timertask and shutting down");
					if (timer!=null) timer.cancel();
					timer=null;
				} else {
					Log.d(TAG, "ScreenON - starting timertask");
					/* Setup the timer */
					if (timer==null){
						timer = new Timer();
						// First run after 1 second, then every 60 seconds at a fixed rate on the
						// Timer's own thread. The null check keeps repeated starts from stacking
						// timers.
						timer.scheduleAtFixedRate(new TimerUpdate(this),1000, 60000);
					}
				}
			} catch (Exception e) {
				// Any failure while reading the intent falls back to making sure a timer exists.
				Log.e(TAG, "onStart() failed, something was whack, we'll setup a timer if there isn't one just in case.");
				if (timer==null){
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerUpdate(this),1000, 60000);
				}
			}


		}

		@Override
		public IBinder onBind(Intent arg0) {
			// Started only, never bound.
			return null;
		}

		/*
		 * This is where the timer based process goes
		 */
		private class TimerUpdate extends TimerTask {
			private SQLiteDatabase db=null;
			private MetalPricesDatabaseHelper databaseHelper=null;
			public TimerUpdate(Context ctx) {
				// Overwrites the shared static context with this service.
				context=ctx; // persistent
			}
			@Override
			public void run() {
				Log.d(TAG, "TimerUpdate.run(): "+toString());

				// The end of run closes db, so each run normally reopens it here.
				if (db==null || ! db.isOpen()){
					if (databaseHelper==null) {
						databaseHelper = new MetalPricesDatabaseHelper(context);
					}
					if (databaseHelper==null) {
						Log.e(TAG, "cannot get a writable db pointer, will try again later.");
						return;
					}
					try {
						db = databaseHelper.getWritableDatabase();
					} catch (SQLiteException e) {
						// Returning here skips this minute's widget redraw as well; the next tick
						// tries again.
						Log.e(TAG, "cannot get a writable db pointer (update in progress?) will try later.");
						return;
					}
				}

				Cursor c = null;

				try {
					// Freshness is judged only by the USD gold row, whatever metal or currency the
					// widgets show.
					c = db.query("prices", null, "MONEY='USD' and METAL='gold'", null, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (c != null) {

					if (c.getCount() == 1) {
						// database got something for us
						Log.d(TAG,"checking database freshness...");

						int upd_col = c.getColumnIndexOrThrow("UPDATED");
						long timeSinceIntoUtcEpoch, timeSinceUpdateUtcEpoch;
						Calendar rightNow = Calendar.getInstance();
						TimeZone tz = TimeZone.getTimeZone("UTC");
						rightNow.setTimeZone(tz);
						c.moveToFirst();
						timeSinceIntoUtcEpoch = rightNow.getTimeInMillis() / 1000;
						// UPDATED is compared with epoch seconds, and integer division gives whole
						// minutes. For example, 420 seconds since the update gives 7; with freq 5,
						// 7 > 5 and a fetch runs.
						timeSinceUpdateUtcEpoch = (timeSinceIntoUtcEpoch - c.getLong(upd_col)) / 60;
						SharedPreferences settings = context.getSharedPreferences("metalprefs", 0);
						int freq;
						try {
							Log.d(TAG,"freq="+settings.getString("freq", "5"));
							// Reads the shared "metalprefs" file, not a per-widget one. Only the
							// first word is parsed, so "15 minutes" gives 15.
							freq = Integer.parseInt(settings.getString("freq", "5 minutes").split(" ")[0]);
						} catch (NumberFormatException nfe) {
							Log.d(TAG,"bad freq="+settings.getString("freq", "5")+" "+nfe.getMessage());
							freq=5; // default to 5 minutes if a broken value is saved
						}
						// Strictly greater, so an age equal to freq still counts as fresh.
						if (timeSinceUpdateUtcEpoch > freq) { // entry was last updated more than freq mins ago.
							Log.d(TAG,"price cache is stale");
							getXmlPrices(context); // start the Internet fetch
						}
						else
						{
							Log.d(TAG,"price cache still valid: "+timeSinceUpdateUtcEpoch);
						}
					} else if (c.getCount() == 0) {
						Log.d(TAG,"database empty, first run");
						getXmlPrices(context);
					} else {
						Log.d(TAG, "WOAH! This should never happen! "+c.getCount());
					}
					c.close();
				} else {
					Log.d(TAG, "DB Query failed");
				}
				// getXmlPrices opens its own connection, so this one can close even after a fetch.
				if (db!=null) db.close();

				// update all our widgets
				for (int widgetId : appWidgetIds) {
					Log.d(TAG, "updating widget: " + widgetId);
					RemoteViews updateViews = buildUpdate(context, widgetId);
					Intent defineIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
							PreciousMetals.class);
					defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, defineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(widgetId, updateViews);
				}
			} // TimerUpdate.run()


		} // TimerUpdate
	} // UpdateService


	/*
	 * this gets called by update when the screen is on (or new widget added), but not when the screen comes on.
	 */
	public static RemoteViews buildUpdate(Context context,
			int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		// get yer prefs
		SharedPreferences settings = context.getSharedPreferences("metalprefs"+ appWidgetId, 0);
		String[] whereArgs = new String[] {
				settings.getString("currency", "USD"),
				settings.getString("metal", "gold")
		};
		String weightPref = settings.getString("weight", "ounce");

		mOpenHelper = new MetalPricesDatabaseHelper(context);
		if (mOpenHelper==null)
		{
			Log.e(TAG,"unable to obtain database helper, probably locked for update.");
			updateViews=null;
		}
		else
		{
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			Cursor c = db.query("prices", null, "MONEY=? and METAL=?",whereArgs, null, null, null);
			int money_col, metal_col, ask_col, bid_col, upd_col;
			float conversion=1;

			if (c.getCount() == 1) {
				money_col = c.getColumnIndexOrThrow("MONEY");
				metal_col = c.getColumnIndexOrThrow("METAL");
				ask_col = c.getColumnIndexOrThrow("ASK");
				bid_col = c.getColumnIndexOrThrow("BID");
				upd_col = c.getColumnIndexOrThrow("UPDATED");

				if (weightPref.equals("ounce")) {
					conversion = GRAMS_PER_TROY_OUNCE;
				} else if (weightPref.equals("kilo")) {
					conversion = GRAMS_PER_KILO; 
				} else if (weightPref.equals("pennyweight")) { 
					conversion = GRAMS_PER_PENNYWEIGHT;
				}

				try {
					c.moveToFirst();
					updateViews.setTextViewText(R.id.metal, c.getString(metal_col).toUpperCase());
					updateViews.setTextViewText(R.id.currency, c.getString(money_col) + " per " + weightPref);
					// Two decimal places; for example 46.656 becomes "46.66".
					updateViews.setTextViewText(R.id.ask, String.format("%2.2f",c.getFloat(ask_col) * conversion));
					updateViews.setTextViewText(R.id.bid, String.format("%2.2f",c.getFloat(bid_col) * conversion));

					// One process-wide flag from the last fetch, shown on every widget whatever
					// its metal.
					if (marketopen!=null){
						updateViews.setTextViewText(R.id.marketstatus, marketopen);
						updateViews.setViewVisibility(R.id.marketstatus, View.VISIBLE);
					}
					else
					{
						updateViews.setViewVisibility(R.id.marketstatus, View.INVISIBLE);
					}

					Calendar rightNow = Calendar.getInstance();
					TimeZone tz = TimeZone.getTimeZone("UTC");
					rightNow.setTimeZone(tz);
					long timeSinceIntoUtcEpoch = rightNow.getTimeInMillis() / 1000;

					long timeSinceUpdateUtcEpoch = (timeSinceIntoUtcEpoch - c.getLong(upd_col));

					// The long division happens before the float assignment, so 119 seconds
					// becomes 1 minute.
					float numMinutes = (timeSinceUpdateUtcEpoch / 60);
					// UPDATED later than the current time would give a negative age.
					if (numMinutes < 0) {
						// never show a negative age
						numMinutes = 0;
					}
					int result = (int) Math.floor(numMinutes);
					updateViews.setTextViewText(R.id.updated, String.format("%d",result));
					updateViews.setViewVisibility(R.id.updatedtext, View.VISIBLE);
					updateViews.setViewVisibility(R.id.updated, View.VISIBLE);
					updateViews.setViewVisibility(R.id.ask, View.VISIBLE);
					updateViews.setViewVisibility(R.id.bid, View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (c.getCount() == 0) {
				Log.d(TAG,"buildUpdate(): database is empty: first run or user/android deleted our database");
				updateViews.setTextViewText(R.id.currency, "Downloading prices, please wait");
				updateViews.setTextViewText(R.id.ask, "");
				updateViews.setTextViewText(R.id.bid, "");
				updateViews.setViewVisibility(R.id.updatedtext, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.updated, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.marketstatus, View.INVISIBLE);
			} else {
				Log.d(TAG,"buildUpdate(): error with values in database, expected only 1 result.");
				updateViews.setTextViewText(R.id.currency, "Database Error");
				updateViews.setTextViewText(R.id.ask, "Clear");
				updateViews.setTextViewText(R.id.bid, "App Data");
				updateViews.setViewVisibility(R.id.updatedtext, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.updated, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.marketstatus, View.INVISIBLE);
			}
			c.close();
			db.close();
		}

		return updateViews;
	}

	/**
	 * Returns this package's versionName, or "0" when the lookup fails. It needs the static
	 * context to be set.
	 */
	private static String getVersionNumber() {
		String version = "0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package name not found", e);
		}
		return version;
	}


}
