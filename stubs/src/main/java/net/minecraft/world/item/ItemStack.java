package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's ItemStack: an item, named by its id, and a count. Its codec reads and
 * writes {@code {id:"minecraft:...",count:N}}. Not the game's code.
 */
public final class ItemStack {
    private static final Identifier AIR = Identifier.withDefaultNamespace("air");

    public static final ItemStack EMPTY = new ItemStack(AIR, 0);

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty stack has no encoding");
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("id"), ops.createString(stack.item.toString()));
            map.put(ops.createString("count"), ops.createInt(stack.count));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "id").flatMap(ops::getStringValue).flatMap(text -> {
                Identifier item = Identifier.tryParse(text);
                if (item == null || item.equals(AIR)) return DataResult.error(() -> "Not an item: " + text);
                // A missing count is one.
                int count = ops.get(input, "count").flatMap(ops::getNumberValue).result()
                        .map(Number::intValue).orElse(1);
                if (count < 1 || count > 99) return DataResult.error(() -> "Bad count: " + count);
                return DataResult.success(new ItemStack(item, count));
            });
        }
    };

    private final Identifier item;
    private final int count;

    /** A stack of the item with that id. */
    public ItemStack(Identifier item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0 || item.equals(AIR);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    /** Whether both stacks hold the same item and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty() || a.getCount() == b.getCount() && a.item.equals(b.item);
    }

    @Override
    public String toString() {
        return getCount() + " " + item;
    }
}
