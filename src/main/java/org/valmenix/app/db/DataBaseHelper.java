/*
 * Keeps one process-wide SQLite helper whose schema comes from the cupboard library, with
 * VoiceMessage registered as its entity. initDB must run before getInstance, because getInstance
 * throws until the single instance exists. Creating that instance opens a writable connection at
 * once. On a fresh install this runs onCreate, which builds the tables and seeds one VoiceMessage
 * row. Every open then runs onOpen. The static connection kept from the constructor is what
 * getDatabase returns and what clearTables deletes through.
 */
package org.valmenix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.Calendar;
import java.util.Collection;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.utils.PreferenceHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    static {
        // Registration runs when the class loads, before any helper exists, so createTables and
        // getRegisteredEntities both see VoiceMessage.
        cupboard().register(VoiceMessage.class);
    }

    private static final String TAG = DataBaseHelper.class.getSimpleName();
    public static final String DB_NAME = "JaiGurudev.db";
    private static final int DB_VERSION = 1;
    private static DataBaseHelper mDataBaseHelper = null;
    private static SQLiteDatabase mDataBase = null;

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here, not lazily, makes onCreate, onUpgrade and onOpen run inside initDB.
        mDataBase = getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; later calls ignore their
     * Context.
     */
    public synchronized static void initDB(Context c) {
        if (mDataBaseHelper == null) {
            mDataBaseHelper = new DataBaseHelper(c);
        }
    }

    public static DataBaseHelper getInstance() throws IllegalStateException {
        if (mDataBaseHelper == null) {
            throw new IllegalStateException("Database Not Initialized");
        }
        return mDataBaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();

        VoiceMessage voiceMessage = new VoiceMessage();
        voiceMessage.setName("Morning-Daily.MP3");
        voiceMessage.setUrl("http://audio.example/Morning-4-AM-Voice-Call/Morning-Daily.MP3");
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so a day below 1 rolls back into the previous month: on the 1st,
        // day -1 becomes the second-to-last day of the month before.
        calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) - 2));
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // The alarm time is saved in preferences before the row is written, using the same
        // millisecond value as the play time.
        PreferenceHelper.setAlarmTime(voiceMessage.getPath(), calendar.getTimeInMillis());
        voiceMessage.setPlayTime(calendar.getTimeInMillis());
        cupboard().withDatabase(db).put(voiceMessage);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called only when DB_VERSION rises above the stored version; cupboard then alters tables
        // to match the registered entities.
        cupboard().withDatabase(db).upgradeTables();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                db.setMaxSqlCacheSize(SQLiteDatabase.MAX_SQL_CACHE_SIZE);
            }
        }
    }

    public void clearTables() {
        Collection<Class<?>> classes = cupboard().getRegisteredEntities();
        for (Class<?> clazz : classes) {
            // Deletes rows for each registered entity through the shared connection, leaving the
            // tables in place.
            cupboard().withDatabase(mDataBase).delete(clazz, "", new String[0]);
        }
    }

    public SQLiteDatabase getDatabase() {
        return mDataBase;
    }

}
