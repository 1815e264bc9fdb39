package fr.fenvitec.livinghorizon;

import fr.fenvitec.livinghorizon.debug.ProfileHook;
import fr.fenvitec.livinghorizon.platform.ClientNetwork;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client side: receives the positions and times the mod's sections in the game's profiler. */
public final class LivingHorizonClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

    @Override
    public void onInitializeClient() {
        ClientNetwork.register();
        ProfileHook.register();
    }
}
