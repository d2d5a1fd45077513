package com.melvovio.app.utils;

import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;

/**
 * One database or JSON row: column name to string value. A NULL column is kept as a null value.
 * map, data and fields are other names for the same map as values.
 */
public class DataRow {

    public final HashMap<String, String> values = new HashMap<>();
    public final HashMap<String, String> map = values;
    public final HashMap<String, String> data = values;
    public final HashMap<String, String> fields = values;

    public DataRow() {
    }

    public DataRow(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            values.put(columns[i], cursor.getString(i));
        }
    }

    public String getString(String key) {
        return values.get(key);
    }

    /**
     * The default is used when the column is missing or NULL.
     */
    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String get(String key) {
        return getString(key);
    }

    public String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public String getValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getOrDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getValueOrDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getStringOr(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getColumn(String key) {
        return getString(key);
    }

    public String getRaw(String key) {
        return getString(key);
    }

    public Spanned getHtml(String key) {
        return Html.fromHtml(getString(key, ""));
    }

    /**
     * The first value among the keys that is not blank, or "" when all are blank.
     */
    public String getFirstNonEmpty(String... keys) {
        for (String key : keys) {
            if (!TextHelper.isBlank(values.get(key))) {
                return values.get(key);
            }
        }
        return "";
    }

    /**
     * True for any value that is not blank, "0" or "false".
     */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        return !TextHelper.isBlank(value) && !"0".equals(value) && !"false".equalsIgnoreCase(value);
    }

    public Field getField(String key) {
        return new Field(values.get(key));
    }

    public boolean has(String key) {
        return hasValue(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public boolean contains(String key) {
        return has(key);
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public boolean hasField(String key) {
        return has(key);
    }

    public boolean isSet(String key) {
        return has(key);
    }

    public boolean hasValue(String key) {
        return !TextHelper.isBlank(values.get(key));
    }

    /**
     * One column's value; getText and getValue both give the stored string.
     */
    public static class Field {
        private final String value;

        public Field(String value) {
            this.value = value;
        }

        public String getText() {
            return value;
        }

        public String getValue() {
            return value;
        }
    }
}
