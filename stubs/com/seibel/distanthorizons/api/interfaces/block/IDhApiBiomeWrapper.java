// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.interfaces.block;

/** A biome, known by its id. */
public interface IDhApiBiomeWrapper {
    /** The biome id, e.g. "minecraft:plains". */
    String getSerialString();
}
