package com.syrelia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Strings and Serializable objects kept in one SharedPreferences file. Objects are written with
 * Java serialization and stored as Base64 text, so they survive a restart.
 */
public class LocalStore {

    private static final String PREFS_NAME = "sdk_local_store";

    private final SharedPreferences prefs;

    private LocalStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The data lives in the SharedPreferences file, so every instance sees the same values.
     */
    public static LocalStore getInstance(Context context) {
        return new LocalStore(context);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public void save(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            Logger.error("LocalStore", "save " + key + ": " + e);
        }
    }

    /**
     * Returns null when the key is absent or its value cannot be read back.
     */
    public Object getObject(String key) {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (Exception e) {
            Logger.error("LocalStore", "getObject " + key + ": " + e);
            return null;
        }
    }
}
