package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's Entity: keeps its kind, level, UUID, position, rotation, vehicle and
 * passengers, removal and invisibility, and the saved data given through {@link #extraData()}.
 * Not the game's code.
 */
public abstract class Entity {
    /** Writes a tag as it is. */
    private static final Codec<Tag> TAG = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Tag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<Tag> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ops.convertTo(NbtOps.INSTANCE, input));
        }
    };

    private final EntityType<?> type;
    private final Level level;
    private final List<Entity> passengers = new ArrayList<>();
    private final CompoundTag extraData = new CompoundTag();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean invisible;
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Yaw, in degrees. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Pitch, in degrees. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity from its level, off its vehicle and without its passengers. */
    public void discard() {
        stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
        removed = true;
    }

    /** Gets on the vehicle, leaving any other first; false when it would ride itself. */
    public boolean startRiding(Entity vehicle) {
        for (Entity at = vehicle; at != null; at = at.vehicle)
            if (at == this) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** The lowest vehicle under this one, or this entity when it rides nothing. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** The passengers, their passengers, and so on. */
    public List<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            all.addAll(passenger.getIndirectPassengers());
        }
        return all;
    }

    /**
     * The stand-in's way to give an entity more saved data (a mob's "Variant", "Color", "Size", ...):
     * every entry is written by {@link #saveWithoutId} at the top level.
     */
    public CompoundTag extraData() {
        return extraData;
    }

    /** Writes the entity as the game saves it, without its kind. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        output.putIntArray("UUID", new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
        if (invisible) output.putBoolean("Invisible", true);
        addAdditionalSaveData(output);
        for (String key : extraData.keySet()) output.store(key, TAG, extraData.get(key));
    }

    /** The data of the entity's own kind. */
    protected void addAdditionalSaveData(ValueOutput output) {}
}
