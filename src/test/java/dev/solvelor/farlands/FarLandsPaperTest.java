package dev.solvelor.farlands;

import static dev.solvelor.standin.StandInServer.WORLD;
import static dev.solvelor.standin.StandInServer.generate;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator.ChunkData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.solvelor.standin.StandInServer;

class FarLandsPaperTest {
    /**
     * Start as the plugin reports it when the config gives no farlands-start; the chunk numbers
     * used below follow from it.
     */
    private static final int START = 12_550_821;

    @TempDir
    Path folder;
    StandInServer server;
    final Random random = new Random();
    final Logger logger = Logger.getLogger("FarLandsPaper");
    final List<LogRecord> log = new ArrayList<>();
    final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record);
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeEach
    void listen() {
        logger.addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        // The named logger outlives each test instance, so a handler left attached would keep
        // filling an earlier test's list.
        logger.removeHandler(handler);
    }

    /** Loads the plugin from the test class path, as the server loads its jar; a null config or entry writes no file. */
    void load(String config, String generatorEntry) throws Exception {
        Path configFile = folder.resolve("plugins/FarLandsPaper/config.yml");
        if (config != null) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, config);
        }
        if (generatorEntry != null) {
            Files.writeString(folder.resolve("bukkit.yml"), "worlds:\n  world:\n    generator: " + generatorEntry + "\n");
        }
        // A new server on each call, so a test can load twice into one folder and see what the
        // second onLoad does with files the first left.
        server = new StandInServer(folder);
        server.load(getClass().getClassLoader());
    }

    FarLandsGenerator generator(String... settings) throws Exception {
        // Each setting becomes its own indented line under generator:, so two settings give a
        // section with two keys; with none the section is empty and every key takes its default.
        load("generator:\n  " + String.join("\n  ", settings) + "\n", "FarLandsPaper");
        return (FarLandsGenerator) server.createWorld();
    }

    int height(FarLandsGenerator generator, int x, int z) {
        return generator.getBaseHeight(WORLD, random, x, z, HeightMap.WORLD_SURFACE);
    }

    List<String> messages(Level level) {
        return log.stream().filter(record -> record.getLevel() == level).map(LogRecord::getMessage).toList();
    }

    static Set<Material> types(ChunkData chunk, int minY, int maxY) {
        Set<Material> types = EnumSet.noneOf(Material.class);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // maxY is inclusive, so 319 is the top block of the 320-high world.
                for (int y = minY; y <= maxY; y++) {
                    types.add(chunk.getType(x, y, z));
                }
            }
        }
        return types;
    }

    @Test
    void loadWritesTheDefaultConfigAndKeepsAnOwnersEditedFile() throws Exception {
        load(null, null);
        Path file = folder.resolve("plugins/FarLandsPaper/config.yml");
        // The first load finds no config and must write the jar's resource byte for byte.
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(file));

        Files.writeString(file, "generator:\n  sea-level: 40\n");
        // The second load finds the edited file and must leave it as written.
        load(null, null);
        assertEquals("generator:\n  sea-level: 40\n", Files.readString(file));
    }

    @Test
    void settingsFromTheFileReachTheGeneratorAndMissingKeysFallBackToDefaults() throws Exception {
        FarLandsGenerator generator = generator("farlands-start: 1000");
        // With start 1000, chunk 2000 >> 4 = 125 covers blocks 2000..2015, all past it; sea level
        // is unset, so the origin height stays 63 + 8 as with the defaults.
        assertTrue(generator.touchesFarLands(2000 >> 4, 0));
        assertEquals(63 + 8, height(generator, 0, 0));
    }

    @Test
    void warnsFortyTicksAfterEnableOnlyWhenNoWorldAskedForTheGenerator() throws Exception {
        load(null, null);
        server.enable();
        assertNull(server.createWorld());
        // The task is not yet due after 39 ticks; the 40th tick runs it.
        tick(39);
        assertEquals(List.of(), messages(Level.WARNING));
        tick(1);
        assertEquals(2, messages(Level.WARNING).size());

        // Drops the first half's warnings; tasks that ran were removed from the static scheduler,
        // so only the second enable can add more.
        log.clear();
        load(null, "FarLandsPaper");
        server.enable();
        assertNotNull(server.createWorld());
        tick(40);
        assertEquals(List.of(), messages(Level.WARNING));
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Bukkit.getScheduler().tick();
        }
    }

    @Test
    void suppliesTheGeneratorWithTheWorldAndIdThatBukkitYmlNames() throws Exception {
        // The part after the colon reaches the plugin as the generator id.
        load(null, "FarLandsPaper:abc");
        assertInstanceOf(FarLandsGenerator.class, server.createWorld());
        assertTrue(messages(Level.INFO).contains(
                "Supplying Far Lands generator for world 'world' with id 'abc'. Far Lands start at +/-" + START + "."));
    }

    @Test
    void generatesFarLandsTerrainPastTheStartAndLeavesChunksInsideUntouched() throws Exception {
        FarLandsGenerator generator = generator();
        ChunkData far = generate(generator, 784426, 0);
        // A second Far Lands chunk, so the count below proves the first-chunk message is logged
        // once, not once per chunk.
        generate(generator, 784426, 1);
        assertEquals(Set.of(Material.BEDROCK), types(far, -64, -63));
        assertEquals(Set.of(Material.DEEPSLATE), types(far, -62, -1));
        assertTrue(types(far, 0, 63).contains(Material.WATER));
        assertFalse(types(far, 64, 319).contains(Material.WATER));
        assertTrue(types(far, 0, 319).containsAll(Set.of(Material.GRASS_BLOCK, Material.SAND, Material.DIRT, Material.SANDSTONE)));
        assertEquals(1, messages(Level.INFO).stream().filter(line -> line.startsWith("First Far Lands chunk")).count());
        assertEquals(Set.of(Material.AIR), types(generate(generator, 784425, 0), -64, 319));

        // With both floor and water off, deepslate reaches -64 and no column holds water.
        ChunkData bare = generate(generator("bedrock-floor: false", "water: false"), 784426, 0);
        assertEquals(Set.of(Material.DEEPSLATE), types(bare, -64, -63));
        assertFalse(types(bare, 0, 319).contains(Material.WATER));
    }

    @Test
    void insideTheStartVanillaStagesFollowTheKeysAndPastItOnlyMobsAreVanillas() throws Exception {
        // Decorations takes the opposite value of caves and structures, so a stage reading a wrong
        // one of those keys fails in one of the two passes.
        for (boolean on : new boolean[] {true, false}) {
            FarLandsGenerator generator = generator(
                    "vanilla-before-farlands: {structures: " + on + ", decorations: " + !on + ", caves: " + on + "}");
            // Order is noise, surface, caves, decorations, structures, mobs; mobs stays on both
            // inside and past the start.
            assertEquals(List.of(true, true, on, !on, on, true), stages(generator, 784425, 0));
            assertEquals(List.of(false, false, false, false, false, true), stages(generator, 784426, 0));
        }
    }

    List<Boolean> stages(FarLandsGenerator generator, int chunkX, int chunkZ) {
        return List.of(generator.shouldGenerateNoise(WORLD, random, chunkX, chunkZ),
                generator.shouldGenerateSurface(WORLD, random, chunkX, chunkZ),
                generator.shouldGenerateCaves(WORLD, random, chunkX, chunkZ),
                generator.shouldGenerateDecorations(WORLD, random, chunkX, chunkZ),
                generator.shouldGenerateStructures(WORLD, random, chunkX, chunkZ),
                generator.shouldGenerateMobs(WORLD, random, chunkX, chunkZ));
    }

    @Test
    void baseHeightIsOneAboveTheGeneratedSurfaceAndPlayersSpawnOnlyInside() throws Exception {
        FarLandsGenerator generator = generator();
        ChunkData far = generate(generator, 784426, 0);
        // Far Lands columns of the chunk start at local x 5 (block 12550821).
        for (int x = START - (784426 << 4); x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Scans down past air and water; the default bedrock floor at -64 stops the scan
                // in every column.
                int y = 319;
                while (far.getType(x, y, z) == Material.AIR || far.getType(x, y, z) == Material.WATER) {
                    y--;
                }
                // (784426 << 4) + x turns the local x back into the world block x.
                assertEquals(y + 1, height(generator, (784426 << 4) + x, z));
            }
        }
        assertEquals(63 + 8, height(generator, 0, 0));
        // Block START, 0 is a Far Lands column, so spawning there is refused.
        assertFalse(generator.canSpawn(WORLD, START, 0));
        assertTrue(generator.canSpawn(WORLD, 0, 0));
        assertNull(generator.getFixedSpawnLocation(WORLD, random));
    }

    @Test
    void theBoundaryIsASquareOnBothAxesAndSignsAndAStartOfZeroIsEverywhere() throws Exception {
        FarLandsGenerator generator = generator();
        // Block 12550821 lies in chunk 784426, block -12550821 in chunk -784427.
        assertTrue(generator.touchesFarLands(784426, 0));
        assertFalse(generator.touchesFarLands(784425, 0));
        assertTrue(generator.touchesFarLands(-784427, 0));
        assertFalse(generator.touchesFarLands(-784426, 0));
        assertTrue(generator.touchesFarLands(0, 784426));
        assertFalse(generator.touchesFarLands(0, 784425));
        assertTrue(generator.touchesFarLands(0, -784427));
        assertFalse(generator.touchesFarLands(0, -784426));
        // A column is Far Lands when either coordinate's magnitude reaches START: x = START here
        // while z = 1 - START is one block short.
        assertTrue(generator.isFarLandsColumn(START, 1 - START));
        assertTrue(generator.isFarLandsColumn(0, -START));
        // Both coordinates lie one block inside, so this corner is not Far Lands.
        assertFalse(generator.isFarLandsColumn(START - 1, 1 - START));

        FarLandsGenerator everywhere = generator("farlands-start: 0");
        // With start 0 even the origin chunk and column count as Far Lands.
        assertTrue(everywhere.touchesFarLands(0, 0));
        assertTrue(everywhere.isFarLandsColumn(0, 0));
    }

    @Test
    void aTransitionStartsOnTheBaseSlopeAndHandsOverToTheWallsAtItsEnd() throws Exception {
        FarLandsGenerator hard = generator();
        FarLandsGenerator blended = generator("transition-blocks: 64");
        // Set once the unblended generator's height at START rises above the slope's top, showing
        // the transition changes something.
        boolean hardLeavesTheSlope = false;
        for (int z = 0; z < 16; z++) {
            // The base slope's surface lies between sea level - 18 and sea level + 32.
            int atStart = height(blended, START, z);
            assertTrue(atStart >= 63 - 18 && atStart <= 63 + 32, "height " + atStart);
            hardLeavesTheSlope |= height(hard, START, z) > 63 + 32;
            // 64 blocks past the start the blend is over, so both generators must agree.
            assertEquals(height(hard, START + 64, z), height(blended, START + 64, z));
        }
        assertTrue(hardLeavesTheSlope);
    }
}
