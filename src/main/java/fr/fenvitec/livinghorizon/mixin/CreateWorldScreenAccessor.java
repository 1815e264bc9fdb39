package fr.fenvitec.livinghorizon.mixin;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches MC's create-world flow ({@code onCreate()}, takes no args, returns void). */
@Mixin(CreateWorldScreen.class)
public interface CreateWorldScreenAccessor {

	/**
	 * Mixin generates this body, which calls the screen's private onCreate directly.
	 */
	@Invoker("onCreate")
	void livinghorizon$create();
}
