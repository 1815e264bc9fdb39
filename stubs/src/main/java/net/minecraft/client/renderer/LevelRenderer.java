package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

/**
 * Stand-in for the game's LevelRenderer: owns the usual item-entity target, and draws item entities
 * into whatever {@link #getItemEntityTarget()} returns (a mixin may reroute it). Not the game's code.
 */
public class LevelRenderer {
    private final RenderTarget itemEntityTarget;

    public LevelRenderer(int width, int height) {
        this.itemEntityTarget = new RenderTarget("item_entity", width, height);
    }

    /** The target item entities are drawn into. */
    public RenderTarget getItemEntityTarget() {
        return itemEntityTarget;
    }

    /**
     * Draws one item entity, named {@code item}, into the item-entity target.
     *
     * @return the target the draw went to
     */
    public RenderTarget drawItemEntity(String item) {
        RenderTarget target = getItemEntityTarget();
        target.draw(item);
        return target;
    }
}
