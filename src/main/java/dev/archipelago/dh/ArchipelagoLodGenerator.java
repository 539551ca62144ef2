/*
 * Answers Distant Horizons far-chunk requests by turning the vertical spans LodTerrain computes
 * for a chunk's 256 columns into terrain data points. getReturnType declares API chunks, so
 * requests arrive at generateApiChunk, which delegates to build. Block and biome ids are turned
 * into wrappers through two caches in concurrent maps, shared by every call for the generator's
 * lifetime.
 */
package dev.archipelago.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.AbstractDhApiChunkWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiChunk;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.archipelago.world.LodTerrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine bridge for Distant Horizons: answers every far-terrain chunk request with a native
 * {@link DhApiChunk} built by {@link LodTerrain}.
 */
public class ArchipelagoLodGenerator extends AbstractDhApiChunkWorldGenerator {
    private static final Logger LOG = LoggerFactory.getLogger("archipelago/dh");

    private final IDhApiLevelWrapper level;
    private final LodTerrain terrain;
    private final Map<String, IDhApiBlockStateWrapper> blocks = new ConcurrentHashMap<>();
    private final Map<String, IDhApiBiomeWrapper> biomes = new ConcurrentHashMap<>();
    private volatile boolean logged;

    public ArchipelagoLodGenerator(IDhApiLevelWrapper level, LodTerrain terrain) {
        this.level = level;
        this.terrain = terrain;
    }

    @Override
    public DhApiChunk generateApiChunk(int chunkX, int chunkZ, EDhApiDistantGeneratorMode mode) {
        // Runtime exceptions pass through unchanged. Checked ones from the wrapper factory are
        // wrapped, since this method declares none.
        try {
            return build(chunkX, chunkZ);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object[] generateChunk(int chunkX, int chunkZ, EDhApiDistantGeneratorMode mode) {
        // Only API chunks are delivered (see getReturnType)
        throw new UnsupportedOperationException("Archipelago delivers API chunks only");
    }

    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_CHUNKS;
    }

    private DhApiChunk build(int chunkX, int chunkZ) throws Exception {
        List<LodTerrain.Span>[] cols = terrain.chunk(chunkX, chunkZ);
        // The chunk spans the terrain's full height range, from minY to maxY.
        DhApiChunk chunk = DhApiChunk.create(chunkX, chunkZ, terrain.minY(), terrain.maxY());
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Each column gets a fresh list with one data point per span, carrying the span's
                // bottom and top heights and its wrapped block and biome.
                List<DhApiTerrainDataPoint> points = new ArrayList<>();
                // Columns are read at lx times 16 plus lz, so lx 2 and lz 5 reads entry 37.
                for (LodTerrain.Span s : cols[lx * 16 + lz]) {
                    points.add(DhApiTerrainDataPoint.create(
                            (byte) 0, 0, 15, s.bottom(), s.top(),
                            block(s.block()), biome(s.biome())));
                }
                chunk.setDataPoints(lx, lz, points);
            }
        }
        // The flag flips on the first build, so later chunks skip this log line.
        if (!logged) {
            logged = true;
            LOG.info("Archipelago: first far chunk delivered to Distant Horizons ({}, {})", chunkX, chunkZ);
        }
        return chunk;
    }

    private IDhApiBlockStateWrapper block(String id) throws Exception {
        // Get-then-put is not atomic, so concurrent callers can each create a wrapper for the same
        // id, and the last put stays cached.
        IDhApiBlockStateWrapper w = blocks.get(id);
        if (w == null) {
            w = DhApi.Delayed.wrapperFactory.getDefaultBlockStateWrapper(id, level);
            blocks.put(id, w);
        }
        return w;
    }

    private IDhApiBiomeWrapper biome(String id) throws Exception {
        // Same cache pattern as block, keyed by biome id.
        IDhApiBiomeWrapper w = biomes.get(id);
        if (w == null) {
            w = DhApi.Delayed.wrapperFactory.getBiomeWrapper(id, level);
            biomes.put(id, w);
        }
        return w;
    }

    /**
     * Neither hook does any work, and the wrapper caches are never cleared here.
     */
    @Override
    public void preGeneratorTaskStart() {
    }

    @Override
    public void close() {
    }
}
