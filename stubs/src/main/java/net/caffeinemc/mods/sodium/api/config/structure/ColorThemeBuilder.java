package net.caffeinemc.mods.sodium.api.config.structure;

/** Stand-in for Sodium's colour theme builder: records the base colour. Not Sodium's code. */
public final class ColorThemeBuilder {
    private int baseRgb;

    ColorThemeBuilder() {
    }

    public ColorThemeBuilder setBaseThemeRGB(int rgb) {
        this.baseRgb = rgb;
        return this;
    }

    public int baseThemeRgb() {
        return baseRgb;
    }
}
