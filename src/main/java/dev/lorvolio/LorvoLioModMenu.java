package dev.lorvolio;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.lorvolio.ui.LorvoLioConfigScreen;

/** Mod Menu entry point: opens the options screen from the mod list. */
public final class LorvoLioModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return LorvoLioConfigScreen::new;
    }
}
