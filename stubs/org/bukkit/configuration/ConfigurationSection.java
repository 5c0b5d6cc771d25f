/*
 * Stand-in for the Bukkit API's ConfigurationSection (and its MemorySection): nested sections under
 * dotted paths, lists, map lists, and the defaults of the root for absent keys.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /**
     * The deep flag is ignored and only this section's own keys are returned, whereas Bukkit with
     * deep true also lists the nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /** The value at the path, or else the root's default for it. */
    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
        }
        return value;
    }

    /**
     * An empty path looks up the key "" here, whereas Bukkit's MemorySection returns the section
     * itself.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            return value instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
        }
        return value != null ? value : def;
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        if (!(values.get(key) instanceof ConfigurationSection)) {
            if (value == null) return;
            createSection(key);
        }
        ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        if (dot < 0 || !(values.get(key) instanceof ConfigurationSection)) {
            values.put(key, new ConfigurationSection(root, fullPath.isEmpty() ? key : fullPath + "." + key));
        }
        ConfigurationSection child = (ConfigurationSection) values.get(key);
        return dot < 0 ? child : child.createSection(path.substring(dot + 1));
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, null);
        return value != null ? value.toString() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean bool ? bool : def;
    }

    /**
     * Any non-null item is added through toString here, whereas Bukkit keeps only strings and
     * primitive wrappers and skips maps and lists.
     */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object item : raw) if (item != null) list.add(item.toString());
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object item : raw) if (item instanceof Map<?, ?> map) list.add(map);
        }
        return list;
    }

    /** Fills this section from parsed YAML; nested maps become sections. */
    protected void setAll(Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) createSection(key.toString()).setAll(nested);
            else values.put(key.toString(), value);
        });
    }

    /** This section as plain maps, for writing YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
