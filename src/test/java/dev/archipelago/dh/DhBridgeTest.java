/*
 * Checks the bridge to Distant Horizons. On a host started without --dh, a level-load event leaves
 * no world generator registered. On a host started with --dh, the registered generator returns API
 * chunks whose columns match the layout's samples. Each test starts its own host, wraps its level
 * and fires the load event, then reads back the generator. The topSolid and topOf helpers pick the
 * relevant spans from a column. Land and sea columns are compared against heights and water
 * levels, and two biomes are checked for grass tops.
 */
package dev.archipelago.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.AbstractDhApiChunkWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.objects.data.DhApiChunk;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.archipelago.world.ArchipelagoChunkGenerator;
import dev.archipelago.world.ArchipelagoLayout;

import java.nio.file.Path;
import java.util.List;

import example.Host;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: far terrain for Distant Horizons, through the bridge as the host joins it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DhBridgeTest {
    /**
     * An instance field, so each test gets its own directory and its own server.
     */
    @TempDir Path dir;

    /** DH keeps its handlers statically in the JVM, so the host without DH goes first. */
    @Test @Order(1)
    void withoutDhNoGeneratorIsRegistered() throws Exception {
        Host host = new Host("server", "--dir", dir.toString(), "--seed", "42", "--radius", "1");
        host.startServer();
        // The load event hands this wrapper to the registered handlers; the lookup below uses the
        // same wrapper.
        IDhApiLevelWrapper wrapper = wrap(host);
        DhApiEventRegister.fire(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(wrapper));
        assertNull(DhApi.worldGenOverrides.getWorldGenerator(wrapper));
    }

    @Test @Order(2)
    void withDhFarChunksFollowTheLayout() throws Exception {
        Host host = new Host("server", "--dir", dir.toString(), "--seed", "42", "--radius", "1", "--dh");
        host.startServer();
        IDhApiLevelWrapper wrapper = wrap(host);
        DhApiEventRegister.fire(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(wrapper));
        AbstractDhApiChunkWorldGenerator gen = DhApi.worldGenOverrides.getWorldGenerator(wrapper);
        assertInstanceOf(ArchipelagoLodGenerator.class, gen);
        // API_CHUNKS matches the generateApiChunk calls used below.
        assertSame(EDhApiWorldGeneratorReturnType.API_CHUNKS, gen.getReturnType());

        ArchipelagoLayout layout = ((ArchipelagoChunkGenerator) host.level.getChunkSource().getGenerator()).layout();
        int sea = host.level.getSeaLevel();
        // The shift turns block coordinates into chunk coordinates, rounding down: x = 100 gives
        // chunk 6, and x = -1 gives chunk -1.
        int scx = host.level.getSharedSpawnPos().getX() >> 4, scz = host.level.getSharedSpawnPos().getZ() >> 4;
        int land = 0, water = 0;
        // Far chunks (beyond the generated radius 1) on a line through spawn: main island, coast, open sea.
        for (int d = 3; d <= 120 && (land < 256 || water < 256); d += 3) for (int cx : new int[] {scx - d, scx + d}) {
            DhApiChunk chunk = gen.generateApiChunk(cx, scz, EDhApiDistantGeneratorMode.FEATURES);
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                ArchipelagoLayout.Sample s = layout.sample((cx << 4) + lx, (scz << 4) + lz);
                // Only columns whose sample has NO_FLOOR are checked.
                if (s.floor() != ArchipelagoLayout.NO_FLOOR) continue;
                List<DhApiTerrainDataPoint> col = chunk.getDataPoints(lx, lz);
                DhApiTerrainDataPoint top = topSolid(col), wet = topOf(col, "minecraft:water");
                // On land, the solid top's topY is one more than the sample height, and no water
                // span may exist.
                if (s.height() > sea && s.water() <= s.height() && s.island() != null
                        && s.island().kind == ArchipelagoLayout.Kind.MAIN) {
                    land++;
                    assertEquals(s.height() + 1, top.topY, "land top at " + cx + "/" + lx + "," + lz);
                    assertNull(wet, "no water over land");
                } else if (s.height() < sea && s.island() == null) {
                    water++;
                    assertNotNull(wet, "sea column has water");
                    assertEquals(s.height() + 1, wet.bottomY);
                    assertEquals(Math.max(sea, s.water()) + 1, wet.topY);
                    assertEquals(s.height() + 1, top.topY, "sea floor");
                }
            }
        }
        assertTrue(land >= 256 && water >= 256, "land " + land + ", sea " + water);

        // Mangrove swamp and cherry grove land is grass-topped, not snowy like the grove.
        for (String biome : List.of("minecraft:mangrove_swamp", "minecraft:cherry_grove")) {
            int[] at = null;
            // Samples every 16 blocks from -4800 to 4784 on both axes and stops at the first
            // column that is dry, at least 3 above sea level and without a floor.
            for (int x = -4800; at == null && x < 4800; x += 16)
                for (int z = -4800; at == null && z < 4800; z += 16) {
                    ArchipelagoLayout.Sample s = layout.sample(x, z);
                    if (biome.equals(s.biome()) && s.height() > sea + 2 && s.water() <= s.height() && s.floor() == ArchipelagoLayout.NO_FLOOR) at = new int[] {x, z};
                }
            assertNotNull(at, biome + " land");
            // The shift gives the chunk and & 15 the position inside it: x = -4800 gives chunk
            // -300 at offset 0.
            DhApiChunk chunk = gen.generateApiChunk(at[0] >> 4, at[1] >> 4, EDhApiDistantGeneratorMode.FEATURES);
            assertEquals("minecraft:grass_block", topSolid(chunk.getDataPoints(at[0] & 15, at[1] & 15)).blockState.getSerialString(), biome);
        }
    }

    private static IDhApiLevelWrapper wrap(Host host) {
        return new IDhApiLevelWrapper() {
            @Override public Object getWrappedMcObject() { return host.level; }
            @Override public String getDimensionName() { return "minecraft:overworld"; }
        };
    }

    /** Highest span of ground: not air, water, logs or leaves. */
    private static DhApiTerrainDataPoint topSolid(List<DhApiTerrainDataPoint> col) {
        // Returns null when every span is air, water, a log or leaves. Matching by suffix covers
        // any namespace and any log or leaves kind.
        DhApiTerrainDataPoint best = null;
        for (DhApiTerrainDataPoint p : col) {
            String id = p.blockState.getSerialString();
            if (id.endsWith(":air") || id.endsWith(":water") || id.endsWith("_log") || id.endsWith("_leaves")) continue;
            if (best == null || p.topY > best.topY) best = p;
        }
        return best;
    }

    private static DhApiTerrainDataPoint topOf(List<DhApiTerrainDataPoint> col, String id) {
        // Needs an exact id match. Returns the highest such span, or null when none exists, which
        // the land check requires.
        DhApiTerrainDataPoint best = null;
        for (DhApiTerrainDataPoint p : col)
            if (p.blockState.getSerialString().equals(id) && (best == null || p.topY > best.topY)) best = p;
        return best;
    }
}
