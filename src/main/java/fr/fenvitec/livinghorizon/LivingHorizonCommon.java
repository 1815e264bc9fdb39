/*
 * Serves as the mod's Fabric common entry point and calls Network.register once when the mod
 * initializes.
 */
package fr.fenvitec.livinghorizon;

import fr.fenvitec.livinghorizon.platform.Network;

import net.fabricmc.api.ModInitializer;

public final class LivingHorizonCommon implements ModInitializer {

    @Override
    public void onInitialize() {
        Network.register();
    }
}
