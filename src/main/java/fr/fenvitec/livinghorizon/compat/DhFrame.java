package fr.fenvitec.livinghorizon.compat;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * One frame's details from Distant Horizons: its texture, the view they came with, the depth values
 * and an optional inverse matrix.
 */
record DhFrame(
        int texture,
        @Nullable Object view,
        float a,
        float b,
        boolean signed,
        float nothing,
        @Nullable Matrix4fc inverse) {

    /**
     * Gives signed as a float: 1.0 when set, 0.0 otherwise, alongside the other float values.
     */
    float signedFlag() {
        return signed ? 1.0F : 0.0F;
    }
}
