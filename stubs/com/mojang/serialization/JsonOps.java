// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** {@link DynamicOps} over Gson's JSON tree; empty() is JSON null. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // Only JSON numbers are read here. DataFixerUpper's JsonOps also reads a JSON boolean, as
        // 1 or 0.
        return input instanceof JsonPrimitive p && p.isNumber()
                ? DataResult.success(p.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        // Only JSON booleans are read here. DataFixerUpper's JsonOps also reads a JSON number, as
        // true when its byte value is non-zero.
        return input instanceof JsonPrimitive p && p.isBoolean()
                ? DataResult.success(p.getAsBoolean())
                : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString()
                ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (!(input instanceof JsonArray a)) return DataResult.error(() -> "Not a list: " + input);
        return DataResult.success(StreamSupport.stream(a.spliterator(), false));
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(e -> object.add(e.getFirst().getAsString(), e.getSecond()));
        return object;
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        return getMap(input).map(MapLike::entries);
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override public JsonElement get(String key) { return o.get(key); }

            @Override
            public Stream<Pair<JsonElement, JsonElement>> entries() {
                return o.entrySet().stream()
                        .map(e -> Pair.of(new JsonPrimitive(e.getKey()), e.getValue()));
            }

            @Override public String toString() { return "MapLike[" + o + "]"; }
        });
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && !(map instanceof JsonNull)) {
            return DataResult.error(() -> "Not a map: " + map);
        }
        if (!(key instanceof JsonPrimitive k && k.isString())) {
            return DataResult.error(() -> "Not a string key: " + key);
        }
        JsonObject out = map instanceof JsonObject o ? o.deepCopy() : new JsonObject();
        out.add(k.getAsString(), value);
        return DataResult.success(out);
    }

    @Override public String toString() { return "JSON"; }
}
