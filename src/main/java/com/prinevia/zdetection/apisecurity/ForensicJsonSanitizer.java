package com.prinevia.zdetection.apisecurity;

import android.database.Cursor;
import android.database.CursorWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps threat forensic data a well-formed JSON object, both when it is stored and when a threat
 * cursor is read: anything else reads as "{}".
 */
public class ForensicJsonSanitizer extends CursorWrapper {
    private static final String COLUMN = "threatForensicJSON";

    public ForensicJsonSanitizer(Cursor cursor) {
        super(cursor);
    }

    @Override
    public String getString(int columnIndex) {
        String value = super.getString(columnIndex);
        return COLUMN.equals(getColumnName(columnIndex)) ? sanitize(value) : value;
    }

    public static String sanitize(String json) {
        if (json == null) {
            return "{}";
        }
        try {
            return new JSONObject(json).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
