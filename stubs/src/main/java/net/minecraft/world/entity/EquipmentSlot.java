package net.minecraft.world.entity;

/** Stand-in for the game's EquipmentSlot: the hands and the four armour slots. Not the game's code. */
public enum EquipmentSlot {
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head");

    private final String name;

    EquipmentSlot(String name) {
        this.name = name;
    }

    /** The slot's key in saved NBT. */
    public String getSerializedName() {
        return name;
    }
}
