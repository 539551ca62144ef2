// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** How much a far chunk request asks the generator for. */
public enum EDhApiDistantGeneratorMode {
    /** Terrain with its surface and features (trees and the like). */
    FEATURES
}
