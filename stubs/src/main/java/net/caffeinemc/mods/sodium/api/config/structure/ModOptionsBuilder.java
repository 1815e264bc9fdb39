package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Stand-in for Sodium's per-mod options builder: records a mod's theme, icon and pages. Not Sodium's code. */
public final class ModOptionsBuilder {
    private final List<OptionPageBuilder> pages = new ArrayList<>();
    private @Nullable ColorThemeBuilder colorTheme;
    private @Nullable Identifier icon;

    ModOptionsBuilder() {
    }

    public ModOptionsBuilder setColorTheme(ColorThemeBuilder theme) {
        this.colorTheme = Objects.requireNonNull(theme);
        return this;
    }

    public ModOptionsBuilder setNonTintedIcon(Identifier icon) {
        this.icon = Objects.requireNonNull(icon);
        return this;
    }

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        pages.add(Objects.requireNonNull(page));
        return this;
    }

    public List<OptionPageBuilder> pages() {
        return List.copyOf(pages);
    }

    public @Nullable ColorThemeBuilder colorTheme() {
        return colorTheme;
    }

    public @Nullable Identifier icon() {
        return icon;
    }
}
