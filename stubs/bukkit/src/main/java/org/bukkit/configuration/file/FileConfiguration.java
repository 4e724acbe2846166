// Stand-in of the Bukkit API (no registry serves it): values and defaults under dotted paths, in nested maps.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {

    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return find(values, path) != null;
    }

    public String getString(String path) {
        Object def = find(defaults, path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = find(values, path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, find(defaults, path) instanceof Boolean def && def);
    }

    public boolean getBoolean(String path, boolean def) {
        return find(values, path) instanceof Boolean value ? value : def;
    }

    /**
     * Every entry becomes text through String.valueOf, so a null item gives "null" and a map its
     * toString; Bukkit keeps only strings and primitive wrappers and skips the rest.
     */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /**
     * A null value is stored as null here; Bukkit removes the key instead.
     */
    public void set(String path, Object value) {
        put(values, path, value);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Map<?, ?> map, String path) {
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) {
                return null;
            }
            current = section.get(key);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) {
                map.put(keys[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(keys[i]);
        }
        map.put(keys[keys.length - 1], value);
    }

    /** Puts every default that has no value of its own into the values, as copyDefaults asks. */
    @SuppressWarnings("unchecked")
    protected static void copy(Map<String, Object> from, Map<String, Object> into) {
        from.forEach((key, value) -> {
            if (value instanceof Map && into.get(key) instanceof Map) {
                copy((Map<String, Object>) value, (Map<String, Object>) into.get(key));
            } else {
                into.putIfAbsent(key, value);
            }
        });
    }
}
