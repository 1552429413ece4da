/*
 * Runs either as a widget's configuration screen or as the launcher info screen, chosen by the
 * launch intent. In configure mode, four spinners save metal, currency and weight to a preferences
 * file named after the widget id, and save the refresh frequency to a shared file. After each
 * metal, currency or weight change the activity broadcasts a control intent carrying that widget
 * id. A calculator multiplies a typed amount by the stored bid for the chosen metal and currency,
 * read from the table that MetalPricesDatabaseHelper defines, and by the grams per chosen unit.
 * Ads load unless a content provider reports a no-ads type.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PreciousMetals extends Activity
{
    private static final String TAG = "METALPRICES";

    /**
     * Changes only on a configure launch; it also selects the per-widget preferences file, so a
     * launcher start reads the file named with INVALID_APPWIDGET_ID.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    static final String PREFS = "metalprefs";
    /**
     * Action of the broadcast sent with the widget id after each metal, currency or weight change.
     */
    static final String ACTION_WIDGET_CONTROL = "au.id.weston.scott.PreciousMetals.WIDGET_CONTROL";
    /**
     * Replaced with a new helper on every getPriceForWeight call.
     */
    MetalPricesDatabaseHelper mOpenHelper;
    private Context ctx;
    AdView adView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ctx = this;
        // Only a configure launch sets this, and only then are the spinners and calculator set up,
        // since only R.layout.main is inflated on that path.
        boolean configuring = false;

        Intent launchIntent = getIntent();

        Bundle extras = launchIntent.getExtras();
        Log.d(TAG,launchIntent.toString());
        
        if (launchIntent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The result is set before the user does anything, so leaving the screen at any point
            // still returns RESULT_OK with the widget id to the widget host.
            setResult(RESULT_OK, resultValue);
            Log.d(TAG, "configuring widget: " + appWidgetId);
            configuring = true;
            setContentView(R.layout.main);

        } else if (launchIntent.hasCategory("android.intent.category.LAUNCHER")) {
            // Not configuring the widget
            // we had no extras set, this must be a direct call of this activity from the system
            Log.d(TAG, "No extras, not a widget config call - turn off config spinners");
            // Load webview
            setContentView(R.layout.info);
            // A transparent background lets the info page show over the activity's own background.
            WebView wv = (WebView) findViewById(R.id.webview);
            wv.setBackgroundColor(Color.TRANSPARENT);
            wv.setVerticalFadingEdgeEnabled(true);
            wv.loadUrl("file:///android_asset/info.html");

            // Set up disclaimer button
            Button disclaimer = (Button) findViewById(R.id.disclaimer);
            // The null check lets the info layout leave the disclaimer button out without a crash.
            if (disclaimer != null) {
                disclaimer.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Each click builds a fresh WebView and dialog; the Okay button only
                        // closes it.
                        WebView wv = new WebView(ctx);
                        wv.loadUrl("file:///android_asset/disclaimer.html");
                        new AlertDialog.Builder(ctx)
                        .setIcon(R.drawable.gold)
                        .setTitle("Precious Metals Price Widget")
                        .setNeutralButton("Okay", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                            }})
                            .setView(wv)
                            .setInverseBackgroundForced(false)
                            .create()
                            .show();
                    }

                });
            }
        } else {
            // Returning here leaves adView null, which is why onDestroy checks it before
            // destroying.
            Log.e(TAG,"Unknown launch intent, ignoring.");
            return;
        }

        adView = (AdView)this.findViewById(R.id.adview);

        // Mode 0 opens a private file; with widget id 42 the file is "metalprefs42".
        SharedPreferences settings = getSharedPreferences(PreciousMetals.PREFS + appWidgetId, 0);
        String metal = settings.getString("metal", "gold");
        String currency = settings.getString("currency", "USD");
        String weight = settings.getString("weight", "ounce");

        // Refresh frequency lives in the unsuffixed "metalprefs" file, so one value applies to
        // every widget.
        SharedPreferences globalSettings = getSharedPreferences(PreciousMetals.PREFS, 0);
        String freq = globalSettings.getString("freq", "5");

        if (configuring) {
            // Set up the spinners and listeners
            Spinner s = (Spinner) findViewById(R.id.metalspinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.metals, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            // Restores the saved choice by finding its text in the resource array, so stored
            // strings must match array entries exactly.
            s.setSelection(adapter.getPosition(metal));
            s.setOnItemSelectedListener(metalListener);

            Spinner s1 = (Spinner) findViewById(R.id.currencyspinner);
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.currencies, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s1.setAdapter(adapter);
            s1.setSelection(adapter.getPosition(currency));
            s1.setOnItemSelectedListener(currencyListener);

            Spinner s2 = (Spinner) findViewById(R.id.weightspinner);
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.weights, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s2.setAdapter(adapter);
            s2.setSelection(adapter.getPosition(weight));
            s2.setOnItemSelectedListener(weightListener);

            Spinner s3 = (Spinner) findViewById(R.id.freqspinner);
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.freq, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s3.setAdapter(adapter);
            s3.setSelection(adapter.getPosition(freq));
            s3.setOnItemSelectedListener(freqListener);

            // Determine if we actually have any prices.  If not, don't expose the
            // calculator.  Ask getPriceForWeight() for one unit and
            // check whether it returns 0 or not.
            if(getPriceForWeight(1,metal,currency,weight,false) != 0){
				// The calculator stays hidden unless a price row exists: with no stored bid,
				// getPriceForWeight returns 0 for an amount of 1.
				LinearLayout ll = (LinearLayout) findViewById(R.id.calculator);
				ll.setVisibility(View.VISIBLE);
	            String calc = settings.getString("calculate", "1");
	            EditText et = (EditText)findViewById(R.id.ammount);
	            // The saved amount is restored before the watcher is attached, so this setText
	            // does not recompute or rewrite the "calculate" preference.
	            et.setText(calc);
            }

            EditText ammount = (EditText) findViewById(R.id.ammount);
            AmmountWatcher ammountwatcher = new AmmountWatcher();
            // The watcher is attached whether or not the calculator is visible.
            ammount.addTextChangedListener(ammountwatcher);
        }
        
        // If the ad-check provider reports NO_ADS, don't show ads
        Uri uri = Uri.parse("content://au.id.weston.scott.checkads.provider/icanhasads");
        // Stays null, so ads are shown, unless the query returns null and getType then yields a
        // type.
        String checkAds = null;
        try {
            // The type is asked for only when the query returns null.
            if(getContentResolver().query(uri, null, null, null, null) == null) {
                checkAds = getContentResolver().getType(uri);
            }
        }
        // Ignore access problems with the provider and show ads
        catch (SecurityException e) {};
        
        // Only the exact type "x-srw/NO_ADS" hides the ad view; any other value, or null, loads an
        // ad.
        if(checkAds != null && checkAds.equals("x-srw/NO_ADS")){
            adView.setVisibility(View.GONE);
        } else {
        	// Add the adview to either the main page or the config menu
            AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .addTestDevice("5F59DF0DEBA6D0BBBB5E529484FB46CE")
            .build();
            // adView comes from whichever layout was inflated, so both layouts must contain
            // R.id.adview.
            adView.loadAd(adRequest);
        }
    }

    /**
     * Recomputes the calculator after a spinner change, using the current spinner items rather
     * than saved preferences; unlike the text watcher, it does not save the amount.
     */
    private void updateCalculator()
    {
        try {
            EditText et = (EditText) findViewById(R.id.ammount);
            String s = et.getText().toString();
            // Blank or non-numeric text throws NumberFormatException, which clears the value field
            // instead of showing a price.
            float f = Float.valueOf(s).floatValue();
            Spinner sp = (Spinner) findViewById(R.id.currencyspinner);
            String currency = (String) sp.getSelectedItem();
            Spinner sp1 = (Spinner) findViewById(R.id.weightspinner);
            String weight = (String) sp1.getSelectedItem();
            Spinner sp2 = (Spinner) findViewById(R.id.metalspinner);
            String metal = (String) sp2.getSelectedItem();
            float price = getPriceForWeight(f,metal,currency,weight,false);
            TextView tv = (TextView) findViewById(R.id.value);
            // Two decimal places, so 1234.5 is shown as "1234.50".
            tv.setText(String.format("%2.2f", price));
            TextView tv1 = (TextView) findViewById(R.id.weightunit);
            tv1.setText(weight);
            TextView tv2 = (TextView) findViewById(R.id.currencyunit);
            tv2.setText(currency);
        }
        catch (NumberFormatException e)
        { // Thrown if blank or no number
            ((TextView)findViewById(R.id.value)).setText("");
        }

    }
    /**
     * Returns ammount times the stored bid times grams per unit, so the stored bid is treated as a
     * per-gram price; any missing row or read error gives 0. Every call opens and closes its own
     * database.
     */
    private float getPriceForWeight(float ammount, String metal, String currency, String weight, boolean commision)
    {
        float f = 0.0f;
        String [] where = {currency,metal};
        mOpenHelper = new MetalPricesDatabaseHelper(this);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The selection arguments follow the order of the placeholders: currency for MONEY, then
        // metal for METAL.
        Cursor c = db.query(MetalPricesDatabaseHelper.TABLE_NAME, null, MetalPricesDatabaseHelper.COLUMN_CURRENCY + "=? and " + MetalPricesDatabaseHelper.COLUMN_METAL + "=?", where, null, null, null);
        // The primary key allows at most one matching row, so a count of 1 means a price exists
        // for this pair.
        if (c!=null && c.getCount() == 1){
            int bid = c.getColumnIndexOrThrow(MetalPricesDatabaseHelper.COLUMN_BID);
            float convert = 1.0f;
            // Any weight other than ounce, kilo or pennyweight keeps a factor of 1, so the price
            // is per gram.
            if (weight.equals("ounce")){
                convert = PreciousMetalsWidget.GRAMS_PER_TROY_OUNCE;
            }
            else if (weight.equals("kilo")){
                convert = PreciousMetalsWidget.GRAMS_PER_KILO;
            }
            else if (weight.equals("pennyweight")){
                convert = PreciousMetalsWidget.GRAMS_PER_PENNYWEIGHT;
            }
            try {
                c.moveToFirst();
                if (commision){
                    float cp;
                    // With commission, bids above 10 first lose 1 and then 15% of the remainder: a
                    // bid of 20 gives 19 - 2.85 = 16.15. Bids of 10 or less lose just 15%: a bid
                    // of 8 gives 6.8.
                    if (c.getFloat(bid) > 10){
                        cp = c.getFloat(bid)-1-.15f*(c.getFloat(bid)-1);
                    }
                    else {
                        cp = c.getFloat(bid)-.15f*c.getFloat(bid);
                    }
                    // For example, an amount of 2 in ounces gives 2 × bid × GRAMS_PER_TROY_OUNCE.
                    f = ammount*cp*convert;
                }
                else {
                    f = ammount*c.getFloat(bid)*convert;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                // An error reading the row gives 0, the same as having no price.
                f = 0.0f;
            }
            c.close();
            db.close();
        }
        else {
            f = 0.0f;
            // On the not-found path, the cursor is closed only if the query returned one.
            if (c!=null) c.close();
            db.close();
        }

        return f;
    }


    /**
     * Utility method to create a control intent for a widget.
     * 
     * @param context a context
     * @param appWidgetId a widget to control
     * @return a pending intent with the control action for the widget ID
     */
    private PendingIntent makeControlPendingIntent(Context context, int appWidgetId) {
        Intent active = new Intent();
        active.setAction(PreciousMetals.ACTION_WIDGET_CONTROL);

        // Add the app widget ID to the intent extras.
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code 0 and the fixed action make every call match the same PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras, so the widget id sent is always the latest.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        return actionPendingIntent;
    }
    
    @Override
    public void onDestroy() {
        // adView is null when onCreate returned early on an unknown intent.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /*------------------ Event Handlers for Spinners ---------------------*/
    private AdapterView.OnItemSelectedListener metalListener = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            Log.d(TAG,"onItemSelected():"+arg0.getSelectedItem().toString());
            String metal = arg0.getSelectedItem().toString();
            // commit() writes synchronously, so the preference is saved before the widget is told
            // to update.
            SharedPreferences settings = getSharedPreferences(PreciousMetals.PREFS + appWidgetId, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("metal", metal);
            editor.commit();

            updateCalculator();

            // Force widget to update
            try {
                // The broadcast carries appWidgetId so that only this widget's settings need
                // rereading; a cancelled intent is only logged.
                makeControlPendingIntent(ctx, appWidgetId).send();
            } catch (CanceledException e) {
                e.printStackTrace();
            }

            Log.d(TAG,String.format("told widget %d to update", appWidgetId));
        }
        public void onNothingSelected(AdapterView<?> arg0){
            Log.d(TAG,"onNothingSelected()");
        }
    };
    private AdapterView.OnItemSelectedListener currencyListener = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            Log.d(TAG,"onItemSelected():"+arg0.getSelectedItem().toString());
            String currency = arg0.getSelectedItem().toString();
            SharedPreferences settings = getSharedPreferences(PreciousMetals.PREFS + appWidgetId, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currency", currency);
            editor.commit();
            updateCalculator();
            // Force widget to update
            try {
                makeControlPendingIntent(ctx, appWidgetId).send();
            } catch (CanceledException e) {
                e.printStackTrace();
            }
            Log.d(TAG,String.format("told widget %d to update", appWidgetId));
        }
        public void onNothingSelected(AdapterView<?> arg0){
            Log.d(TAG,"onNothingSelected()");
        }
    };
    private AdapterView.OnItemSelectedListener weightListener = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            Log.d(TAG,"onItemSelected():"+arg0.getSelectedItem().toString());
            String weight = arg0.getSelectedItem().toString();
            SharedPreferences settings = getSharedPreferences(PreciousMetals.PREFS + appWidgetId, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("weight", weight);
            editor.commit();
            updateCalculator();
            // Force widget to update
            try {
                makeControlPendingIntent(ctx, appWidgetId).send();
            } catch (CanceledException e) {
                e.printStackTrace();
            }
            Log.d(TAG,String.format("told widget %d to update", appWidgetId));
        }
        public void onNothingSelected(AdapterView<?> arg0){
            Log.d(TAG,"onNothingSelected()");
        }
    };

    private AdapterView.OnItemSelectedListener freqListener = new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                int arg2, long arg3)
        {
            Log.d(TAG,"onItemSelected():"+arg0.getSelectedItem().toString());
            String freq = arg0.getSelectedItem().toString();
            // Frequency goes to the shared file, and unlike the other three listeners this one
            // neither refreshes the calculator nor broadcasts an update.
            SharedPreferences settings = getSharedPreferences(PreciousMetals.PREFS, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("freq", freq);
            editor.commit();
        }
        public void onNothingSelected(AdapterView<?> arg0){
            Log.d(TAG,"onNothingSelected()");
        }
    };

    /*	------------------- Watcher for the calculator amount field ----------------------- */
    private class AmmountWatcher implements TextWatcher {
        public void afterTextChanged(Editable s){
        }
        public void beforeTextChanged(CharSequence s, int start,int count, int after){
        }
        /**
         * Fires on every edit; a parsable amount refreshes the shown price and is saved as
         * "calculate" so it returns when the screen reopens. Text that does not parse clears the
         * value field and saves nothing.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count){
            try {
                float f = Float.valueOf(s.toString()).floatValue();
                Spinner sp = (Spinner) findViewById(R.id.currencyspinner);
                String currency = (String) sp.getSelectedItem();
                Spinner sp1 = (Spinner) findViewById(R.id.weightspinner);
                String weight = (String) sp1.getSelectedItem();
                Spinner sp2 = (Spinner) findViewById(R.id.metalspinner);
                String metal = (String) sp2.getSelectedItem();
                float price = getPriceForWeight(f,metal,currency,weight,false);
                TextView tv = (TextView) findViewById(R.id.value);
                tv.setText(String.format("%2.2f", price));

                SharedPreferences settings = getSharedPreferences(PreciousMetals.PREFS + appWidgetId, 0);
                SharedPreferences.Editor editor = settings.edit();
                // The raw text is stored, so the next configure launch restores exactly what was
                // typed.
                editor.putString("calculate", s.toString());
                editor.commit();

            }
            catch (NumberFormatException e)
            { // Thrown if blank or no number
                ((TextView)findViewById(R.id.value)).setText("");
            }
        }
    }

}
