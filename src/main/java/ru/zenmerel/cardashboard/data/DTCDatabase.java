/*
 * Gives read access to troublecodes.db, a prepackaged trouble-code database that SQLiteAssetHelper
 * opens from the app's assets, and looks up the description for a diagnostic code.
 */
package ru.zenmerel.cardashboard.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DTCDatabase extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "troublecodes.db";
    private static final int DATABASE_VERSION = 2;
    private static DTCDatabase mInstance = null;


    /**
     * Returns the description from the first matching trouble_codes row, or "UNKNOWN DTC" when no
     * row matches or the query throws.
     */
    public String getDtcDescription(String code) {
        String res = "UNKNOWN DTC";

        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.query("trouble_codes", new String[]{"description"}, "code=?", new String[]{code}, null, null, null);
            if (c.moveToFirst()) {
                res = c.getString(0);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Creates the shared instance on the first call from the application context; later calls
     * return it and ignore the argument.
     */
    public static DTCDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DTCDatabase(context.getApplicationContext());
        }
        return mInstance;
    }

    public DTCDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
