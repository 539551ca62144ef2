// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

/** The parameter handed to an event handler. */
public class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
