/*
 * Gives Mod Menu a factory that opens FarConfigScreen from the screen it was opened on.
 */
package fr.fenvitec.livinghorizon.ui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ModMenuEntry implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return FarConfigScreen::new;
	}
}
