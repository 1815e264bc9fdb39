package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for DataFixerUpper's DynamicOps: how to build and read values of one format (here only
 * NBT). Not DataFixerUpper's code.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number number);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createString(String value);

    T createList(Stream<T> items);

    /** A map; its keys must be strings made by {@link #createString}. */
    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The value of a map under the key. */
    DataResult<T> get(T input, String key);

    /** The value written in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
