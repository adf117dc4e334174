// Stand-in for the Paper server, run from a server folder: loads each jar in plugins/, enables
// the plugins, creates the world "world" (y -64 up to 320) with the generator that bukkit.yml
// names, generates the chunk holding each X Z block pair given on the command line, and ticks the
// scheduler 40 times. Vanilla's own generation stages are not simulated: it prints which of them
// vanilla would run.
package dev.solvelor.standin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.ChunkGenerator.ChunkData;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    public static final World WORLD = new World() {
        public int getMinHeight() {
            return -64;
        }

        public int getMaxHeight() {
            return 320;
        }
    };

    private static final Random RANDOM = new Random(0);

    private final Path folder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public StandInServer(Path folder) {
        this.folder = folder;
    }

    /** Loads the plugin whose plugin.yml and classes the loader holds, and calls its onLoad. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        FileConfiguration description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new FileConfiguration(new Yaml().load(in));
        }
        String name = description.getString("name", null);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, folder.resolve("plugins").resolve(name));
        plugins.put(name, plugin);
        plugin.onLoad();
        return plugin;
    }

    public void enable() {
        plugins.values().forEach(JavaPlugin::onEnable);
    }

    /** Asks the plugin that bukkit.yml names in worlds.world.generator (name or name:id) for the generator. */
    public ChunkGenerator createWorld() {
        String entry = FileConfiguration.load(folder.resolve("bukkit.yml")).getString("worlds.world.generator", "");
        String[] nameAndId = entry.split(":", 2);
        JavaPlugin plugin = plugins.get(nameAndId[0]);
        ChunkGenerator generator = plugin == null ? null
                : plugin.getDefaultWorldGenerator("world", nameAndId.length > 1 ? nameAndId[1] : null);
        if (generator == null) {
            System.out.println("World 'world' has no plugin generator (bukkit.yml worlds.world.generator: '" + entry + "').");
        }
        return generator;
    }

    public static ChunkData generate(ChunkGenerator generator, int chunkX, int chunkZ) {
        Chunk chunk = new Chunk();
        generator.generateNoise(WORLD, RANDOM, chunkX, chunkZ, chunk);
        return chunk;
    }

    public static void main(String[] args) throws Exception {
        int[] blocks = new int[args.length];
        try {
            for (int i = 0; i < args.length; i++) {
                blocks[i] = Integer.parseInt(args[i]);
            }
        } catch (NumberFormatException e) {
            usage();
        }
        if (args.length % 2 != 0) {
            usage();
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");

        StandInServer server = new StandInServer(Path.of(""));
        Files.createDirectories(Path.of("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("plugins"), "*.jar")) {
            for (Path jar : jars) {
                server.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader()));
            }
        }
        server.enable();

        ChunkGenerator generator = server.createWorld();
        if (generator != null) {
            System.out.println("Fixed spawn location: " + generator.getFixedSpawnLocation(WORLD, RANDOM));
            for (int i = 0; i < blocks.length; i += 2) {
                report(generator, blocks[i], blocks[i + 1]);
            }
        }

        for (int tick = 0; tick < 40; tick++) {
            Bukkit.getScheduler().tick();
        }
    }

    private static void report(ChunkGenerator generator, int x, int z) {
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        System.out.printf("Chunk %d %d, vanilla would run: noise %b, surface %b, caves %b, decorations %b, structures %b, mobs %b%n",
                chunkX, chunkZ,
                generator.shouldGenerateNoise(WORLD, RANDOM, chunkX, chunkZ),
                generator.shouldGenerateSurface(WORLD, RANDOM, chunkX, chunkZ),
                generator.shouldGenerateCaves(WORLD, RANDOM, chunkX, chunkZ),
                generator.shouldGenerateDecorations(WORLD, RANDOM, chunkX, chunkZ),
                generator.shouldGenerateStructures(WORLD, RANDOM, chunkX, chunkZ),
                generator.shouldGenerateMobs(WORLD, RANDOM, chunkX, chunkZ));
        Chunk chunk = (Chunk) generate(generator, chunkX, chunkZ);
        Map<Material, Integer> counts = new EnumMap<>(Material.class);
        for (Material material : chunk.blocks) {
            counts.merge(material, 1, Integer::sum);
        }
        System.out.println("  blocks: " + counts);

        int y = WORLD.getMaxHeight() - 1;
        while (y >= WORLD.getMinHeight() && Set.of(Material.AIR, Material.WATER).contains(chunk.getType(x & 15, y, z & 15))) {
            y--;
        }
        System.out.printf("  column %d %d: base height %d, top %s, canSpawn %b%n", x, z,
                generator.getBaseHeight(WORLD, RANDOM, x, z, HeightMap.WORLD_SURFACE),
                y < WORLD.getMinHeight() ? "none" : chunk.getType(x & 15, y, z & 15) + " at y " + y,
                generator.canSpawn(WORLD, x, z));
    }

    private static void usage() {
        System.err.println("usage: java -jar paper-stand-in.jar [X Z]...  (block coordinates, whole numbers, in pairs)");
        System.exit(2);
    }

    /** A chunk's blocks, AIR until set. */
    private static final class Chunk implements ChunkData {
        private final Material[] blocks = new Material[16 * 16 * (WORLD.getMaxHeight() - WORLD.getMinHeight())];

        Chunk() {
            Arrays.fill(blocks, Material.AIR);
        }

        private int index(int x, int y, int z) {
            return ((y - WORLD.getMinHeight()) * 16 + z) * 16 + x;
        }

        public int getMinHeight() {
            return WORLD.getMinHeight();
        }

        public int getMaxHeight() {
            return WORLD.getMaxHeight();
        }

        /**
         * Coordinates are not checked here: an x or z outside 0..15 lands in another cell and a y
         * outside -64..319 throws, whereas Paper's ChunkData ignores writes outside the chunk and
         * reads such blocks as air.
         */
        public void setBlock(int x, int y, int z, Material material) {
            blocks[index(x, y, z)] = material;
        }

        public Material getType(int x, int y, int z) {
            return blocks[index(x, y, z)];
        }
    }
}
