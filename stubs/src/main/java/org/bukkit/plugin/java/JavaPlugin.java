// Stand-in for the Paper server API: the base of a plugin. The stand-in server gives it its name
// and data folder (plugins/<name>/), then calls onLoad and onEnable.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(String name, Path dataFolder) {
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        return null;
    }

    /** Copies the plugin jar's own config.yml into the data folder, unless a file is there already. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults, so a missing key gives the
        // caller's def.
        config = FileConfiguration.load(dataFolder.resolve("config.yml"));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public Logger getLogger() {
        return logger;
    }
}
