package example;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The example host: plays the part that NeoForge and Minecraft play for the mod, and no more.
 * {@code server} loads the mod and creates a world; {@code client} opens the preset editor.
 */
public final class Host {
    public static final String MOD_ID = "archipelago_world";
    public static final String MOD_CLASS = "dev.archipelago.ArchipelagoMod";

    /** The host's settings, from the command line. */
    public final Map<String, String> args = new HashMap<>();
    public final Path gameDir;
    public IEventBus modBus;
    public ModContainer container;
    public RegistryAccess registries;
    public MinecraftServer server;
    public ServerLevel level;
    public CommandDispatcher<CommandSourceStack> dispatcher;
    public ServerPlayer player;
    public int playerLevel = 4;
    /** Every chat line the host printed, for whoever drives it. */
    public final List<String> chat = new ArrayList<>();

    public Host(String... argv) {
        for (int i = 0; i < argv.length; i++) {
            if (!argv[i].startsWith("--")) args.putIfAbsent("mode", argv[i]);
            else if (i + 1 < argv.length && !argv[i + 1].startsWith("--")) args.put(argv[i].substring(2), argv[++i]);
            else args.put(argv[i].substring(2), "true");
        }
        gameDir = Path.of(args.getOrDefault("dir", "run")).toAbsolutePath().normalize();
    }

    public static void main(String[] argv) throws Exception {
        Host host = new Host(argv);
        String mode = host.args.getOrDefault("mode", "server");
        if (mode.equals("server")) {
            host.startServer();
            host.readCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
            host.stopServer();
        } else if (mode.equals("client")) {
            ClientHost.run(host, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        } else {
            System.err.println("usage: server|client [--dir DIR] [--seed N] [--radius CHUNKS] [--generator FILE] [--dh]");
        }
    }

    /** Loading: game folder, the mod's constructor, its config, the registrations and the data packs. */
    public void loadMod() throws Exception {
        Bootstrap.bootStrap();
        Files.createDirectories(gameDir.resolve("config"));
        Files.createDirectories(gameDir.resolve("world"));
        FMLPaths.loadAbsolutePaths(gameDir);
        Set<String> installed = new LinkedHashSet<>(List.of("minecraft", "neoforge", MOD_ID));
        if (args.containsKey("dh")) installed.add("distanthorizons");
        LoadingModList.of(installed);

        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        container = new ModContainer(MOD_ID, "Archipelago World", modBus);
        ModList.get().add(container);
        Class<?> modClass = Class.forName(MOD_CLASS);
        if (!MOD_ID.equals(modClass.getAnnotation(Mod.class).value())) throw new IllegalStateException("not the mod's class");
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);

        for (ModConfig config : container.getConfigs()) {
            config.load(FMLPaths.CONFIGDIR.get());
            System.out.println("config: " + config.type() + " " + FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        }
        for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BIOME_SOURCE,
                BuiltInRegistries.CHUNK_GENERATOR, BuiltInRegistries.STRUCTURE_PLACEMENT)) {
            modBus.post(new RegisterEvent(r));
            for (ResourceLocation id : r.keySet())
                if (id.getNamespace().equals(MOD_ID)) System.out.println("registered: " + r.key().location() + " " + id);
        }
        registries = VanillaRegistries.create();
        RegistryDataLoader.load(registries, Host.class.getClassLoader());
    }

    /** The preset's overworld generator, or the one saved in --generator. */
    public ChunkGenerator generator() throws IOException {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        if (args.containsKey("generator")) {
            JsonElement json = JsonParser.parseString(Files.readString(Path.of(args.get("generator"))));
            return ChunkGenerator.CODEC.parse(ops, json).getOrThrow();
        }
        WorldPreset preset = registries.registryOrThrow(Registries.WORLD_PRESET)
            .get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "archipelago"));
        return preset.overworld().generator();
    }

    /** Server start: the world, its spawn and commands, and the chunks around spawn. */
    public void startServer() throws Exception {
        loadMod();
        long seed = Long.parseLong(args.getOrDefault("seed", "1"));
        ChunkGenerator generator = generator();
        System.out.println("generator: " + generator.getClass().getName() + " seed " + seed);
        server = new MinecraftServer(gameDir.resolve("world"), registries);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        level = new ServerLevel(server, Level.OVERWORLD, generator, seed);
        server.setOverworld(level);
        LevelEvent.CreateSpawnPosition spawn = new LevelEvent.CreateSpawnPosition(level, level.getLevelData());
        if (!NeoForge.EVENT_BUS.post(spawn).isCanceled())
            level.getLevelData().setSpawn(new BlockPos(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0), 0f);
        BlockPos sp = level.getSharedSpawnPos();
        System.out.println("spawn: " + sp.getX() + " " + sp.getY() + " " + sp.getZ());
        player = new ServerPlayer("Player", sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5);
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        int radius = Integer.parseInt(args.getOrDefault("radius", "6"));
        int cx = sp.getX() >> 4, cz = sp.getZ() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++) level.getChunkSource().getChunk(x, z);
        Path map = gameDir.resolve("map.png");
        ImageIO.write(map(cx - radius, cz - radius, 2 * radius + 1), "png", map.toFile());
        System.out.println("map: " + map + " (" + (2 * radius + 1) * 16 + " blocks wide, chests in red)");
        listStructures(cx - radius, cz - radius, 2 * radius + 1);
        if (args.containsKey("dh")) DhHost.run(this, cx, cz, radius);
    }

    /** Top-down map of the generated chunks: top block colour, water by depth, chests in red. */
    public BufferedImage map(int x0, int z0, int chunks) {
        BufferedImage img = new BufferedImage(chunks * 16, chunks * 16, BufferedImage.TYPE_INT_RGB);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < chunks; i++) for (int j = 0; j < chunks; j++) {
            ChunkAccess c = level.getChunkSource().getChunkNow(x0 + i, z0 + j);
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int x = (x0 + i) * 16 + lx, z = (z0 + j) * 16 + lz;
                int top = c.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState s = c.getBlockState(pos.set(x, top, z));
                int rgb = colour(s);
                if (s.is(Blocks.WATER)) {
                    int floor = c.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                    rgb = shade(rgb, Math.max(0.35, 1 - (top - floor) / 40.0));
                } else if (!s.is(Blocks.CHEST)) {
                    rgb = shade(rgb, Math.min(1.2, 0.75 + (top - 63) / 160.0));
                }
                img.setRGB(i * 16 + lx, j * 16 + lz, rgb);
            }
        }
        return img;
    }

    private static final Map<String, Integer> COLOURS = Map.ofEntries(
        Map.entry("water", 0x3F76E4), Map.entry("lava", 0xFF6A00), Map.entry("stone", 0x7F7F7F),
        Map.entry("grass_block", 0x5C9A3A), Map.entry("dirt", 0x8B6340), Map.entry("sand", 0xDBCF9A),
        Map.entry("red_sand", 0xBE6621), Map.entry("gravel", 0x8A8581), Map.entry("terracotta", 0x985E43),
        Map.entry("mycelium", 0x6F6265), Map.entry("snow", 0xF5FAFA), Map.entry("snow_block", 0xF5FAFA),
        Map.entry("chest", 0xFF0000), Map.entry("bedrock", 0x333333));

    private static int colour(BlockState s) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        return id == null ? 0xFF00FF : COLOURS.getOrDefault(id.getPath(), 0x000000);
    }

    private static int shade(int rgb, double f) {
        int r = (int) Math.min(255, ((rgb >> 16) & 255) * f), g = (int) Math.min(255, ((rgb >> 8) & 255) * f);
        int b = (int) Math.min(255, (rgb & 255) * f);
        return r << 16 | g << 8 | b;
    }

    /** Which structure sets start a structure in the generated chunks, and where locate finds villages and the stronghold. */
    private void listStructures(int x0, int z0, int chunks) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        System.out.println("structure sets: " + state.possibleStructureSets().size());
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            List<String> at = new ArrayList<>();
            for (int x = x0; x < x0 + chunks; x++) for (int z = z0; z < z0 + chunks; z++)
                if (set.value().placement().isStructureChunk(state, x, z)) at.add("[" + x + ", " + z + "]");
            if (!at.isEmpty()) System.out.println("  " + setName(set) + " places in chunks " + String.join(" ", at));
        }
        Registry<Structure> structures = registries.registryOrThrow(Registries.STRUCTURE);
        BlockPos sp = level.getSharedSpawnPos();
        for (String kind : List.of("village_plains", "stronghold")) {
            var holder = structures.getHolderOrThrow(net.minecraft.resources.ResourceKey.create(Registries.STRUCTURE,
                ResourceLocation.withDefaultNamespace(kind)));
            var found = level.getChunkSource().getGenerator().findNearestMapStructure(level, HolderSet.direct(holder), sp, 100, false);
            System.out.println("locate " + kind + ": " + (found == null ? "none" : found.getFirst().getX() + " " + found.getFirst().getZ()));
        }
    }

    private static String setName(Holder<StructureSet> set) {
        return set.unwrapKey().map(k -> k.location().toString()).orElseGet(() -> "(" + set.value().structures().stream()
            .map(e -> e.structure().unwrapKey().map(k -> k.location().toString()).orElse("?")).distinct()
            .reduce((a, b) -> a + ", " + b).orElse("") + ")");
    }

    /** Reads host lines until the end of input. */
    public void readCommands(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            // A suggestion line keeps its trailing space: it asks for the next word.
            line = line.startsWith("suggest") ? line.stripLeading() : line.strip();
            if (!line.isBlank()) handle(line);
        }
    }

    /** One host line: a command as the player or the console, a teleport, suggestions, or op/deop. */
    public void handle(String line) {
        System.out.println("> " + line);
        String[] w = line.split("\\s+");
        if (w[0].equals("tp") && w.length == 3) {
            double x = Double.parseDouble(w[1]), z = Double.parseDouble(w[2]);
            player.moveTo(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)), z);
            System.out.println("player at " + player.getX() + " " + player.getY() + " " + player.getZ());
        } else if (w[0].equals("op") || w[0].equals("deop")) {
            playerLevel = w[0].equals("op") ? 4 : 0;
            System.out.println("player permission level " + playerLevel);
        } else if (w[0].equals("suggest") && line.contains("/")) {
            String input = line.substring(line.indexOf('/') + 1);
            var parse = dispatcher.parse(input, playerSource());
            List<String> s = new ArrayList<>();
            dispatcher.getCompletionSuggestions(parse).join().getList().forEach(x -> s.add(x.getText()));
            System.out.println("suggestions: " + String.join(" ", s));
        } else if (w[0].equals("console") && line.contains("/")) {
            run(line.substring(line.indexOf('/') + 1), consoleSource());
        } else if (line.startsWith("/")) {
            run(line.substring(1), playerSource());
        } else {
            System.out.println("unknown host line (use /command, console /command, tp X Z, suggest /partial, op, deop)");
        }
    }

    /** Runs a command; prints its chat lines, and its error if it fails to parse or run. */
    public int run(String command, CommandSourceStack source) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            print(Component.literal(e.getMessage()));
            return 0;
        }
    }

    public CommandSourceStack playerSource() {
        return new CommandSourceStack(server, new Vec3(player.getX(), player.getY(), player.getZ()), playerLevel, player, this::print);
    }

    public CommandSourceStack consoleSource() {
        BlockPos sp = level.getSharedSpawnPos();
        return new CommandSourceStack(server, new Vec3(sp.getX(), sp.getY(), sp.getZ()), 4, null, this::print);
    }

    /** Prints a chat line as text; a clickable part's command follows it in brackets. */
    public void print(Component message) {
        StringBuilder out = new StringBuilder();
        String[] click = {null};
        message.visit(Style.EMPTY, (text, style) -> {
            String now = style.getClickEvent() == null ? null : style.getClickEvent().getValue();
            if (click[0] != null && !click[0].equals(now)) out.append(" [").append(click[0].strip()).append("]");
            click[0] = now;
            out.append(text);
        });
        if (click[0] != null) out.append(" [").append(click[0].strip()).append("]");
        chat.add(out.toString());
        System.out.println(out);
    }

    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.println("server stopped");
    }

    /** The chest at a position, or null. */
    public ChestBlockEntity chestAt(BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity c ? c : null;
    }

    /** The generator as JSON, through its codec. */
    public String toJson(ChunkGenerator generator) {
        JsonElement json = ChunkGenerator.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, registries), generator).getOrThrow();
        return new GsonBuilder().setPrettyPrinting().create().toJson(json);
    }
}
