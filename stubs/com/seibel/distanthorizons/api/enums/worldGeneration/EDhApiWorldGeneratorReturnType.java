// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** Which generate method of a chunk world generator the host calls. */
public enum EDhApiWorldGeneratorReturnType {
    /** generateChunk: the host's own chunk objects. */
    VANILLA_CHUNKS,
    /** generateApiChunk: DhApiChunk column data. */
    API_CHUNKS
}
