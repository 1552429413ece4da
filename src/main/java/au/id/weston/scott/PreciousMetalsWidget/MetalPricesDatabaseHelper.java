/*
 * Creates the SQLite schema for the "prices" table, with one row per currency and metal holding
 * ask, bid and an update time. The column-name constants are package-visible so that readers such
 * as PreciousMetals can build queries against the same names.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MetalPricesDatabaseHelper extends SQLiteOpenHelper
{	
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade discards all stored prices.
     */
    private static final int DATABASE_VERSION = 1;
	private static final String TAG = "goldPrices";

	private static final String DATABASE_NAME = "prices.db";
	static final String TABLE_NAME = "prices";
	static final String COLUMN_METAL = "METAL";
	static final String COLUMN_ASK = "ASK";
	static final String COLUMN_BID = "BID";
	static final String COLUMN_CURRENCY = "MONEY";
	static final String COLUMN_UPDATED = "UPDATED";
	

	/**
	 * Constructor
	 */
    public MetalPricesDatabaseHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Create the required database schema
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // The composite primary key allows at most one row per (MONEY, METAL) pair, so a lookup on
        // both columns returns zero or one row.
        db.execSQL("CREATE TABLE " + TABLE_NAME +" ("+
                COLUMN_CURRENCY + " TEXT," + 
                COLUMN_METAL + " TEXT,"+ 
                COLUMN_ASK + " FLOAT," +
                COLUMN_BID + " FLOAT," +
                COLUMN_UPDATED + " INTEGER," +
                "PRIMARY KEY (" + COLUMN_CURRENCY + "," + COLUMN_METAL + ")" +
                ");");        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Old rows are dropped, not migrated, so the table is empty until prices are written
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
