/*
 * Listens for Distant Horizons level loads and installs an ArchipelagoLodGenerator as the
 * generator override for each level that LodHook maps to a LodTerrain. The listener only sees
 * loads after init registers it.
 */
package dev.archipelago.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import dev.archipelago.LodHook;
import dev.archipelago.world.LodTerrain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Attaches the far-terrain generator to loaded levels through Distant Horizons' own world-generator override. */
public final class DhBridge {
    private static final Logger LOG = LoggerFactory.getLogger("archipelago/dh");

    private DhBridge() {
    }

    public static void init() {
        DhApiEventRegister.on(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
            @Override
            public void onLevelLoad(DhApiEventParam<DhApiLevelLoadEvent.EventParam> param) {
                try {
                    IDhApiLevelWrapper wrapper = param.value.levelWrapper;
                    LodTerrain terrain = LodHook.terrainFor(wrapper.getWrappedMcObject());
                    // A null result means the level has no terrain here, so no override is
                    // registered for it.
                    if (terrain == null) {
                        return;
                    }
                    DhApi.worldGenOverrides.registerWorldGeneratorOverride(wrapper,
                            new ArchipelagoLodGenerator(wrapper, terrain));
                    LOG.info("Archipelago far-terrain generator registered for {}", wrapper.getDimensionName());
                } catch (Throwable t) {
                    LOG.warn("Archipelago: could not register the Distant Horizons generator", t);
                }
            }
        });
        // Means only that the listener is registered, not that any level was handled.
        LOG.info("Archipelago: Distant Horizons bridge ready");
    }
}
