package fr.fenvitec.livinghorizon.compat;

import fr.fenvitec.livinghorizon.platform.Platform;

/** The link to Voxy, whose settings {@link FarFog} reads by reflection. */
final class VoxyLink {
    private VoxyLink() {}

    /** The status line for this integration. */
    static String status() {
        if (!Platform.isModLoaded("voxy")) return "not installed";
        return Links.optionalClass("me.cortex.voxy.client.config.VoxyConfig") != null
                ? "linked" : "off: its settings were not found";
    }
}
