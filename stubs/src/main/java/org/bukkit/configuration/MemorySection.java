// Stand-in of Bukkit's MemorySection: the ConfigurationSection of nested maps read with dotted paths,
// with the getters SKDiscordLink calls and Bukkit's conversions (numbers and booleans to text, etc.).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> values;

    protected MemorySection() {
        this(new LinkedHashMap<>());
    }

    protected MemorySection(Map<String, Object> values) {
        this.values = values;
    }

    /** the value at a dotted path, or null */
    @Override
    public Object get(String path) {
        Object at = values;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> map)) return null;
            at = map.get(part);
        }
        return at;
    }

    @Override
    public boolean contains(String path) {return get(path) != null;}

    @Override
    public boolean isConfigurationSection(String path) {return get(path) instanceof Map;}

    /** a value, or null to remove; maps become sections */
    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> at = values;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                at.put(parts[i], next);
            }
            at = (Map<String, Object>) next;
        }
        if (value == null) at.remove(parts[parts.length - 1]);
        else at.put(parts[parts.length - 1], value instanceof Map<?, ?> map ? copy(map) : value);
    }

    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(String.valueOf(key), value instanceof Map<?, ?> inner ? copy(inner) : value));
        return out;
    }

    /** the keys of this section; deep lists every path below it, sections included */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof Map)
                for (String inner : getConfigurationSection(entry.getKey()).getKeys(true))
                    keys.add(entry.getKey() + "." + inner);
        }
        return keys;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new MemorySection((Map<String, Object>) map) : null;
    }

    @Override
    public String getString(String path) {return getString(path, null);}

    /** as Bukkit: a number or boolean gives its text, a section or list gives the fallback */
    @Override
    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? fallback : String.valueOf(value);
    }

    @Override
    public int getInt(String path, int fallback) {return get(path) instanceof Number n ? n.intValue() : fallback;}

    @Override
    public long getLong(String path, long fallback) {return get(path) instanceof Number n ? n.longValue() : fallback;}

    @Override
    public double getDouble(String path, double fallback) {return get(path) instanceof Number n ? n.doubleValue() : fallback;}

    @Override
    public boolean getBoolean(String path, boolean fallback) {return get(path) instanceof Boolean b ? b : fallback;}

    @Override
    public List<?> getList(String path) {return get(path) instanceof List<?> list ? list : null;}

    /** the list's entries as text, leaving out sections and lists */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path))
            if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(String.valueOf(o));
        return out;
    }

    /** the list's entries that are maps */
    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path))
            if (o instanceof Map<?, ?> map) out.add(map);
        return out;
    }
}
