/*
 * Exposes detection settings, app and wifi whitelists, threat records and wifi connection records
 * through an Android content provider backed by a SQLite database, accessed through the Cupboard
 * library. query, insert, update and delete each call checkAccess first, then route on the
 * UriMatcher code to an internal method. The three write methods then notify observers on the
 * table's collection URI from getNotificationUri. When that URI is the settings URI or either
 * whitelist URI, notifyListeners builds one settings command from all three tables and hands it to
 * the native engine, and resets settings to defaults if that fails. Threat queries drop hidden
 * threat types, wrap results in ForensicJsonSanitizer, and pass caller selections through
 * encloseSelection.
 */
package com.prinevia.zdetection.db.contentprovider;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.core.SettingsBuilderMapper;
import com.prinevia.zdetection.core.ThreatTypeSets;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.apisecurity.SecurityHelper;
import com.prinevia.zdetection.apisecurity.ForensicJsonSanitizer;
import com.prinevia.zdetection.db.ThreatLogHelper;
import com.prinevia.zdetection.db.model.AppWhitelist;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Collection;
import java.util.Set;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * ContentProvider for detection settings, whitelists, threats and wifi connections.
 * Changes to settings and whitelists are forwarded to the native engine.
 */
public class ZDetectionProvider extends ContentProvider {
    static {
        // Runs once when the class is loaded, before onCreate constructs the helper below.
        ThreatLogHelper.initialize();
    }

    /**
     * Created in onCreate; each database access goes through it, readable for queries and writable
     * for changes.
     */
    private ThreatLogHelper dbHelper;
    /**
     * Built in onCreate; a URI that matches no pattern yields URI_TYPE_UNKNOWN (-1), which every
     * switch here sends to its default or throwing path.
     */
    private UriMatcher uriMatcher;
    /**
     * DIR codes name a whole table, ID, DBID, UUID and BSSID codes name one row keyed by a path
     * segment, and the THREAT_DIR_* codes name a filtered view by threat category.
     */
    private static final int URI_TYPE_UNKNOWN = -1;
    private static final int URI_TYPE_SETTINGS_DIR = 1;
    private static final int URI_TYPE_SETTINGS_ID = 2;
    private static final int URI_TYPE_WHITELIST_APP_DIR = 3;
    private static final int URI_TYPE_WHITELIST_APP_ID = 4;
    private static final int URI_TYPE_WHITELIST_WIFI_DIR = 5;
    private static final int URI_TYPE_WHITELIST_WIFI_ID = 6;
    private static final int URI_TYPE_THREAT_DIR = 7;
    private static final int URI_TYPE_THREAT_DBID = 8;
    private static final int URI_TYPE_THREAT_UUID = 9;
    private static final int URI_TYPE_SETTINGS_UPDATE_INTERNAL = 10;
    private static final int URI_TYPE_THREAT_DIR_NETWORK = 11;
    private static final int URI_TYPE_THREAT_DIR_DEVICE = 12;
    private static final int URI_TYPE_THREAT_DIR_APPS = 13;
    private static final int URI_TYPE_WIFI_CONNECTIONS_DIR = 14;
    private static final int URI_TYPE_WIFI_CONNECTION_BSSID = 15;


    /**
     * The authority is the host app's package name plus a fixed suffix, so each app embedding this
     * provider gets its own, e.g. package a.b gives a.b.zdetection.provider; if reading the
     * package name throws, a fixed authority is returned instead.
     */
    public static String getAuthority(Context context) {
        try {
            return context.getPackageName() + ".zdetection.provider";
        } catch (Exception e) {
            ZLog.infoException("Can't get current package name", e);
            return "com.prinevia.zdetection.zdetection.provider";
        }
    }

    /**
     * Root URI; getNotificationUri falls back to it for URIs that have no table-specific URI.
     */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + getAuthority(context));
    }

    public static Uri getContentUriSettings(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/settings");
    }

    /**
     * Inserting into this URI stores nothing; the insert only triggers a full settings push to the
     * native engine (see insertInternal).
     */
    public static Uri getContentUriSettingsUpdateInternal(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/settings_update_internal");
    }

    public static Uri getContentUriThreats(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats");
    }

    public static Uri getContentUriThreatsApps(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/apps");
    }

    public static Uri getContentUriThreatsDevice(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/device");
    }

    public static Uri getContentUriThreatsNetwork(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/threats/network");
    }

    public static Uri getContentUriWhitelistApp(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/appwhitelist");
    }

    public static Uri getContentUriWhitelistWifi(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/wifiwhitelist");
    }

    /**
     * Collection of wifi connection records; a single BSSID is addressed as wifi/bssid/<bssid>.
     */
    public static Uri getContentUriWifi(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/wifi");

    }

    @Override
    public boolean onCreate() {
        logMessage("start: onCreate");
        uriMatcher = new UriMatcher(URI_TYPE_UNKNOWN);
        uriMatcher.addURI(getAuthority(getContext()), "settings", URI_TYPE_SETTINGS_DIR);
        uriMatcher.addURI(getAuthority(getContext()), "settings/*", URI_TYPE_SETTINGS_ID);
        uriMatcher.addURI(getAuthority(getContext()), "appwhitelist", URI_TYPE_WHITELIST_APP_DIR);
        uriMatcher.addURI(getAuthority(getContext()), "appwhitelist/*", URI_TYPE_WHITELIST_APP_ID);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist", URI_TYPE_WHITELIST_WIFI_DIR);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist/*", URI_TYPE_WHITELIST_WIFI_ID);
        uriMatcher.addURI(getAuthority(getContext()), "threats", URI_TYPE_THREAT_DIR);
        uriMatcher.addURI(getAuthority(getContext()), "threats/id/*", URI_TYPE_THREAT_DBID);
        uriMatcher.addURI(getAuthority(getContext()), "threats/uuid/*", URI_TYPE_THREAT_UUID);
        uriMatcher.addURI(getAuthority(getContext()), "settings_update_internal", URI_TYPE_SETTINGS_UPDATE_INTERNAL);
        uriMatcher.addURI(getAuthority(getContext()), "threats/network", URI_TYPE_THREAT_DIR_NETWORK);
        uriMatcher.addURI(getAuthority(getContext()), "threats/apps", URI_TYPE_THREAT_DIR_APPS);
        uriMatcher.addURI(getAuthority(getContext()), "threats/device", URI_TYPE_THREAT_DIR_DEVICE);
        uriMatcher.addURI(getAuthority(getContext()), "wifi", URI_TYPE_WIFI_CONNECTIONS_DIR);
        uriMatcher.addURI(getAuthority(getContext()), "wifi/bssid/*", URI_TYPE_WIFI_CONNECTION_BSSID);

        dbHelper = new ThreatLogHelper(getContext());
        logMessage("end: onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logMessage("start: query: " + uri);
        // The caller is checked before any database work.
        checkAccess();
        Cursor result = internal_query(uri, projection, selection, selectionArgs, sortOrder);
        if (result != null) {
            // The collection-level URI is attached even for single-row cursors, e.g.
            // settings/<key> observes settings, because the write methods notify only collection
            // URIs.
            result.setNotificationUri(getContext().getContentResolver(), getNotificationUri(uri));
        }
        logMessage("end: query: " + uri);
        return result;
    }

    /**
     * Builds one Cupboard query per matcher code. Item URIs take their key from the path: index 1
     * for settings/<key> and the whitelists, index 2 for threats/id/<n>, threats/uuid/<u> and
     * wifi/bssid/<b>. The projection and sortOrder arguments are not applied, and the caller's
     * selection is used only by the threat list queries; unmatched URIs throw.
     */
    public Cursor internal_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logMessage("start: internal_query: " + uri);
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_SETTINGS_DIR:
                logMessage("end: internal_query: " + uri);
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class).getCursor();
            case URI_TYPE_SETTINGS_ID:
                logMessage("end: internal_query: " + uri);
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class).withSelection("key = ?", uri.getPathSegments().get(1)).getCursor();
            case URI_TYPE_THREAT_DIR: {
                // All-threats list: hidden types are excluded, and the caller's selection, if any,
                // is parenthesised and ANDed on.
                DatabaseCompartment.QueryBuilder<Threat> tempQb = cupboard().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                Collection<Integer> hiddenThreats = TRMHelper.INSTANCE.getHiddenThreatTypeIDs();
                boolean hasHidden = hiddenThreats.size() > 0;
                StringBuilder builder = new StringBuilder();
                // Worked case: hidden {3, 7} and selection x > ? give threatInternalId NOT IN
                // (3,7) AND (x > ?); with no hidden types and no selection no WHERE clause is set,
                // so every row comes back.
                if (hasHidden) {
                    builder.append("threatInternalId NOT IN (" + TextUtils.join(",", hiddenThreats) + ")");
                }
                if (!TextUtils.isEmpty(selection)) {
                    if (hasHidden) {
                        builder.append(" AND ");
                    }
                    // Parenthesising stops an OR inside the caller's text from escaping the
                    // hidden-type filter, since AND binds tighter than OR.
                    builder.append(encloseSelection(selection));
                }
                String where = builder.toString();
                if (!TextUtils.isEmpty(where)) {
                    tempQb.withSelection(where, selectionArgs);
                }
                logMessage("end: internal_query: " + uri);
                // Newest first; every threat cursor returned here is wrapped in
                // ForensicJsonSanitizer.
                return new ForensicJsonSanitizer(tempQb.orderBy("threatTime DESC").getCursor());
            }
            case URI_TYPE_THREAT_DBID: {
                logMessage("end: internal_query: " + uri);
                // Path threats/id/<n>: segment 2 is the row id and is bound as a parameter, not
                // spliced into the SQL.
                return new ForensicJsonSanitizer(cupboard().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class).withSelection(BaseColumns._ID + " = ?", uri.getPathSegments().get(2)).getCursor());
            }
            case URI_TYPE_THREAT_UUID: {
                logMessage("end: internal_query: " + uri);
                return new ForensicJsonSanitizer(cupboard().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class).withSelection("uuid = ?", uri.getPathSegments().get(2)).getCursor());
            }
            case URI_TYPE_THREAT_DIR_DEVICE:
            case URI_TYPE_THREAT_DIR_APPS:
            // Category lists keep only the category's type IDs that are not hidden, then AND on
            // the enclosed caller selection.
            case URI_TYPE_THREAT_DIR_NETWORK: {
                DatabaseCompartment.QueryBuilder<Threat> tempQb = cupboard().withDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                Set<Integer> threatTypeSet;
                if (uriMatcher.match(uri) == URI_TYPE_THREAT_DIR_NETWORK) {
                    threatTypeSet = ThreatTypeSets.getNetworkThreatTypeIds();
                } else if (uriMatcher.match(uri) == URI_TYPE_THREAT_DIR_APPS) {
                    threatTypeSet = ThreatTypeSets.getAppThreatTypeIds();
                } else {
                    threatTypeSet = ThreatTypeSets.getDeviceThreatTypeIds();
                }
                threatTypeSet.removeAll(TRMHelper.INSTANCE.getHiddenThreatTypeIDs());
                StringBuilder builder = new StringBuilder();
                // If every ID of the category is hidden, the list is empty and the clause becomes
                // IN (), which SQLite accepts and which matches no row.
                builder.append("threatInternalId  IN (" + TextUtils.join(",", threatTypeSet) + ")");
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND ");
                    builder.append(encloseSelection(selection));
                }
                logMessage("	6");
                tempQb.withSelection(builder.toString(), selectionArgs);
                logMessage("end: internal_query: " + uri);
                return new ForensicJsonSanitizer(tempQb.orderBy("threatTime DESC").getCursor());
            }
            case URI_TYPE_WHITELIST_APP_DIR:
                logMessage("end: internal_query: " + uri);
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(AppWhitelist.class).getCursor();
            case URI_TYPE_WHITELIST_APP_ID:
                logMessage("end: internal_query: " + uri);
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(AppWhitelist.class).withSelection("packagename = ?", uri.getPathSegments().get(1)).getCursor();
            case URI_TYPE_WHITELIST_WIFI_DIR:
                logMessage("end: internal_query: " + uri);
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class).getCursor();
            case URI_TYPE_WHITELIST_WIFI_ID:
                logMessage("end: internal_query: " + uri);
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class).withSelection("bssid = ?", uri.getPathSegments().get(1)).getCursor();
            case URI_TYPE_WIFI_CONNECTION_BSSID:
                logMessage("end: internal_query: " + uri);
                // Connection history for one BSSID, newest connection first.
                return cupboard().withDatabase(dbHelper.getReadableDatabase()).query(WifiConnection.class).withSelection("bssid = ?", uri.getPathSegments().get(2)).orderBy("connectTime DESC").getCursor();
            default:
                throw new RuntimeException("Unknown URI");
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_SETTINGS_DIR:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.settings";
            case URI_TYPE_SETTINGS_ID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.settings";
            case URI_TYPE_THREAT_DBID:
            case URI_TYPE_THREAT_UUID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.threat";
            case URI_TYPE_THREAT_DIR:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
            case URI_TYPE_WHITELIST_APP_DIR:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.appwhitelist";
            case URI_TYPE_WHITELIST_APP_ID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.appwhitelist";
            case URI_TYPE_WHITELIST_WIFI_DIR:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case URI_TYPE_WHITELIST_WIFI_ID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case URI_TYPE_WIFI_CONNECTIONS_DIR:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifi";
            case URI_TYPE_WIFI_CONNECTION_BSSID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi";
            default: {
                return null;
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logMessage("start: insert: " + uri);
        checkAccess();
        Uri result = null;
        try {
            result = insertInternal(uri, values);
            // Notification runs only after a successful write; for settings or whitelist URIs it
            // also pushes the full settings to the native engine.
            notifyListeners(getNotificationUri(uri));
            logMessage("end: insert: " + uri);
        } catch (SQLiteConstraintException e) {
            ZLog.infoException("Error trying to insert duplicate, ignoring...", e);
            logMessage("end: insert: " + uri);
        }
        return result;
    }

    /**
     * A table's collection URI and item URI both accept inserts into the same table. The returned
     * URI is built from the inserted key so that it matches the item pattern, e.g. bssid aa:bb
     * gives wifiwhitelist/aa:bb.
     */
    private Uri insertInternal(Uri uri, ContentValues values) {
        logMessage("start: insertInternal");
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_WHITELIST_APP_DIR:
            case URI_TYPE_WHITELIST_APP_ID:
                // App whitelist rows are built through the AppWhitelist constructor from the
                // context and package name, not stored straight from the values.
                AppWhitelist w = new AppWhitelist(getContext(), values.getAsString("packagename"));
                cupboard().withDatabase(dbHelper.getWritableDatabase()).put(w);
                logMessage("end: insertInternal");
                return Uri.parse(getContentUriWhitelistApp(getContext()) + "/" + values.getAsString("packagename"));
            case URI_TYPE_WHITELIST_WIFI_DIR:
            case URI_TYPE_WHITELIST_WIFI_ID:
                cupboard().withDatabase(dbHelper.getWritableDatabase()).put(WifiWhitelist.class, values);
                logMessage("end: insertInternal");
                return Uri.parse(getContentUriWhitelistWifi(getContext()) + "/" + values.getAsString("bssid"));
            case URI_TYPE_WIFI_CONNECTIONS_DIR:
                cupboard().withDatabase(dbHelper.getWritableDatabase()).put(WifiConnection.class, values);
                logMessage("end: insertInternal");
                return Uri.parse(getContentUriWifi(getContext()) + "/bssid/" + values.getAsString("bssid"));
            // Writes nothing; insert then calls notifyListeners with the settings URI, which
            // resends all settings to the native engine.
            case URI_TYPE_SETTINGS_UPDATE_INTERNAL: {
                logMessage("end: insertInternal");
                return getContentUriSettingsUpdateInternal(getContext());
            }
            case URI_TYPE_THREAT_DIR:
            case URI_TYPE_THREAT_DBID:
            case URI_TYPE_THREAT_UUID:
                // The forensic JSON passes through the sanitizer before storage, replacing the
                // caller's value in the same ContentValues.
                values.put("threatForensicJSON", ForensicJsonSanitizer.sanitize(values.getAsString("threatForensicJSON")));
                long id = cupboard().withDatabase(dbHelper.getWritableDatabase()).put(Threat.class, values);
                logMessage("end: insertInternal");
                // The new row id comes from put, e.g. 42 gives threats/id/42, which the
                // THREAT_DBID pattern matches.
                return Uri.parse(getContentUriThreats(getContext()) + "/id/" + id);
        }
        // Reached by any code without an insert case, including settings rows and the threat
        // category lists.
        throw new RuntimeException("Uri " + uri + " does not allow inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkAccess();
        logMessage("start: update: " + uri);
        // The long from updateInternal is narrowed to int, the return type ContentProvider
        // requires.
        int rows = (int) updateInternal(uri, values, selection, selectionArgs);
        notifyListeners(getNotificationUri(uri));
        logMessage("end: update: " + uri);
        return rows;
    }

    /**
     * Accepts updates only on single settings and whitelist rows and on the wifi connections
     * collection, where the caller's selection applies; every other code throws.
     */
    private long updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logMessage("start: updateInternal: " + uri);
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_SETTINGS_DIR:
                //doesn't support updating all settings
                throw new RuntimeException("Uri " + uri + " does not allow updates");
            case URI_TYPE_SETTINGS_ID:
                logMessage("updateInternal: pathsegment" + uri.getPathSegments().get(1));
                // Validation comes first: applySettingValue throws for an unknown key or an
                // out-of-range enum value, so no row is written then. A missing value unboxes from
                // null and throws NullPointerException.
                applySettingValue(uri.getPathSegments().get(1), values.getAsInteger("value"));
                // Changing the engine state also sets DETECTION_MODIFIED_FROM to 1 in a separate
                // update, before the requested row itself is written.
                if (uri.getPathSegments().get(1).equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())) {
                    ContentValues cv = new ContentValues();
                    cv.put("value", 1);

                    long updatedRows = cupboard().withDatabase(dbHelper.getWritableDatabase()).update(ZConfig.class, cv, "key = ?", ZConfigs.DETECTION_MODIFIED_FROM.getTextKey());
                    logMessage("Update detection modified from rows" + updatedRows);
                }
                logMessage("end: updateInternal: " + uri);
                // The returned count covers only the requested key, not the extra
                // DETECTION_MODIFIED_FROM update.
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).update(ZConfig.class, values, "key = ?", uri.getPathSegments().get(1));
            case URI_TYPE_WHITELIST_APP_DIR:
                throw new RuntimeException("Uri " + uri + " does not allow updates");
            // For item URIs only the row the path key names changes, as in deleteInternal.
            case URI_TYPE_WHITELIST_APP_ID:
                logMessage("end: updateInternal: " + uri);
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).update(AppWhitelist.class, values, "packagename = ?", uri.getPathSegments().get(1));
            case URI_TYPE_WHITELIST_WIFI_DIR:
                throw new RuntimeException("Uri " + uri + " does not allow updates");
            case URI_TYPE_WHITELIST_WIFI_ID:
                logMessage("end: updateInternal: " + uri);
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).update(WifiWhitelist.class, values, "bssid = ?", uri.getPathSegments().get(1));
            case URI_TYPE_WIFI_CONNECTIONS_DIR:
                logMessage("end: updateInternal: " + uri);
                // Collection update: the caller's selection decides which connection rows change.
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).update(WifiConnection.class, values, selection, selectionArgs);
            case URI_TYPE_WIFI_CONNECTION_BSSID:
            case URI_TYPE_THREAT_DIR:
            case URI_TYPE_THREAT_DBID:
            case URI_TYPE_THREAT_UUID:
            default:
                throw new RuntimeException("Uri " + uri + " does not allow updates");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkAccess();
        logMessage("start: delete: " + uri);
        int rows = (int) deleteInternal(uri, selection, selectionArgs);
        notifyListeners(getNotificationUri(uri));
        logMessage("end: delete: " + uri);
        return rows;
    }

    /**
     * Whitelist collection URIs pass the caller's selection through, and item URIs delete by the
     * path key. Settings, wifi connections and single threats by id or uuid cannot be deleted.
     */
    private long deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        logMessage("start: deleteInternal: " + uri);
        int count = 0;
        int matcher_result = uriMatcher.match(uri);
        switch (matcher_result) {
            case URI_TYPE_WHITELIST_APP_DIR:
                logMessage("end: deleteInternal: " + uri);
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(AppWhitelist.class, selection, selectionArgs);
            case URI_TYPE_WHITELIST_APP_ID:
                logMessage("end: deleteInternal: " + uri);
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(AppWhitelist.class, "packagename = ?", uri.getPathSegments().get(1));
            case URI_TYPE_WHITELIST_WIFI_DIR:
                logMessage("end: deleteInternal: " + uri);
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(WifiWhitelist.class, selection, selectionArgs);
            case URI_TYPE_WHITELIST_WIFI_ID:
                logMessage("end: deleteInternal: " + uri);
                return cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(WifiWhitelist.class, "bssid = ?", uri.getPathSegments().get(1));
            // Threats can only be cleared all at once; the caller's selection is not used.
            case URI_TYPE_THREAT_DIR:
                int pathSize = uri.getPathSegments().size();
                if (pathSize != 1) {
                    throw new RuntimeException("Uri " + uri + " does not allow individual deletes.");
                }
                logMessage("Deleting all threats...");
                QueryResultIterable<Threat> forensicsResult = null;
                try {
                    // Rows are deleted one entity at a time while iterating, and each adds one to
                    // count, so three loaded threats return 3.
                    forensicsResult = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(Threat.class).query();
                    for (Threat threat : forensicsResult) {
                        count++;
                        cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(threat);
                    }
                } finally {
                    if (forensicsResult != null) {
                        forensicsResult.close();
                    }
                }
                logMessage("Deleted: " + count);
                logMessage("end: deleteInternal: " + uri);
                return count;
            default:
                throw new RuntimeException("Uri " + uri + " does not allow deletes. Match=" + matcher_result);
        }
    }

    /**
     * Maps a URI to its table's collection URI so one notification reaches every observer of that
     * table. The threat category codes reach the default root URI. notifyListeners compares
     * against the settings and whitelist URIs, so only those three results trigger a native
     * settings push.
     */
    private Uri getNotificationUri(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case URI_TYPE_SETTINGS_DIR:
            case URI_TYPE_SETTINGS_ID:
            case URI_TYPE_SETTINGS_UPDATE_INTERNAL:
                return getContentUriSettings(getContext());
            case URI_TYPE_WHITELIST_APP_DIR:
            case URI_TYPE_WHITELIST_APP_ID:
                return getContentUriWhitelistApp(getContext());
            case URI_TYPE_WHITELIST_WIFI_DIR:
            case URI_TYPE_WHITELIST_WIFI_ID:
                return getContentUriWhitelistWifi(getContext());
            case URI_TYPE_THREAT_DBID:
            case URI_TYPE_THREAT_UUID:
            case URI_TYPE_THREAT_DIR:
                return getContentUriThreats(getContext());
            case URI_TYPE_WIFI_CONNECTIONS_DIR:
            case URI_TYPE_WIFI_CONNECTION_BSSID:
                return getContentUriWifi(getContext());
            default:
                return getContentUri(getContext());
        }
    }

    /**
     * From API 19 (KITKAT) getCallingPackage exists and is handed to SecurityHelper with the
     * context; older versions use the context-only overload. Whether access is refused is decided
     * inside SecurityHelper.
     */
    private void checkAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SecurityHelper.INSTANCE.checkAccessAllowed(getContext(), getCallingPackage());
        } else {
            SecurityHelper.INSTANCE.checkAccessAllowed(getContext());
        }
    }

    /**
     * Throws only when key is the key this check is for and the looked-up enum value is null; for
     * any other key it does nothing, so one value can be run through several checks in a row.
     */
    private void validateSetting(ZConfigs key, ZConfigs targetKey, Enum enumerationValue) {
        if (key == targetKey && enumerationValue == null) {
            throw new RuntimeException("Invalid settings value for key:" + key);
        }
    }

    /**
     * The thread name tells apart calls from different threads, since a provider can be entered
     * concurrently.
     */
    private void logMessage(String message) {
        ZLog.i("ZDetectionProvider(" + Thread.currentThread().getName() + "): " + message);
    }

    private static String encloseSelection(String selection) {
        int depth = 0;
        char quote = 0;
        for (int idx = 0; idx < selection.length(); idx++) {
            char c = selection.charAt(idx);
            char next = idx + 1 < selection.length() ? selection.charAt(idx + 1) : 0;
            // Inside a quote only the matching closing character counts, so ; or ) within 'a;b)'
            // is ignored; a doubled '' closes and at once reopens the quote, which ends in the
            // same state.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '[') {
                // A bracket-quoted identifier is closed by ']', not by another '['.
                quote = ']';
            } else if ((c == '-' && next == '-') || (c == '/' && next == '*') || c == ';') {
                throw new IllegalArgumentException("Invalid selection: " + selection);
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                throw new IllegalArgumentException("Invalid selection: " + selection);
            }
        }
        if (depth != 0 || quote != 0) {
            throw new IllegalArgumentException("Invalid selection: " + selection);
        }
        // Example: a = ? OR b = 'x;y' passes and returns (a = ? OR b = 'x;y').
        return "(" + selection + ")";
    }

    /**
     * Resolves the text key to a ZConfigs constant by a linear scan, then checks the integer
     * against the protobuf enum belonging to that key. Keys with no check here accept any integer.
     */
    private void applySettingValue(String key, int value) {
        ZConfigs thisKey = null;
        for (ZConfigs k : ZConfigs.values()) {
            if (k.getTextKey().equals(key)) {
                thisKey = k;
            }
        }
        // A key that no ZConfigs constant carries throws here, before updateInternal writes
        // anything.
        if (thisKey == null) {
            throw new RuntimeException("Invalid settings key: " + key);
        }

        //Throw if the integer value is not a discrete protobuf enum value for its key.
        ZipsZcloud.zEventSendApplicationSettings.engine_state stateValue = ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(value);
        // Protobuf valueOf(int) returns null for a number with no constant, which validateSetting
        // turns into an exception only for the matching key; an unknown number throws for the
        // engine state but passes for an unrelated key.
        validateSetting(thisKey, ZConfigs.DETECTION_ENGINE_STATE, stateValue);
        ZipsZcloud.zEventSendApplicationSettings.engine_modification_source mfValue = ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(value);
        validateSetting(thisKey, ZConfigs.DETECTION_MODIFIED_FROM, mfValue);
        ZipsZcloud.zEventSendApplicationSettings.event_detail detailValue = ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(value);
        validateSetting(thisKey, ZConfigs.LOCAL_EVENT_DETAIL, detailValue);
        ZipsZcloud.zEventSendApplicationSettings.event_severity valueSeverity = ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value);
        // Local and remote severity share the event_severity enum, so one lookup serves both
        // checks.
        validateSetting(thisKey, ZConfigs.LOCAL_EVENT_SEVERITY, valueSeverity);
        validateSetting(thisKey, ZConfigs.REMOTE_EVENT_SEVERITY, valueSeverity);
    }

    /**
     * Each call reads all settings, the app whitelist and the wifi whitelist on the caller's
     * thread, so a failure reaches notifyListeners, and sends them in one command, timestamped in
     * milliseconds.
     */
    private void sendSettingsToNative() {
        // Built and then run directly on the calling thread, not posted elsewhere.
        Runnable settingsSender = new Runnable() {
            @Override
            public void run() {
                logMessage("Sending app settings to native");
                ZipsZcloud.zEventSendApplicationSettings.Builder localSettings = ZipsZcloud.zEventSendApplicationSettings.newBuilder();

                //Load all the settings from the database
                QueryResultIterable<ZConfig> zConfigs = cupboard().withDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class).query();
                try {
                    for (ZConfig setting : zConfigs) {
                        SettingsBuilderMapper.applyConfig(localSettings, setting);
                    }
                } finally {
                    // Each query result holds a cursor and is closed in finally, so a failed
                    // mapping does not leave it open before notifyListeners retries.
                    zConfigs.close();
                }

                //Load all the whitelisted applications from the database
                QueryResultIterable<AppWhitelist> appWhitelists = cupboard().withDatabase(dbHelper.getReadableDatabase()).query(AppWhitelist.class).query();
                try {
                    for (AppWhitelist wl : appWhitelists) {
                        // Concatenating with "" turns a null field into the text "null", since
                        // protobuf string setters reject null.
                        ZipsZcloud.zEventSendApplicationSettings.app_whitelist entry = ZipsZcloud.zEventSendApplicationSettings.app_whitelist.newBuilder().setPackageName("" + wl.packagename).setSignature("" + wl.signature).setUid(wl.uid).build();
                        localSettings.addApplicationWhitelist(entry);
                    }
                } finally {
                    appWhitelists.close();
                }

                //Load all the whitelisted bssids from the database
                QueryResultIterable<WifiWhitelist> wifiWhitelists = cupboard().withDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class).query();
                try {
                    for (WifiWhitelist wl : wifiWhitelists) {
                        localSettings.addBssidWhitelist(wl.bssid);
                    }
                } finally {
                    wifiWhitelists.close();
                }

                // The settings message is nested in a zIPSCommand and sent under the
                // COMMAND_CONTENT_PROVIDER_SETTINGS name.
                ZipsInternal.zCommandContentProviderSettings settings = ZipsInternal.zCommandContentProviderSettings.newBuilder().setLocalSettings(localSettings).setTimestamp(System.currentTimeMillis()).build();
                ZipsInternal.zIPSCommand command = ZipsInternal.zIPSCommand.newBuilder().setResponseContentProviderSettings(settings).build();
                Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, command);
                logMessage("Done: Sending app settings to native");
            }
        };

        // Because the runnable is invoked directly, any exception from the reads or the building
        // reaches notifyListeners, which catches it.
        settingsSender.run();
    }

    /**
     * ContentResolver observers are notified first, so they see the change even if the native push
     * fails. For settings and whitelist URIs the full settings are then pushed. If that throws,
     * every settings row is deleted, the helper reinserts defaults and the push is tried once
     * more, and a second failure is only logged. Whitelist rows are not reset.
     */
    private void notifyListeners(Uri notifyUri) {
        logMessage("Start: Notifying listeners about content provider changes: notifyUri=" + notifyUri);
        getContext().getContentResolver().notifyChange(notifyUri, null);
        //only send settings in if this is notifying about settings or whitelist changes.
        if (notifyUri.equals(getContentUriSettings(getContext())) || notifyUri.equals(getContentUriWhitelistApp(getContext()))
                || notifyUri.equals(getContentUriWhitelistWifi(getContext()))) {
            try {
                sendSettingsToNative();
            } catch (Exception e) {
                ZLog.errorException("Error sending content settings to native - invalid setting has been set in content provider", e);
                ZLog.w("Resetting content provider to default settings");
                // A null selection deletes every settings row before the defaults go in, so none
                // of the rejected values remain.
                cupboard().withDatabase(dbHelper.getWritableDatabase()).delete(ZConfig.class, null);
                dbHelper.insertDefaultSettings(dbHelper.getWritableDatabase());
                try {
                    sendSettingsToNative();
                } catch (Exception ex) {
                    ZLog.errorException("Error sending content settings to native - reset settings failed", ex);
                }
            }
        }
        logMessage("End: Notifying listeners about content provider changes: notifyUri=" + notifyUri);
    }
}
