package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stand-in for DataFixerUpper's Codec: encodes values of A into any format given by a DynamicOps,
 * and decodes them back. Not DataFixerUpper's code.
 */
public interface Codec<A> {
    Codec<Double> DOUBLE = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double input) {
            return DataResult.success(ops.createDouble(input));
        }

        @Override
        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float input) {
            return DataResult.success(ops.createFloat(input));
        }

        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec for lists of these values. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> items = new ArrayList<>(input.size());
                for (A item : input) {
                    DataResult<T> encoded = element.encodeStart(ops, item);
                    Optional<DataResult.Error<T>> error = encoded.error();
                    // A failing element ends the encode with only its own message, whereas
                    // DataFixerUpper's list codec goes on through the list and keeps a partial
                    // result.
                    if (error.isPresent()) return DataResult.error(error.get()::message);
                    items.add(encoded.result().orElseThrow());
                }
                return DataResult.success(ops.createList(items.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> items = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> decoded = element.parse(ops, item);
                        Optional<DataResult.Error<A>> error = decoded.error();
                        // Decoding also stops at the first bad element and gives no partial list,
                        // unlike DataFixerUpper.
                        if (error.isPresent()) return DataResult.error(error.get()::message);
                        items.add(decoded.result().orElseThrow());
                    }
                    return DataResult.success(items);
                });
            }
        };
    }
}
