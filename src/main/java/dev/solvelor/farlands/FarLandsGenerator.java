/*
 * Builds a wall-and-rift terrain for every chunk that reaches a configured distance from the
 * origin, and leaves chunks entirely inside that distance to the server's own generation steps.
 * The shouldGenerate hooks and generateNoise both use touchesFarLands to decide which side handles
 * a chunk. generateNoise fills each column in three height ranges, using density() between the
 * terrain floor and top, and then applyClassicSurface turns exposed solid blocks into sand, stone
 * or grass over dirt. All noise comes from hashToUnit, which is seeded from the settings, so the
 * same coordinates always give the same terrain.
 */
package dev.solvelor.farlands;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public final class FarLandsGenerator extends ChunkGenerator {
    /**
     * STONE fills four of the seven slots, so more noise indices in rawStone map to plain stone
     * than to each other variant.
     */
    private static final Material[] STONE_VARIANTS = {
            Material.STONE, Material.STONE, Material.STONE, Material.STONE, Material.ANDESITE,
            Material.DIORITE, Material.GRANITE
    };

    private final FarLandsPlugin plugin;
    private final FarLandsSettings settings;
    /**
     * compareAndSet lets exactly one caller log, even if chunks are generated on several threads
     * at once.
     */
    private final AtomicBoolean loggedFirstFarChunk = new AtomicBoolean(false);

    public FarLandsGenerator(FarLandsPlugin plugin, FarLandsSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Chunks entirely inside the start distance return here untouched, because
        // shouldGenerateNoise already handed them to the server's own noise step.
        if (!touchesFarLands(chunkX, chunkZ)) {
            return;
        }

        if (loggedFirstFarChunk.compareAndSet(false, true)) {
            // Shifting by 4 gives the chunk's first block, so chunk 784426 covers blocks
            // 12550816..12550831, which contains the default start of 12550821.
            plugin.getLogger().info("First Far Lands chunk generated at chunk " + chunkX + ", " + chunkZ
                    + " / block X " + (chunkX << 4) + ".." + ((chunkX << 4) + 15)
                    + " Z " + (chunkZ << 4) + ".." + ((chunkZ << 4) + 15) + ".");
        }

        int worldMinY = chunkData.getMinHeight();
        int worldMaxY = chunkData.getMaxHeight();
        // The clamps keep sea, floor and top inside the world height, and keep the top at least 32
        // blocks above the floor; with a world of -64..320 and default settings they give sea 63,
        // floor 0 and top 319.
        int sea = clamp(settings.seaLevel(), worldMinY + 1, worldMaxY - 2);
        int betaFloor = clamp(settings.minTerrainY(), worldMinY + 1, worldMaxY - 3);
        int betaTop = clamp(settings.maxTerrainY(), betaFloor + 32, worldMaxY - 1);

        for (int localX = 0; localX < 16; localX++) {
            int blockX = (chunkX << 4) + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int blockZ = (chunkZ << 4) + localZ;

                // Below the floor, the two lowest world layers become bedrock when enabled, then
                // deepslate below y 0 and stone above it; with floor 0 and world minimum -64 that
                // is bedrock at -64 and -63 and deepslate from -62 to -1.
                for (int y = worldMinY; y < betaFloor; y++) {
                    if (settings.bedrockFloor() && y <= worldMinY + 1) {
                        chunkData.setBlock(localX, y, localZ, Material.BEDROCK);
                    } else if (y < 0) {
                        chunkData.setBlock(localX, y, localZ, Material.DEEPSLATE);
                    } else {
                        chunkData.setBlock(localX, y, localZ, Material.STONE);
                    }
                }

                // Positive density gives stone; otherwise water fills layers at or below sea level
                // when water is on, and every other layer is set to air.
                for (int y = betaFloor; y <= betaTop; y++) {
                    double density = density(blockX, y, blockZ, sea, betaFloor, betaTop);
                    if (density > 0.0) {
                        chunkData.setBlock(localX, y, localZ, rawStone(blockX, y, blockZ));
                    } else if (settings.water() && y <= sea) {
                        chunkData.setBlock(localX, y, localZ, Material.WATER);
                    } else {
                        chunkData.setBlock(localX, y, localZ, Material.AIR);
                    }
                }

                for (int y = betaTop + 1; y < worldMaxY; y++) {
                    chunkData.setBlock(localX, y, localZ, Material.AIR);
                }
            }
        }

        // The surface pass must run after all columns are filled, because it reads the block above
        // each solid block.
        applyClassicSurface(chunkData, chunkX, chunkZ, sea, betaFloor, betaTop);
    }

    @Override
    public int getBaseHeight(@NotNull WorldInfo worldInfo, @NotNull Random random, int x, int z, @NotNull HeightMap heightMap) {
        // Columns inside the start distance get a fixed estimate of sea level plus 8 rather than a
        // density scan.
        if (!isFarLandsColumn(x, z)) {
            return settings.seaLevel() + 8;
        }

        // The same clamps as in generateNoise, so the scan covers the same height range that was
        // filled.
        int floor = clamp(settings.minTerrainY(), worldInfo.getMinHeight() + 1, worldInfo.getMaxHeight() - 3);
        int top = clamp(settings.maxTerrainY(), floor + 32, worldInfo.getMaxHeight() - 1);
        // Scans downward for the first positive density and reports the block above it; if none is
        // found, the height is sea level plus 1.
        for (int y = top; y >= floor; y--) {
            if (density(x, y, z, settings.seaLevel(), floor, top) > 0.0) {
                return y + 1;
            }
        }
        return settings.seaLevel() + 1;
    }

    @Override
    public boolean canSpawn(@NotNull World world, int x, int z) {
        return !isFarLandsColumn(x, z);
    }

    @Override
    public Location getFixedSpawnLocation(@NotNull World world, @NotNull Random random) {
        // Returning null leaves the spawn choice to the server, which consults canSpawn and so
        // keeps spawns out of far-land columns.
        return null;
    }

    @Override
    public boolean shouldGenerateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ) {
        // For chunks that touch the far lands these hooks return false, so the server's own step
        // is skipped and only this generator's blocks remain.
        return !touchesFarLands(chunkX, chunkZ);
    }

    @Override
    public boolean shouldGenerateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return !touchesFarLands(chunkX, chunkZ);
    }

    @Override
    public boolean shouldGenerateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        // Caves, decorations and structures also need their settings flag, so they can be turned
        // off even for inner chunks.
        return !touchesFarLands(chunkX, chunkZ) && settings.vanillaCavesBeforeFarlands();
    }

    @Override
    public boolean shouldGenerateDecorations(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return !touchesFarLands(chunkX, chunkZ) && settings.vanillaDecorationsBeforeFarlands();
    }

    @Override
    public boolean shouldGenerateMobs(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public boolean shouldGenerateStructures(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return !touchesFarLands(chunkX, chunkZ) && settings.vanillaStructuresBeforeFarlands();
    }

    public boolean touchesFarLands(int chunkX, int chunkZ) {
        // A start of 0 or less makes every chunk count as far lands.
        int start = Math.max(0, settings.farlandsStart());
        if (start == 0) {
            return true;
        }

        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        int maxX = minX + 15;
        int maxZ = minZ + 15;

        // Checking only the chunk's edges is enough because the largest absolute value over a
        // block range lies at one of its ends. The long casts keep Math.abs from returning a
        // negative value. Example: with start 12550821, chunk 784426 begins at 12550816 but ends
        // at 12550831, so it counts as far lands; its first five columns then get farFactor 0 and
        // only the base terrain.
        return Math.abs((long) minX) >= start || Math.abs((long) maxX) >= start || Math.abs((long) minZ) >= start
                || Math.abs((long) maxZ) >= start;
    }

    public boolean isFarLandsColumn(int x, int z) {
        int start = Math.max(0, settings.farlandsStart());
        // Uses the larger of |x| and |z|, so the far lands form a square boundary around the
        // origin.
        return start == 0 || Math.max(Math.abs((long) x), Math.abs((long) z)) >= start;
    }

    /**
     * Positive results mean solid. The result blends from a smooth base heightmap to the full
     * far-land density as farFactor rises from 0 to 1.
     */
    private double density(int x, int y, int z, int sea, int floor, int top) {
        int start = Math.max(0, settings.farlandsStart());
        boolean farX = start == 0 || Math.abs((long) x) >= start;
        boolean farZ = start == 0 || Math.abs((long) z) >= start;
        double far = farFactor(x, z);
        // The lower bounds keep chaos at 0.1 or more and the wall period at 8 or more, whatever
        // the settings say.
        double chaos = Math.max(0.1, settings.chaosScale());
        double frequency = Math.max(8.0, settings.wallFrequency());

        // Two layers of 2D noise move the base height about sea+7 by up to 25 blocks. Base is
        // positive below that height, so baseHeight 80 gives 1.0 at y 59 and -1.0 at y 101.
        double baseHeight = sea + 7.0 + valueNoise(x, z, 0.0028, 1001L) * 18.0 + valueNoise(x, z, 0.010, 1002L) * 7.0;
        double base = (baseHeight - y) / 21.0;

        // Each band is measured from the start line along its own axis, so x 12550831 with the
        // default start gives 10, and the mirrored negative side gives -10.
        double xBand = farX ? farBand(x - Math.signum(x) * start, z, frequency, 2001L) : 0.0;
        double zBand = farZ ? farBand(z - Math.signum(z) * start, x, frequency, 2002L) : 0.0;
        // Where both axes are past the start, the stronger band plus 45% of the weaker is used, so
        // the corners are not doubled; otherwise the axis that is not far contributes 0.
        double band = farX && farZ ? Math.max(xBand, zBand) + Math.min(xBand, zBand) * 0.45 : xBand + zBand;

        // Rifts run along the x+z and x-z diagonals at two different periods, and only the
        // stronger one is kept.
        double diagA = diagonalRift(x + z, x - z, frequency * 3.2, 3001L);
        double diagB = diagonalRift(x - z, x + z, frequency * 3.85, 3002L) * 0.72;
        double rifts = Math.max(diagA, diagB);

        double n3 = valueNoise3D(x, y, z, 0.030, 4001L) * 0.95 + valueNoise3D(x, y, z, 0.064, 4002L) * 0.38;
        // Height is normalised to 0 at the floor and 1 at the top, and Math.max avoids a division
        // by zero.
        double y01 = clamp01((y - floor) / Math.max(1.0, top - floor));
        // Horizontal strata repeat about every 26.7 blocks (2π/0.235), with their phase shifted by
        // 2D noise.
        double strata = Math.sin(y * 0.235 + valueNoise(x, z, 0.006, 5001L) * 4.0) * 0.23;
        double topCut = y01 * y01 * 1.05;
        double verticalBody = 0.48 - y01 * 0.10;

        // The walls and 3D noise add material. The rifts remove it, weighted from 1.05 at the
        // floor to 1.80 at the top, and the quadratic top cut removes up to about 0.44 more at the
        // top.
        double density = verticalBody
                + chaos * band * 2.70
                + chaos * n3 * 0.82
                + strata
                - chaos * rifts * (1.05 + y01 * 0.75)
                - 0.42
                - topCut * 0.42;

        // Below sea+18 the density never falls under base-0.16, so ground well under the base
        // height stays solid; base 1.0 keeps density at 0.84 or more.
        if (y < sea + 18) {
            density = Math.max(density, base - 0.16);
        }

        double fromStart = Math.max(Math.abs((double) x), Math.abs((double) z)) - start;
        // Over the first 48 blocks past the start, up to 0.72 is added, falling off linearly, so
        // 24 blocks in it adds 0.36.
        if (fromStart >= 0.0 && fromStart < 48.0) {
            density += (1.0 - (fromStart / 48.0)) * 0.72;
        }

        if (settings.caves() && y > (sea - 26) && y < top - 3) {
            // The second field is sampled at shifted coordinates with its own salt, so the two
            // sums rarely peak together; where they and the vertical slices together exceed 1.42,
            // subtracting 2.05 hollows the block out.
            double cave = Math.abs(valueNoise3D(x, y, z, 0.020, 6001L)) + Math.abs(valueNoise3D(x + 991, y - 337, z - 181, 0.017, 6002L));
            double verticalSlice = farSlice(x, z, frequency * 1.65, 6003L) * 0.65;
            if (cave + verticalSlice > 1.42) {
                density -= 2.05;
            }
        }

        return lerp(base, density, far);
    }

    /**
     * The phase advances by 1 every period blocks, and |sin| reaches zero every π of phase, so the
     * default period of 19 puts a wall crest about every 59.7 blocks. Each crest scores 0.58+1.20
     * and each trough -0.42, before up to ±0.22 of noise is added.
     */
    private double farBand(double along, double cross, double period, long salt) {
        double warp = valueNoise((int) cross, fastFloor(along / 8.0), 0.018, salt) * 4.5
                + valueNoise((int) cross, fastFloor(along / 8.0), 0.004, salt + 11L) * 8.0;
        double phase = along / period + warp;
        double sine = Math.sin(phase);
        double broad = 0.58 - Math.abs(sine);
        double ridge = Math.pow(1.0 - Math.abs(sine), 5.0) * 1.20;
        double broken = valueNoise(fastFloor(along / 2.0), (int) cross, 0.055, salt + 29L) * 0.22;
        return broad + ridge + broken;
    }

    private double diagonalRift(double axis, double cross, double period, long salt) {
        // The warp shifts the rift line by up to 8 blocks; raising to the 7th power keeps only a
        // thin peak near each sine zero.
        double warp = valueNoise(fastFloor(cross / 8.0), fastFloor(axis / 8.0), 0.012, salt) * 8.0;
        double r = 1.0 - Math.abs(Math.sin((axis + warp) / period));
        return Math.pow(Math.max(0.0, r), 7.0);
    }

    private double farSlice(int x, int z, double period, long salt) {
        // Two families of slices aligned to the axes, each warped by up to 9 blocks; the sharper
        // of the two is returned.
        double a = 1.0 - Math.abs(Math.sin((x + valueNoise(x, z, 0.006, salt) * 9.0) / period));
        double b = 1.0 - Math.abs(Math.sin((z + valueNoise(z, x, 0.006, salt + 1L) * 9.0) / period));
        return Math.max(Math.pow(a, 6.0), Math.pow(b, 6.0));
    }

    private void applyClassicSurface(ChunkData chunkData, int chunkX, int chunkZ, int sea, int floor, int top) {
        for (int localX = 0; localX < 16; localX++) {
            int blockX = (chunkX << 4) + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int blockZ = (chunkZ << 4) + localZ;
                int dirtDepth = 0;
                // Scans each column from the top down. A non-solid block resets the depth, and a
                // solid block with air, cave air or water above it becomes the surface. The next
                // four solid blocks below it become dirt, or sandstone near sea level. Only solid
                // blocks are swapped for other solid blocks, so blocks already rewritten above
                // never change a later exposure check.
                for (int y = top; y >= floor; y--) {
                    Material type = chunkData.getType(localX, y, localZ);
                    if (!isSolidTerrain(type)) {
                        dirtDepth = 0;
                        continue;
                    }

                    // A block at the world ceiling counts as having air above it.
                    Material above = y + 1 < chunkData.getMaxHeight() ? chunkData.getType(localX, y + 1, localZ) : Material.AIR;
                    boolean exposed = above == Material.AIR || above == Material.CAVE_AIR || above == Material.WATER;
                    if (exposed) {
                        dirtDepth = 1;
                        if (y <= sea + 1) {
                            chunkData.setBlock(localX, y, localZ, Material.SAND);
                        } else if (y > top - 24 && valueNoise(blockX, blockZ, 0.018, 7001L) > 0.35) {
                            chunkData.setBlock(localX, y, localZ, Material.STONE);
                        } else {
                            chunkData.setBlock(localX, y, localZ, Material.GRASS_BLOCK);
                        }
                    } else if (dirtDepth > 0 && dirtDepth < 5) {
                        dirtDepth++;
                        chunkData.setBlock(localX, y, localZ, y <= sea + 1 ? Material.SANDSTONE : Material.DIRT);
                    }
                }

                if (settings.water()) {
                    for (int y = sea - 2; y <= sea + 1 && y <= top; y++) {
                        if (y < floor) {
                            continue;
                        }
                        Material type = chunkData.getType(localX, y, localZ);
                        if (type == Material.GRASS_BLOCK || type == Material.DIRT) {
                            double beach = valueNoise(blockX, blockZ, 0.040, 8001L);
                            chunkData.setBlock(localX, y, localZ, beach > 0.55 ? Material.GRAVEL : Material.SAND);
                        }
                    }
                }
            }
        }
    }

    private Material rawStone(int x, int y, int z) {
        if (y < 0) {
            return Material.DEEPSLATE;
        }
        if (y < 6) {
            return Material.STONE;
        }
        // The noise, shifted into 0..2, times 3.2 gives 0..6.4, which rounds to an index from 0 to
        // 6; for example a noise value of 0.1 gives 3.52, then 4, which is ANDESITE. floorMod
        // wraps any value at the upper edge.
        int index = Math.floorMod((int) Math.round((valueNoise3D(x, y, z, 0.095, 9001L) + 1.0) * 3.2), STONE_VARIANTS.length);
        return STONE_VARIANTS[index];
    }

    private boolean isSolidTerrain(Material material) {
        // Only materials this generator places as ground count as solid here; water, air and
        // bedrock do not.
        return material == Material.STONE
                || material == Material.DEEPSLATE
                || material == Material.ANDESITE
                || material == Material.DIORITE
                || material == Material.GRANITE
                || material == Material.DIRT
                || material == Material.GRASS_BLOCK
                || material == Material.SAND
                || material == Material.SANDSTONE
                || material == Material.GRAVEL;
    }

    private double farFactor(int x, int z) {
        int start = Math.max(0, settings.farlandsStart());
        if (start == 0) {
            return 1.0;
        }

        // Inside the start the factor is 0, and past it a smoothstep runs over the transition
        // width, unless that width is 0, when the factor jumps straight to 1. With 100 transition
        // blocks, 25 blocks past the start gives t 0.25 and a factor of 0.15625.
        double distance = Math.max(Math.abs((double) x), Math.abs((double) z));
        if (distance < start) {
            return 0.0;
        }

        int transition = Math.max(0, settings.transitionBlocks());
        if (transition == 0) {
            return 1.0;
        }

        double t = clamp01((distance - start) / transition);
        return t * t * (3.0 - 2.0 * t);
    }

    private double valueNoise(int x, int z, double scale, long salt) {
        // The scale sets the lattice spacing, so 0.0028 puts lattice points about 357 blocks
        // apart. Corner values are blended with smoothstep weights, so the result stays within the
        // range of the corner values.
        double scaledX = x * scale;
        double scaledZ = z * scale;
        int x0 = fastFloor(scaledX);
        int z0 = fastFloor(scaledZ);
        double fx = scaledX - x0;
        double fz = scaledZ - z0;
        double sx = smooth(fx);
        double sz = smooth(fz);

        double a = hashToUnit(x0, z0, salt);
        double b = hashToUnit(x0 + 1, z0, salt);
        double c = hashToUnit(x0, z0 + 1, salt);
        double d = hashToUnit(x0 + 1, z0 + 1, salt);
        return lerp(lerp(a, b, sx), lerp(c, d, sx), sz);
    }

    private double valueNoise3D(int x, int y, int z, double scale, long salt) {
        // The same lattice interpolation as valueNoise, over eight corners: blend along x, then y,
        // then z.
        double sx = x * scale;
        double sy = y * scale;
        double sz = z * scale;

        int x0 = fastFloor(sx);
        int y0 = fastFloor(sy);
        int z0 = fastFloor(sz);

        double fx = smooth(sx - x0);
        double fy = smooth(sy - y0);
        double fz = smooth(sz - z0);

        double c000 = hashToUnit(x0, y0, z0, salt);
        double c100 = hashToUnit(x0 + 1, y0, z0, salt);
        double c010 = hashToUnit(x0, y0 + 1, z0, salt);
        double c110 = hashToUnit(x0 + 1, y0 + 1, z0, salt);
        double c001 = hashToUnit(x0, y0, z0 + 1, salt);
        double c101 = hashToUnit(x0 + 1, y0, z0 + 1, salt);
        double c011 = hashToUnit(x0, y0 + 1, z0 + 1, salt);
        double c111 = hashToUnit(x0 + 1, y0 + 1, z0 + 1, salt);

        double x00 = lerp(c000, c100, fx);
        double x10 = lerp(c010, c110, fx);
        double x01 = lerp(c001, c101, fx);
        double x11 = lerp(c011, c111, fx);
        double y0v = lerp(x00, x10, fy);
        double y1v = lerp(x01, x11, fy);
        return lerp(y0v, y1v, fz);
    }

    // Mixes seed, coordinates and salt into a value in [-1, 1).
    private double hashToUnit(int x, int z, long salt) {
        // Shifting right by 11 keeps the top 53 bits, which a double holds exactly; scaling by
        // 2^-53 then gives [0, 1).
        long n = settings.seed();
        n ^= x * 0x9E3779B97F4A7C15L;
        n ^= z * 0xC2B2AE3D27D4EB4FL;
        n ^= salt * 0x165667B19E3779F9L;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        n ^= n >>> 31;
        double value = (n >>> 11) * (1.0 / (1L << 53));
        return value * 2.0 - 1.0;
    }

    private double hashToUnit(int x, int y, int z, long salt) {
        // The same mixing as the 2D version, with y folded in by its own multiplier.
        long n = settings.seed();
        n ^= x * 0x9E3779B97F4A7C15L;
        n ^= y * 0xD6E8FEB86659FD93L;
        n ^= z * 0xC2B2AE3D27D4EB4FL;
        n ^= salt * 0x165667B19E3779F9L;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        n ^= n >>> 31;
        double value = (n >>> 11) * (1.0 / (1L << 53));
        return value * 2.0 - 1.0;
    }

    private static int fastFloor(double value) {
        // The cast truncates toward zero, so negative non-integers need one subtracted: -2.5 casts
        // to -2 and returns -3, while -3.0 stays -3.
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static double smooth(double t) {
        // Smoothstep 3t²-2t³ has zero slope at 0 and 1, which hides the seams between lattice
        // cells.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int clamp(int value, int min, int max) {
        // If min is larger than max, the result is min, because Math.max is applied last.
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
