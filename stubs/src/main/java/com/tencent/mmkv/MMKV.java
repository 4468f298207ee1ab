// Working replacement for MMKV (com.tencent.mmkv), which is served only with Android native
// libraries that cannot load on the JVM. A real key-value store: kept in memory and saved to
// one file under the root path it is initialised with. It needs no native library, so it never
// calls the LibLoader it is given. Only the members this project calls.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV {
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final HashMap<String, Serializable> values = new HashMap<>();

    public static String initialize(String rootDir, LibLoader loader) {
        new File(rootDir).mkdirs();
        MMKV.rootDir = rootDir;
        return rootDir;
    }

    public static String initialize(Context context) {
        return initialize(context.getFilesDir().getAbsolutePath() + "/mmkv", null);
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        File file = new File(rootDir, "mmkv.default");
        if (defaultInstance == null || !defaultInstance.file.equals(file)) defaultInstance = new MMKV(file);
        return defaultInstance;
    }

    @SuppressWarnings("unchecked")
    private MMKV(File file) {
        this.file = file;
        if (!file.isFile()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values.putAll((Map<String, Serializable>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            // An unreadable file starts an empty store.
        }
    }

    private synchronized void put(String key, Serializable value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
        save();
    }

    private synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * Every change rewrites the whole map as one Java-serialized object, a format real MMKV does
     * not use, so a store file written by real MMKV cannot be read here and the constructor starts
     * that store empty.
     */
    private void save() {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + file, e);
        }
    }

    public boolean getBoolean(String key, boolean defValue) { return get(key, Boolean.class, defValue); }
    public MMKV putBoolean(String key, boolean value) { put(key, value); return this; }
    public int getInt(String key, int defValue) { return get(key, Integer.class, defValue); }
    public MMKV putInt(String key, int value) { put(key, value); return this; }
    public long getLong(String key, long defValue) { return get(key, Long.class, defValue); }
    public MMKV putLong(String key, long value) { put(key, value); return this; }
    public float getFloat(String key, float defValue) { return get(key, Float.class, defValue); }
    public MMKV putFloat(String key, float value) { put(key, value); return this; }
    public String getString(String key, String defValue) { return get(key, String.class, defValue); }
    public MMKV putString(String key, String value) { put(key, value); return this; }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> set = get(key, HashSet.class, null);
        return set != null ? new HashSet<>(set) : defValues;
    }

    public MMKV putStringSet(String key, Set<String> values) {
        put(key, values == null ? null : new HashSet<>(values));
        return this;
    }

    public double decodeDouble(String key) { return decodeDouble(key, 0.0); }
    public double decodeDouble(String key, double defaultValue) { return get(key, Double.class, defaultValue); }
    /**
     * The encode methods always return true here, while real MMKV's encode returns false when it
     * cannot write; in this stub a failed write throws IllegalStateException from save instead.
     */
    public boolean encode(String key, double value) { put(key, value); return true; }

    public byte[] decodeBytes(String key, byte[] defaultValue) {
        byte[] bytes = get(key, byte[].class, null);
        return bytes != null ? bytes.clone() : defaultValue;
    }

    public boolean encode(String key, byte[] value) {
        put(key, value == null ? null : value.clone());
        return true;
    }

    public boolean encode(String key, Parcelable value) {
        if (value == null) {
            put(key, null);
            return true;
        }
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        put(key, parcel.marshall());
        parcel.recycle();
        return true;
    }

    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        return decodeParcelable(key, tClass, null);
    }

    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass, T defaultValue) {
        byte[] bytes = get(key, byte[].class, null);
        if (bytes == null || tClass == null) return defaultValue;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) tClass.getField("CREATOR").get(null);
            return tClass.cast(creator.createFromParcel(parcel));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return defaultValue;
        } finally {
            parcel.recycle();
        }
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }
    public MMKV remove(String key) { put(key, null); return this; }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public int importFromSharedPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Set) {
                @SuppressWarnings("unchecked") Set<String> set = (Set<String>) v;
                putStringSet(e.getKey(), set);
            } else if (v instanceof Serializable) {
                put(e.getKey(), (Serializable) v);
            }
        }
        return all.size();
    }
}
