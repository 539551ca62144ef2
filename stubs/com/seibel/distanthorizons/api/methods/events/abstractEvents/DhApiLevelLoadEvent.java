// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Fired when Distant Horizons loads a level. */
public abstract class DhApiLevelLoadEvent implements IDhApiEvent<DhApiLevelLoadEvent.EventParam> {
    public abstract void onLevelLoad(DhApiEventParam<EventParam> param);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> param) {
        onLevelLoad(param);
    }

    /** The level that was loaded. */
    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
