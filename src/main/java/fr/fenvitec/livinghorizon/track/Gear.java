package fr.fenvitec.livinghorizon.track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The worn gear stored as text, one string per slot.
 *
 * An empty string is an empty slot.
 */
public final class Gear {
    /**
     * The list order is the storage order: entry i of saved gear belongs to slot i. Reordering or
     * inserting slots shifts every gear list already saved.
     */
    public static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.FEET,
            EquipmentSlot.LEGS,
            EquipmentSlot.CHEST,
            EquipmentSlot.HEAD);

    /** Longest saved item kept; a longer one is stored as an empty slot. */
    static final int MAX_ITEM = 8_000;

    private Gear() {}

    /** The equipped gear, one entry per {@link #SLOTS} in order. */
    public static List<String> of(LivingEntity entity, RegistryAccess registries) {
        List<String> gear = new ArrayList<>(SLOTS.size());
        for (EquipmentSlot slot : SLOTS) {
            gear.add(save(entity.getItemBySlot(slot), registries));
        }
        return gear;
    }

    /**
     * Whether the gear is nothing to put back on: missing, or every slot empty.
     */
    public static boolean empty(@Nullable List<String> gear) {
        if (gear == null) {
            return true;
        }
        for (String item : gear) {
            if (!item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Puts the gear back on, emptying every slot that has no entry. */
    public static void apply(LivingEntity entity, @Nullable List<String> gear, RegistryAccess registries) {
        for (int i = 0; i < SLOTS.size(); i++) {
            // A missing list, or one shorter than SLOTS, empties the remaining slots; entries past
            // the end are ignored.
            String item = gear != null && i < gear.size() ? gear.get(i) : "";
            entity.setItemSlot(SLOTS.get(i), load(item, registries));
        }
    }

    /** One slot's item, or an empty stack. */
    public static ItemStack item(@Nullable List<String> gear, EquipmentSlot slot, RegistryAccess registries) {
        // A slot not in SLOTS gives indexOf -1 and so an empty stack.
        int i = SLOTS.indexOf(slot);
        return gear != null && i >= 0 && i < gear.size() ? load(gear.get(i), registries) : ItemStack.EMPTY;
    }

    static String save(ItemStack stack, RegistryAccess registries) {
        if (stack.isEmpty()) {
            return "";
        }
        try {
            // Registry-aware ops let components that refer to registry entries be encoded.
            Tag tag = ItemStack.CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), stack)
                    .result()
                    .orElse(null);
            // An item that cannot be encoded, or whose text is over MAX_ITEM characters, is saved
            // as an empty slot and comes back empty.
            String text = tag == null ? "" : tag.toString();
            return text.length() > MAX_ITEM ? "" : text;
        } catch (RuntimeException e) {
            return "";
        }
    }

    static ItemStack load(@Nullable String item, RegistryAccess registries) {
        if (item == null || item.isEmpty()) {
            return ItemStack.EMPTY;
        }
        try {
            // The parse rejects text left after the tag, and it throws a checked exception, which
            // is why Exception is caught.
            CompoundTag tag = TagParser.parseCompoundFully(item);
            return ItemStack.CODEC
                    .parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag)
                    .result()
                    .orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            // Text that does not parse loads as an empty slot.
            return ItemStack.EMPTY;
        }
    }
}
