// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

/** Ops that pass every call on to another ops; subclasses add context (e.g. RegistryOps). */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    /**
     * Only the calls shown here are passed on; DataFixerUpper's DelegatingOps also forwards
     * others, such as convertTo, remove and mergeToList, to the delegate.
     */
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    @Override public T empty() { return delegate.empty(); }

    @Override public T emptyMap() { return delegate.emptyMap(); }

    @Override public T emptyList() { return delegate.emptyList(); }

    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }

    @Override public T createInt(int value) { return delegate.createInt(value); }

    @Override public T createLong(long value) { return delegate.createLong(value); }

    @Override public T createFloat(float value) { return delegate.createFloat(value); }

    @Override public T createDouble(double value) { return delegate.createDouble(value); }

    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override public T createString(String value) { return delegate.createString(value); }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override public T createList(Stream<T> values) { return delegate.createList(values); }

    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }

    @Override public T createMap(Stream<Pair<T, T>> entries) { return delegate.createMap(entries); }

    @Override public T createMap(Map<T, T> map) { return delegate.createMap(map); }

    @Override
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) {
        return delegate.getMapValues(input);
    }

    @Override public DataResult<MapLike<T>> getMap(T input) { return delegate.getMap(input); }

    @Override
    public DataResult<T> mergeToMap(T map, T key, T value) {
        return delegate.mergeToMap(map, key, value);
    }
}
