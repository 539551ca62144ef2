// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.interfaces.events;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** An event handler that takes a parameter of type P; DhApiEventRegister.fire calls it. */
public interface IDhApiEvent<P> {
    void fireEvent(DhApiEventParam<P> param);
}
