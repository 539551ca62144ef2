// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.interfaces.block;

/** A block state, known by its block id. */
public interface IDhApiBlockStateWrapper {
    /** The block id, e.g. "minecraft:stone". */
    String getSerialString();
}
