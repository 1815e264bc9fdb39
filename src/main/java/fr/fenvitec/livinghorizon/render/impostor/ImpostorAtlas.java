package fr.fenvitec.livinghorizon.render.impostor;

import com.mojang.blaze3d.pipeline.RenderTarget;

import fr.fenvitec.livinghorizon.Profile;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The framebuffer the figures of distant players and mobs are baked into. */
public final class ImpostorAtlas {
    private static final int SIZE = 256;

    private static @Nullable RenderTarget target;

    /** The framebuffer while a bake draws, else null. */
    private static volatile @Nullable RenderTarget drawing;

    private ImpostorAtlas() {}

    /** The impostor framebuffer while a bake draws into it, or null. */
    public static @Nullable RenderTarget drawing() {
        return drawing;
    }

    /**
     * Bakes the entity's figure into the framebuffer and gives it. The items it holds are drawn as the
     * game draws item entities, which {@link #drawing()} sends into the framebuffer too.
     */
    public static RenderTarget bake(Minecraft minecraft, LivingEntity entity) {
        long started = Profile.begin(Profile.Section.BAKE);
        if (target == null) target = new RenderTarget("livinghorizon:impostors", SIZE, SIZE);
        RenderTarget baked = target;
        baked.clear();
        drawing = baked;
        try {
            baked.draw(EntityType.getKey(entity.getType()).toString());
            for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND }) {
                ItemStack item = entity.getItemBySlot(slot);
                if (!item.isEmpty()) minecraft.levelRenderer.drawItemEntity(item.toString());
            }
        } finally {
            drawing = null;
            Profile.end(Profile.Section.BAKE, started);
        }
        return baked;
    }
}
