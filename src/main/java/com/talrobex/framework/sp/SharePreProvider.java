/*
 * Lets callers read and write PrefsStore values through ContentResolver calls, keyed by the type,
 * key, value, value_def and file_name columns. update performs a typed write, and insert performs
 * a typed read whose result comes back inside the returned Uri's path. query, getType and delete
 * do nothing and return null or 0.
 */
package com.talrobex.framework.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrobex.dorvizo.App;

import prefs.PrefsStore;

/**
 * SharePre ContentProvider支持
 * 不要用于密钥等敏感数据
 */
public class SharePreProvider extends ContentProvider {
    private static final String providerUri;

    static {
        providerUri = "content://" + App.instance.getPackageName() + ".provider.sp";
    }

    private static String typeColumn = "type";
    private static String keyColumn = "key";
    private static String valueColumn = "value";
    private static String defaultValueColumn = "value_def";
    private static String fileNameColumn = "file_name";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Reads are served by insert, not here.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    // type: 1 String, 2 Boolean, 3 Integer, 4 Long, 5 Float, 6 Double
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {

        // Writes only when values and a context are present; a missing type column fails on
        // unboxing, an unknown type writes nothing, and the result is 0 in every case. Example:
        // type 3, key k, value 5, file_name f calls PrefsStore.putInt(k, 5, f).
        if (values != null && getContext() != null) {
            int type = values.getAsInteger(typeColumn);
            switch (type) {
                case 1:
                    PrefsStore.putString(values.getAsString(keyColumn), values.getAsString(valueColumn), values.getAsString(fileNameColumn));
                    break;
                case 2:
                    PrefsStore.putBoolean(values.getAsString(keyColumn), values.getAsBoolean(valueColumn), values.getAsString(fileNameColumn));
                    break;
                case 3:
                    PrefsStore.putInt(values.getAsString(keyColumn), values.getAsInteger(valueColumn), values.getAsString(fileNameColumn));
                    break;
                case 4:
                    PrefsStore.putLong(values.getAsString(keyColumn), values.getAsLong(valueColumn), values.getAsString(fileNameColumn));
                    break;
                case 5:
                    PrefsStore.putFloat(values.getAsString(keyColumn), values.getAsFloat(valueColumn), values.getAsString(fileNameColumn));
                    break;
                case 6:
                    PrefsStore.putDouble(values.getAsString(keyColumn), values.getAsDouble(valueColumn), values.getAsString(fileNameColumn));
                    break;
            }
        }
        return 0;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Returns null without reading when there is no context or no values.
        if (getContext() == null || values == null) {
            return null;
        }
        int type = values.getAsInteger(typeColumn);
        // Left empty for an unknown type, which gives a Uri ending in a slash.
        String value = "";
        switch (type) {
            case 1:
                value += PrefsStore.getString(values.getAsString(keyColumn), values.getAsString(defaultValueColumn), values.getAsString(fileNameColumn));
                break;
            case 2:
                // Concatenation turns the result into text, e.g. Boolean true becomes "true" and a
                // float 1.5 becomes "1.5".
                value += PrefsStore.getBoolean(values.getAsString(keyColumn), values.getAsBoolean(defaultValueColumn), values.getAsString(fileNameColumn));
                break;
            case 3:
                value += PrefsStore.getInt(values.getAsString(keyColumn), values.getAsInteger(defaultValueColumn), values.getAsString(fileNameColumn));
                break;
            case 4:
                value += PrefsStore.getLong(values.getAsString(keyColumn), values.getAsLong(defaultValueColumn), values.getAsString(fileNameColumn));
                break;
            case 5:
                value += PrefsStore.getFloat(values.getAsString(keyColumn), values.getAsFloat(defaultValueColumn), values.getAsString(fileNameColumn));
                break;
            case 6:
                value += PrefsStore.getDouble(values.getAsString(keyColumn), values.getAsDouble(defaultValueColumn), values.getAsString(fileNameColumn));
                break;
        }
        // Uri.encode percent-escapes the value so it stays one path segment, e.g. a/b becomes
        // a%2Fb, and it can be read back as the decoded last segment.
        return Uri.parse(providerUri + "/" + Uri.encode(value));
    }


    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Deletion is not supported; nothing is removed and 0 is returned.
        return 0;
    }
}
