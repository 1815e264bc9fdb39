/*
 * Hooks the start of the level renderer's item-entity target lookup, substituting whatever target
 * the impostor atlas reports as drawing, if any.
 */
package fr.fenvitec.livinghorizon.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import fr.fenvitec.livinghorizon.render.impostor.ImpostorAtlas;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reroutes the level-renderer's item-entity target to the impostor framebuffer while the impostor atlas is drawing.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererTargetMixin {

    /**
     * Cancellable at HEAD, so setting a return value skips the original method body entirely.
     */
    @Inject(method = "getItemEntityTarget", at = @At("HEAD"), cancellable = true)
    private void livinghorizon$impostorTarget(CallbackInfoReturnable<RenderTarget> cir) {
        RenderTarget drawing = ImpostorAtlas.drawing();
        // A null result leaves the callback untouched, letting the original lookup run and return
        // its usual target.
        if (drawing != null) cir.setReturnValue(drawing);
    }
}
