/*
 * Opens zdetection.db at schema version 1 and makes sure Cupboard knows the five entity classes
 * before any table work. On first creation, Cupboard makes a table per entity. Unique indexes are
 * then added on the app whitelist package, the Wi-Fi whitelist BSSID and the settings key, and
 * default settings are inserted. On upgrade, Cupboard updates the tables to match the entity
 * classes.
 */
package com.prinevia.zdetection.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.AppWhitelist;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * The SDK's SQLite database: threats, the app and Wi-Fi whitelists, Wi-Fi connections and the
 * settings, one table per entity, mapped by Cupboard.
 */
public class ThreatLogHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zdetection.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Registers the entities with Cupboard, once.
     */
    public static synchronized void initialize() {
        // All five classes are registered together, so checking Threat stands for all of them. The
        // method is synchronized so that concurrent callers see one consistent registration.
        if (!cupboard().isRegisteredEntity(Threat.class)) {
            cupboard().register(Threat.class);
            cupboard().register(AppWhitelist.class);
            cupboard().register(WifiWhitelist.class);
            cupboard().register(WifiConnection.class);
            cupboard().register(ZConfig.class);
        }
    }

    public ThreatLogHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Registering in the constructor guarantees that the entities are known before onCreate or
        // onUpgrade asks Cupboard for tables.
        initialize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS appwhitelist_package ON AppWhitelist (packagename)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS wifiwhitelist_bssid ON WifiWhitelist (bssid)");
        // This unique index is what lets insertDefaultSettings skip keys that already exist.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS zconfig_key ON ZConfig (key)");
        // Runs after the indexes are made, since the conflict rule below depends on them.
        insertDefaultSettings(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard().withDatabase(db).upgradeTables();
    }

    /**
     * One row per setting that has none: the engine on, set by default, full event detail, every
     * severity reported.
     */
    public void insertDefaultSettings(SQLiteDatabase db) {
        for (ZConfigs key : ZConfigs.values()) {
            // DETECTION_ENGINE_STATE gets 1, LOCAL_EVENT_DETAIL gets 2, and the other three keys
            // get 0.
            int value = key == ZConfigs.DETECTION_ENGINE_STATE ? 1 : key == ZConfigs.LOCAL_EVENT_DETAIL ? 2 : 0;
            ContentValues cv = new ContentValues();
            cv.put("key", key.getTextKey());
            cv.put("value", value);
            // CONFLICT_IGNORE leaves an existing row and its value as they are. Calling this again
            // on an existing database therefore only adds keys that have no row yet.
            db.insertWithOnConflict("ZConfig", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
}
