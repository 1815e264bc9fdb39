package fr.fenvitec.livinghorizon.render.impostor;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.fenvitec.livinghorizon.render.Sink;

/** A figure seen from far away, ready to draw. */
public interface ImpostorFigure {
	/**
	 * Packed light with block and sky light both at 15, so figures are drawn unaffected by world
	 * lighting.
	 */
	int FULL_BRIGHT = 0x00F000F0;

	/** The size of the figure in the world. */
	double worldSize();

	/** The feet of the figure above its origin. */
	float feet();

	/** The height the camera looks at, above its origin. */
	float elevation();

	/** Draws the figure into the sink. */
	void draw(PoseStack pose, Sink sink, float yaw);
}
