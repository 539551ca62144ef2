// Stand-in of the Distant Horizons API (host mod): plain, written from the mod's callers.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps event handlers per event class and fires events to them. */
public final class DhApiEventRegister {
    private static final Map<Class<?>, List<IDhApiEvent<?>>> HANDLERS = new ConcurrentHashMap<>();

    private DhApiEventRegister() {
    }

    /** Adds a handler for the event class; handlers run in the order they were added. */
    public static <T extends IDhApiEvent<?>> void on(Class<T> eventClass, T handler) {
        HANDLERS.computeIfAbsent(Objects.requireNonNull(eventClass, "eventClass"),
                k -> new CopyOnWriteArrayList<>()).add(Objects.requireNonNull(handler, "handler"));
    }

    /**
     * Host side: hands the value to every handler added for exactly this event class, in order.
     * A handler's exception reaches the caller and stops the handlers after it.
     */
    @SuppressWarnings("unchecked")
    public static <P> void fire(Class<? extends IDhApiEvent<P>> eventClass, P value) {
        DhApiEventParam<P> param = new DhApiEventParam<>(value);
        for (IDhApiEvent<?> handler : HANDLERS.getOrDefault(eventClass, List.of())) {
            ((IDhApiEvent<P>) handler).fireEvent(param);
        }
    }
}
