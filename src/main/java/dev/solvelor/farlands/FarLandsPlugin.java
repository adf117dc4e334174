/*
 * Reads the config into a settings record when the plugin loads and gives the server a new
 * generator that uses those settings whenever a world asks for one. A flag records whether any
 * world asked, and shortly after enabling the plugin logs a warning if none has.
 */
package dev.solvelor.farlands;

import org.bukkit.Bukkit;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FarLandsPlugin extends JavaPlugin {
    private FarLandsSettings settings;
    private boolean generatorSupplied;

    @Override
    public void onLoad() {
        saveDefaultConfig();
        reloadInternal();
    }

    @Override
    public void onEnable() {
        // The null checks here and in getDefaultWorldGenerator make sure settings exist even if
        // loading did not produce them first.
        if (settings == null) {
            reloadInternal();
        }

        getLogger().info("Enabled. No commands are registered. Far Lands start at +/-" + settings.farlandsStart() + ".");

        // 40 ticks is about two seconds at 20 ticks per second, which gives the worlds time to
        // request their generators.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!generatorSupplied) {
                getLogger().warning("The generator was NOT requested by Paper yet. Check server-root/bukkit.yml: worlds.<level-name>.generator: FarLandsPaper");
                getLogger().warning("If your server.properties level-name is not 'world', use that name instead of 'world' in bukkit.yml.");
            }
        }, 40L);
    }

    @Nullable
    @Override
    public ChunkGenerator getDefaultWorldGenerator(@NotNull String worldName, @Nullable String id) {
        if (settings == null) {
            saveDefaultConfig();
            reloadInternal();
        }

        generatorSupplied = true;
        getLogger().info("Supplying Far Lands generator for world '" + worldName + "' with id '" + id + "'. Far Lands start at +/-" + settings.farlandsStart() + ".");
        // Each world gets its own generator, but all of them share the same settings record.
        return new FarLandsGenerator(this, settings);
    }

    private void reloadInternal() {
        reloadConfig();
        settings = FarLandsSettings.from(getConfig());
    }
}
