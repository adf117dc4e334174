/*
 * Holds every generator option as one immutable record. from() reads each key under "generator."
 * from the plugin config and falls back to a built-in default when the key is missing. A
 * farlands-start of 0 or less makes the whole world far lands, and a transition-blocks value of 0
 * switches from the base terrain straight to full far-lands terrain at the start distance. The
 * three vanilla-before-farlands flags only affect chunks that lie entirely inside the start
 * distance.
 */
package dev.solvelor.farlands;

import org.bukkit.configuration.file.FileConfiguration;

public record FarLandsSettings(
        long seed,
        int farlandsStart,
        int transitionBlocks,
        int seaLevel,
        int minTerrainY,
        int maxTerrainY,
        double wallFrequency,
        double chaosScale,
        boolean water,
        boolean caves,
        boolean bedrockFloor,
        boolean vanillaStructuresBeforeFarlands,
        boolean vanillaDecorationsBeforeFarlands,
        boolean vanillaCavesBeforeFarlands
) {
    public static FarLandsSettings from(FileConfiguration config) {
        return new FarLandsSettings(
                config.getLong("generator.seed", 8675309L),
                config.getInt("generator.farlands-start", 12_550_821),
                config.getInt("generator.transition-blocks", 0),
                config.getInt("generator.sea-level", 63),
                config.getInt("generator.min-terrain-y", 0),
                config.getInt("generator.max-terrain-y", 319),
                config.getDouble("generator.wall-frequency", 19.0),
                config.getDouble("generator.chaos-scale", 1.0),
                config.getBoolean("generator.water", true),
                config.getBoolean("generator.caves", true),
                config.getBoolean("generator.bedrock-floor", true),
                config.getBoolean("generator.vanilla-before-farlands.structures", true),
                config.getBoolean("generator.vanilla-before-farlands.decorations", true),
                config.getBoolean("generator.vanilla-before-farlands.caves", true)
        );
    }
}
