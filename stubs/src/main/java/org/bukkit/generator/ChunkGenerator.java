// Stand-in for the Paper server API: what a plugin's world generator answers to the server, and
// the blocks of one chunk that it fills (the stand-in server holds them in an array).
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public abstract class ChunkGenerator {
    public interface ChunkData {
        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);

        Material getType(int x, int y, int z);
    }

    /**
     * These are abstract here; Bukkit gives them default bodies, so a generator need not override
     * each.
     */
    public abstract void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData);

    public abstract int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap);

    public abstract boolean canSpawn(World world, int x, int z);

    public abstract Location getFixedSpawnLocation(World world, Random random);

    public abstract boolean shouldGenerateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ);

    public abstract boolean shouldGenerateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ);

    public abstract boolean shouldGenerateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ);

    public abstract boolean shouldGenerateDecorations(WorldInfo worldInfo, Random random, int chunkX, int chunkZ);

    public abstract boolean shouldGenerateMobs(WorldInfo worldInfo, Random random, int chunkX, int chunkZ);

    public abstract boolean shouldGenerateStructures(WorldInfo worldInfo, Random random, int chunkX, int chunkZ);
}
