// Stands in for DataFixerUpper's com.mojang.serialization.JsonOps.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps(false);
    public static final JsonOps COMPRESSED = new JsonOps(true);
    private final boolean compressed;

    protected JsonOps(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject) {
            return convertMap(outOps, input);
        }
        if (input instanceof JsonArray) {
            return convertList(outOps, input);
        }
        if (input instanceof JsonNull || input == null) {
            return outOps.empty();
        }
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isString()) {
            return outOps.createString(primitive.getAsString());
        }
        if (primitive.isBoolean()) {
            return outOps.createBoolean(primitive.getAsBoolean());
        }
        Number number = primitive.getAsNumber();
        double asDouble = number.doubleValue();
        if (asDouble == Math.rint(asDouble) && !primitive.getAsString().contains(".")) {
            long asLong = number.longValue();
            if ((byte) asLong == asLong) {
                return outOps.createByte((byte) asLong);
            }
            if ((short) asLong == asLong) {
                return outOps.createShort((short) asLong);
            }
            if ((int) asLong == asLong) {
                return outOps.createInt((int) asLong);
            }
            return outOps.createLong(asLong);
        }
        if ((float) asDouble == asDouble) {
            return outOps.createFloat((float) asDouble);
        }
        return outOps.createDouble(asDouble);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) {
                return DataResult.success(primitive.getAsNumber());
            }
            if (primitive.isBoolean()) {
                return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
            }
            if (compressed && primitive.isString()) {
                try {
                    return DataResult.success(Integer.parseInt(primitive.getAsString()));
                } catch (NumberFormatException e) {
                    return DataResult.error(() -> "Not a number: " + e + " " + input);
                }
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                return DataResult.success(primitive.getAsBoolean());
            }
            if (primitive.isNumber()) {
                return DataResult.success(primitive.getAsNumber().byteValue() != 0);
            }
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && (primitive.isString() || primitive.isNumber() && compressed)) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        if (!(list instanceof JsonArray) && list != empty()) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        JsonArray result = new JsonArray();
        if (list instanceof JsonArray array) {
            result.addAll(array);
        }
        result.add(value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && map != empty()) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof JsonPrimitive primitive) || !primitive.isString() && !compressed) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        JsonObject result = new JsonObject();
        if (map instanceof JsonObject object) {
            object.entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
        }
        result.add(key.getAsString(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject object)) {
            return DataResult.error(() -> "Not a JSON object: " + input);
        }
        return DataResult.success(object.entrySet().stream()
                .map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue() instanceof JsonNull ? null : e.getValue())));
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject result = new JsonObject();
        map.forEach(p -> result.add(p.getFirst().getAsString(), p.getSecond()));
        return result;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject result = new JsonObject();
        map.forEach((k, v) -> result.add(k.getAsString(), v));
        return result;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(StreamSupport.stream(array.spliterator(), false).map(e -> e instanceof JsonNull ? null : e));
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray result = new JsonArray();
        input.forEach(result::add);
        return result;
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (input instanceof JsonObject object) {
            JsonObject result = new JsonObject();
            object.entrySet().stream().filter(e -> !e.getKey().equals(key)).forEach(e -> result.add(e.getKey(), e.getValue()));
            return result;
        }
        return input;
    }

    @Override
    public boolean compressMaps() {
        return compressed;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
