/*
 * Entry point of the mod. The constructor registers the common config, loads biome rule overrides
 * and registers the deferred registries on the mod bus. It then hooks game-bus listeners for world
 * spawn placement, command registration and the per-world root used by Overrides. That root is set
 * just before a server starts and cleared once it stops, so it points at the running world's
 * folder only while a server is up. Distant Horizons support is started last, and only if that mod
 * is loaded.
 */
package dev.archipelago;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayout;
import dev.archipelago.world.BiomeRules;
import dev.archipelago.world.Overrides;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.LoggerFactory;

@Mod("archipelago_world")
public class ArchipelagoMod {

    public static final String MOD_ID = "archipelago_world";

    public ArchipelagoMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, ArchipelagoConfig.SPEC);
        // Reads <config dir>/archipelago_world/biome_rules.txt once at construction, before any
        // world exists.
        BiomeRules.loadOverrides(FMLPaths.CONFIGDIR.get().resolve(MOD_ID).resolve("biome_rules.txt"));
        ModRegistry.BIOME_SOURCES.register(modBus);
        ModRegistry.CHUNK_GENERATORS.register(modBus);
        ModRegistry.PLACEMENTS.register(modBus);

        NeoForge.EVENT_BUS.addListener(ArchipelagoMod::onCreateSpawn);
        NeoForge.EVENT_BUS.addListener(
            (RegisterCommandsEvent e) -> ArchipelagoCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(
            (ServerAboutToStartEvent e) ->
                Overrides.setRoot(e.getServer().getWorldPath(LevelResource.ROOT)));
        NeoForge.EVENT_BUS.addListener(
            (ServerStoppedEvent e) -> Overrides.setRoot(null));

        initDistantHorizons();
    }

    /** Distant Horizons support is optional: the bridge is started only when the mod is present. */
    private static void initDistantHorizons() {
        try {
            if (LoadingModList.get().getModFileById("distanthorizons") == null) {
                return; // DH is not installed — nothing to do.
            }
            // The bridge is loaded by name through reflection so that no code here refers to it
            // directly, and it is loaded only after the check above; init is a static no-argument
            // method, hence the null receiver.
            Class.forName("dev.archipelago.dh.DhBridge").getMethod("init").invoke(null);
        } catch (ClassNotFoundException absent) {
            LoggerFactory.getLogger("archipelago")
                    .info("Distant Horizons is installed, but this build has no bridge (put the DH jar into libs/ and rebuild)");
        } catch (Throwable broken) {
            LoggerFactory.getLogger("archipelago")
                    .warn("Distant Horizons bridge failed to start", broken);
        }
    }

    // For the custom generator, place the world spawn at the layout's spawn point
    // instead of letting vanilla pick one.
    private static void onCreateSpawn(LevelEvent.CreateSpawnPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(level.getChunkSource().getGenerator() instanceof ArchipelagoChunkGenerator gen)) return;
        ArchipelagoLayout layout = gen.layout();
        if (layout == null) return; // layout not available
        // spawnPoint holds x then z. The height comes from the heightmap that ignores leaves, so
        // the spawn is placed on the surface rather than on a tree top.
        int[] sp = layout.spawnPoint();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp[0], sp[1]);
        event.getSettings().setSpawn(new BlockPos(sp[0], y, sp[1]), 0f);
        event.setCanceled(true);
    }
}
