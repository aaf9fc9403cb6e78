/*
 * Stores the dashboard's own data in cardashboard.db: key/value settings, nine OBD button
 * commands, two tables of app slots and the saved playlist. getInstance hands out one shared
 * helper, and each method opens the database itself, so callers need no setup order. Every write
 * runs inside a transaction. Every database method catches exceptions and prints them, and the
 * reads then return a default such as "", a partial list or the default buttons instead of
 * throwing.
 */
package ru.zenmerel.cardashboard.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.github.pires.obd.enums.AvailableCommandNames;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.classes.Apps;
import ru.zenmerel.cardashboard.classes.Audio;

public class SQLHelper extends SQLiteOpenHelper {
    /**
     * Raising this above a file's stored version makes SQLiteOpenHelper call onUpgrade; a new file
     * goes through onCreate instead.
     */
    static final String DB_NAME = "cardashboard.db";
    static final int DB_VERSION = 2;
    static final String TAG = "SQLHelper";
    private static SQLHelper mInstance = null;

    /**
     * Public constructor for a caller-chosen name and version; getInstance uses the private one
     * with DB_NAME and DB_VERSION.
     */
    public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Creates the shared helper on the first call; later calls return it and ignore the context.
     */
    public static SQLHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQLHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private SQLHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. It creates all five tables and seeds
     * the button and app rows, so any table added for existing files must also be created in
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique constraint on key; saveSetting keeps one row per key by looking it up before
        // inserting.
        db.execSQL("create table settings (key text, value text);");
        db.execSQL("create table apps (id int, packageName text);");
        db.execSQL("create table obd_buttons (id int, cmd text);");
        // apps_main starts empty; saveApp(int, String) adds its rows when they are first saved.
        db.execSQL("create table apps_main (id int, packageName text);");


        // Seeds nine button rows, ids 0 to 8, each with a default command name, in the same order
        // as the fallback list in loadOdbButtons.
        for (int i = 0; i < 9; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", i);
            switch (i) {
                case 0:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_LOAD.toString());
                    break;
                case 1:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_COOLANT_TEMP.toString());
                    break;
                case 2:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_RPM.toString());
                    break;
                case 3:
                    contentValues.put("cmd", AvailableCommandNames.SPEED.toString());
                    break;
                case 4:
                    contentValues.put("cmd", AvailableCommandNames.CONTROL_MODULE_VOLTAGE.toString());
                    break;
                case 5:
                    contentValues.put("cmd", AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.toString());
                    break;
                case 6:
                    contentValues.put("cmd", AvailableCommandNames.AMBIENT_AIR_TEMP.toString());
                    break;
                case 7:
                    contentValues.put("cmd", AvailableCommandNames.THROTTLE_POS.toString());
                    break;
                case 8:
                    contentValues.put("cmd", AvailableCommandNames.TROUBLE_CODES.toString());
                    break;
            }
            Log.v(TAG,"cmd init: " + contentValues.toString());
            db.insert("obd_buttons", null, contentValues);
        }

        // Seeds twelve empty app slots with ids 0 to 11 for the applications page.
        for (int i = 0; i < 12; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", i);
            contentValues.put("packageName", "");
            db.insert("apps", null, contentValues);
        }

        // savePlaylist inserts Audio.toContentValues() rows into this table, and loadPlayList
        // builds Audio objects from them.
        db.execSQL("create table playlist (data text, title text" +
                ", album text, artist text, playing int, duration int);");
    }


    /**
     * Returns one command name per obd_buttons row, in whatever order the query yields, since it
     * gives no ORDER BY.
     */
    public List<String> loadOdbButtons() {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor c = db.query("obd_buttons", new String[]{"*"}, null, null, null, null, null);
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex("cmd")));
                Log.d(TAG, "loadOdbButtons: " + c.getString(c.getColumnIndex("cmd")));
            }

            // Pads by exactly two entries, not up to nine: 7 rows give 9 names, and 3 rows give 5.
            if (result.size() < 9) {
                result.add(AvailableCommandNames.ENGINE_COOLANT_TEMP.toString());
                result.add(AvailableCommandNames.ENGINE_COOLANT_TEMP.toString());
            }

            c.close();
        } catch (Exception e) {
            // Drops any partial result and returns the nine default commands that onCreate seeds,
            // in the same order.
            result.clear();
            result.add(AvailableCommandNames.ENGINE_LOAD.toString());
            result.add(AvailableCommandNames.ENGINE_COOLANT_TEMP.toString());
            result.add(AvailableCommandNames.ENGINE_RPM.toString());
            result.add(AvailableCommandNames.SPEED.toString());
            result.add(AvailableCommandNames.CONTROL_MODULE_VOLTAGE.toString());
            result.add(AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.toString());
            result.add(AvailableCommandNames.AMBIENT_AIR_TEMP.toString());
            result.add(AvailableCommandNames.THROTTLE_POS.toString());
            result.add(AvailableCommandNames.TROUBLE_CODES.toString());
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Changes the command of the button with this id. If no row has that id, the update touches
     * nothing and no row is inserted.
     */
    public void updateOdbButton(int id, String cmd) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Log.d(TAG, "updateOdbButton: " + id);

            ContentValues cv = new ContentValues();
            cv.put("cmd", cmd);

            // endTransaction in the finally block commits only if setTransactionSuccessful ran, so
            // a failed update is rolled back.
            db.beginTransaction();
            db.update("obd_buttons", cv, "id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the int as decimal text, which getSetting(key, defaultValue) parses back.
     */
    public void saveSetting(String key, int value) {
        saveSetting(key, String.valueOf(value));
    }

    /**
     * Returns defaultValue when the key is missing (getSetting then yields ""), empty, or not a
     * valid int; for example "12a" makes parseInt throw, and the catch falls through to the
     * default.
     */
    public int getSetting(String key, int defaultValue) {
        try {
            String val = getSetting(key);
            if (val != null && !val.isEmpty()) {
                return Integer.parseInt(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Upserts by key: it updates the value if a row exists and otherwise inserts key and value.
     * The lookup and the write share one transaction, so they commit together.
     */
    public void saveSetting(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("value", value);

            Cursor c = db.query("settings", new String[]{"*"}, "key=?", new String[]{key}, null, null, null);
            if (c.moveToFirst()) {
                db.update("settings", cv, "key=?", new String[]{key});
            } else {
                cv.put("key", key);
                db.insert("settings", null, cv);
            }
            c.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the value of the first row with this key, or "" when there is none or the query
     * fails.
     */
    public String getSetting(String key) {
        String res = "";
        SQLiteDatabase db = getReadableDatabase();
        try {

            Cursor c = db.query("settings", new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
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
     * Replaces the whole saved playlist. The delete and all inserts share one transaction, so if
     * any step throws, the delete is rolled back too and the old list stays.
     */
    public void savePlaylist(List<Audio> audioList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL("delete from playlist;");

            for (Audio audio : audioList) {
                db.insert("playlist", null, audio.toContentValues());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one Audio per playlist row in query order. On failure it returns the items read
     * before the error.
     */
    public List<Audio> loadPlayList() {
        List<Audio> audioList = new ArrayList<>();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            Cursor c = readableDatabase.query("playlist", null, null, null, null, null, null);
            while (c.moveToNext()) {
                audioList.add(new Audio(c));
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audioList;
    }

    /**
     * Returns the packageName stored in apps_main for slot i, or "" if that slot has no row or the
     * query fails.
     */
    public String getMainApp(int i) {
        String res = "";
        SQLiteDatabase db = getReadableDatabase();
        try {

            Cursor c = db.query("apps_main", new String[]{"*"}, "id=?", new String[]{String.valueOf(i)}, null, null, null);
            if (c.moveToFirst()) {
                res = c.getString(c.getColumnIndex("packageName"));
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Upserts one apps_main slot by id in a single transaction, the same
     * lookup-then-update-or-insert pattern as saveSetting.
     */
    public void saveApp(int id, String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues cv;

            Cursor c = db.query("apps_main", new String[]{"*"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (c.moveToFirst()) {
                cv = new ContentValues();
                cv.put("packageName", packageName);
                db.update("apps_main", cv, "id=?", new String[]{String.valueOf(id)});
            } else {
                cv = new ContentValues();
                cv.put("packageName", packageName);
                cv.put("id", id);
                db.insert("apps_main", null, cv);
            }

            c.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts one apps row keyed by apps.getId(), writing all of apps.toContentValues() on both
     * the update and insert paths.
     */
    public void saveApp(Apps apps) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            Cursor c = db.query("apps", new String[]{"*"}, "id=?", new String[]{String.valueOf(apps.getId())}, null, null, null);
            if (c.moveToFirst()) {
                db.update("apps", apps.toContentValues(), "id=?", new String[]{String.valueOf(apps.getId())});
            } else {
                db.insert("apps", null, apps.toContentValues());
            }

            c.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns at most 12 apps rows ordered by id, matching the twelve seeded slots; a failure
     * yields the rows read so far.
     */
    public List<Apps> loadApps() {
        List<Apps> appsList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor c = db.query("apps", new String[]{"*"}, null, null, null, null, "id", "12");
            while (c.moveToNext()) {
                appsList.add(new Apps(c));
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appsList;
    }


    /**
     * For a file below version 2 it creates only apps_main; the other tables are expected to exist
     * already.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int old, int newVer) {
        if (old < 2) {
            sqLiteDatabase.execSQL("create table apps_main (id int, packageName text);");
        }
    }
}
