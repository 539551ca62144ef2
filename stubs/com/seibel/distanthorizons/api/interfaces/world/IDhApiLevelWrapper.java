// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.interfaces.world;

/** A level as Distant Horizons sees it; the host implements it. */
public interface IDhApiLevelWrapper {
    /** The host's own level object (a ServerLevel for a server level). */
    Object getWrappedMcObject();

    /** The dimension's name, e.g. "minecraft:overworld". */
    String getDimensionName();
}
