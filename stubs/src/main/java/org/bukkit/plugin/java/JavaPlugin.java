// Stand-in for the host API (Bukkit/Spigot), written for XPickup
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        // Set once here and never cleared, so isEnabled stays true during and after onDisable,
        // whereas Bukkit sets it to false before calling onDisable.
        this.enabled = true;
        if (resourceYaml("plugin.yml").get("commands") instanceof Map<?, ?> declared) {
            // Only the names under commands are registered; plugin.yml aliases are not, and
            // getCommand needs an exact match, whereas Bukkit also finds aliases and lowercases
            // the name.
            declared.keySet().forEach(name -> commands.put(String.valueOf(name), new PluginCommand(String.valueOf(name))));
        }
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // An exception attached to the record is dropped here, whereas Bukkit's plugin
                // logger prints its stack trace.
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.getConsoleSender().sendMessage("[" + getName() + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        resourceYaml("config.yml").forEach((key, value) -> config.addDefault(String.valueOf(key), value));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = classLoader.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            // An existing file with replace false is skipped silently, whereas Bukkit logs a
            // warning that the file already exists.
            if (replace || !out.exists()) {
                out.getParentFile().mkdirs();
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    private Map<?, ?> resourceYaml(String resourcePath) {
        try (InputStream in = classLoader.getResourceAsStream(resourcePath)) {
            Object loaded = in == null ? null : new Yaml().load(in);
            return loaded instanceof Map ? (Map<?, ?>) loaded : Map.of();
        } catch (IOException e) {
            return Map.of();
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return description.getName();
    }
}
