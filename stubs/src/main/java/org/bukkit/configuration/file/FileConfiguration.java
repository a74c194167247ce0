// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration implements ConfigurationSection {
    Map<String, Object> values = new LinkedHashMap<>();
    Map<String, Object> defaults = new LinkedHashMap<>();
    final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public FileConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        Map<String, Object> out = options.copyDefaults ? merge(defaults, values) : values;
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(out), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> merged = new LinkedHashMap<>(base);
        over.forEach((key, value) -> merged.merge(key, value, (a, b) -> a instanceof Map && b instanceof Map
                ? merge((Map<String, Object>) a, (Map<String, Object>) b) : b));
        return merged;
    }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> map, String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        }
        return value;
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every element becomes text here, where Bukkit keeps only strings and primitive
            // wrappers.
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map)) {
            return null;
        }
        YamlConfiguration section = new YamlConfiguration();
        section.values = find(values, path) instanceof Map ? (Map<String, Object>) find(values, path) : new LinkedHashMap<>();
        section.defaults = find(defaults, path) instanceof Map ? (Map<String, Object>) find(defaults, path) : new LinkedHashMap<>();
        return section;
    }

    @Override
    public boolean isSet(String path) {
        // Only loaded values count here; with copyDefaults on, Bukkit's isSet counts defaults too.
        return find(values, path) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addDefault(String path, Object value) {
        Map<String, Object> map = defaults;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        map.put(keys[keys.length - 1], value);
    }
}
