// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.objects.data.DhApiChunk;

/**
 * A far-terrain generator that answers one chunk at a time. The host calls
 * preGeneratorTaskStart before generating, then generateChunk or generateApiChunk as
 * getReturnType says, and close when the level goes away.
 */
public abstract class AbstractDhApiChunkWorldGenerator {
    /** The host's own chunk objects for the chunk; used when getReturnType is VANILLA_CHUNKS. */
    public abstract Object[] generateChunk(int chunkX, int chunkZ, EDhApiDistantGeneratorMode mode);

    /** Column data for the chunk; used when getReturnType is API_CHUNKS. */
    public DhApiChunk generateApiChunk(int chunkX, int chunkZ, EDhApiDistantGeneratorMode mode) {
        throw new UnsupportedOperationException("this generator delivers no API chunks");
    }

    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.VANILLA_CHUNKS;
    }

    /** Called before a batch of generation work starts. */
    public abstract void preGeneratorTaskStart();

    /** Called when the generator is no longer used. */
    public abstract void close();
}
