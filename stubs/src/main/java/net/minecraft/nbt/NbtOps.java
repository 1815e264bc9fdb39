package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/** Stand-in for the game's NbtOps: lets codecs build and read NBT tags. Not the game's code. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() {
        return ValueTag.END;
    }

    @Override
    public Tag createNumeric(Number number) {
        return new ValueTag(switch (number) {
            case Byte b -> ByteBinaryTag.byteBinaryTag(b);
            case Short s -> ShortBinaryTag.shortBinaryTag(s);
            case Integer i -> IntBinaryTag.intBinaryTag(i);
            case Long l -> LongBinaryTag.longBinaryTag(l);
            case Float f -> FloatBinaryTag.floatBinaryTag(f);
            default -> DoubleBinaryTag.doubleBinaryTag(number.doubleValue());
        });
    }

    @Override
    public Tag createString(String value) {
        return new ValueTag(StringBinaryTag.stringBinaryTag(value));
    }

    @Override
    public Tag createList(Stream<Tag> items) {
        // The game's NbtOps turns a list whose items are all bytes, all ints or all longs into a
        // byte, int or long array tag; here the result is always a ListTag.
        ListTag list = new ListTag();
        items.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach((key, value) -> compound.put(key instanceof ValueTag text ? text.string()
                .orElseThrow(() -> new IllegalArgumentException("Not a string key: " + key))
                : key.toString(), value));
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof ValueTag value && value.number().isPresent()
                ? DataResult.success(value.number().get()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof ValueTag value && value.string().isPresent()
                ? DataResult.success(value.string().get()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Array tags are refused here, while the game also streams the items of its array tags.
        return input instanceof ListTag list
                ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Tag value = compound.get(key);
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        // Into NBT again: a copy keeps every type as it is.
        if (outOps.empty() instanceof Tag) return (U) input.copy();
        if (input instanceof CompoundTag compound) {
            Map<U, U> entries = new LinkedHashMap<>();
            for (String key : compound.keySet())
                entries.put(outOps.createString(key), convertTo(outOps, compound.get(key)));
            return outOps.createMap(entries);
        }
        if (input instanceof ListTag list) return outOps.createList(list.stream().map(item -> convertTo(outOps, item)));
        ValueTag value = (ValueTag) input;
        if (value.number().isPresent()) return outOps.createNumeric(value.number().get());
        if (value.string().isPresent()) return outOps.createString(value.string().get());
        // The game hands arrays to outOps' byte, int and long list methods instead; the results
        // differ only for ops that override those methods.
        return switch (value.value) {
            case ByteArrayBinaryTag bytes -> outOps.createList(IntStream.range(0, bytes.size())
                    .mapToObj(i -> outOps.createNumeric(bytes.get(i))));
            case IntArrayBinaryTag ints -> outOps.createList(IntStream.of(ints.value()).mapToObj(outOps::createInt));
            case LongArrayBinaryTag longs -> outOps.createList(LongStream.of(longs.value()).mapToObj(outOps::createNumeric));
            default -> outOps.empty();
        };
    }
}
