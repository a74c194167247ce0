// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object loaded = new Yaml().load(reader);
                // A non-map top level is silently ignored here; Bukkit logs it as a load error.
                if (loaded instanceof Map) {
                    config.values = (Map<String, Object>) loaded;
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }
}
