package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Stand-in for the game's LivingEntity: an entity with body and head yaw, health, a baby flag and
 * equipment, saved under "equipment". Not the game's code.
 */
public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yHeadRot;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20f;
    private boolean baby;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack.isEmpty()) equipment.remove(slot);
        else equipment.put(slot, stack);
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    /**
     * Kept as given, from 20 for every kind, while the game clamps health between zero and the
     * kind's maximum, which is also where each starts (10 for a cow).
     */
    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0f;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (equipment.isEmpty()) return;
        ValueOutput worn = output.child("equipment");
        equipment.forEach((slot, stack) -> worn.store(slot.getSerializedName(), ItemStack.CODEC, stack));
    }
}
