package fr.fenvitec.livinghorizon.render;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** Depth and matrix conventions for translating between vanilla and Distant Horizons. */
public final class DepthMath {
	/** Not instantiable (static utility holder). */
	private DepthMath() {}

	/** A perspective projection stored column by column has -1 in this element; anything else means it was stored row by row. */
	public static boolean rowByRow(float typicalProjectionElement) {
		// The 0.001 tolerance absorbs float error, so -1.0004 still counts as column by column.
		return !(Math.abs(typicalProjectionElement + 1) < 0.001F);
	}

	/** Keeps the diagonal element and picks the depth element matching the matrix orientation. */
	public static float[] fromMatrix(
			float evenDiagonal,
			float rowByRowDepthElement,
			float columnByColumnDepthElement
	) {
		return new float[] {
				evenDiagonal,
				rowByRow(rowByRowDepthElement) ? rowByRowDepthElement : columnByColumnDepthElement
		};
	}

	/** Derives DH's Z terms from the near and far plane distances. */
	public static float[] terms(
			float near,
			float far,
			boolean reverseZ,
			boolean zeroToOneDepth
	) {
		float depthNear = reverseZ ? far : near;
		float depthFar = reverseZ ? near : far;
		// Example: near 0.05, far 1000, no reverse Z and -1..1 depth gives about -1.0001 and -0.1.
		// Reverse Z swaps the planes before the same formulas run.
		return zeroToOneDepth
				? new float[] {depthFar / (depthNear - depthFar), depthNear * depthFar / (depthNear - depthFar)}
				: new float[] {
				(depthFar + depthNear) / (depthNear - depthFar),
				2 * depthFar * depthNear / (depthNear - depthFar)
		};
	}

	/** Derives the depth terms from a projection matrix; null when they can't be recovered. */
	public static float @Nullable [] fromProjection(Matrix4fc projection) {
		float px = projection.m03();
		float py = projection.m13();
		float pz = projection.m23();
		float pw = projection.m33();
		// These are the bottom-row x, y, z. A perspective row is 0, 0, -1, which yields {m22,
		// m32}. An orthographic row is 0, 0, 0, so the method returns null.
		float magnitude2 = px * px + py * py + pz * pz;
		if (magnitude2 <= 1.0E-6F) {
			return null;
		}

		float inverseDepth = -(projection.m02() * px + projection.m12() * py + projection.m22() * pz) / magnitude2;
		float denominator = projection.m32() + inverseDepth * pw;
		// Rejects NaN, infinity and a near-zero second term, which distance later divides by.
		if (!Float.isFinite(inverseDepth) || !Float.isFinite(denominator) || Math.abs(denominator) < 1.0E-9F) {
			return null;
		}
		return new float[] {inverseDepth, denominator};
	}

	/** Converts perpendicular distance to DH's stored-depth convention. */
	public static float depth(float inverseDepth, float scale, boolean zeroToOneDepth, float perpendicularDistance) {
		// distance inverts this, so distance(depth(x)) returns x apart from rounding.
		float ndcZ = scale / perpendicularDistance - inverseDepth;
		return zeroToOneDepth ? ndcZ : ndcZ * 0.5F + 0.5F;
	}

	/** Converts stored DH depth back to perpendicular distance. */
	public static float distance(float inverseDepth, float scale, boolean zeroToOneDepth, float storedDepth) {
		float ndcZ = zeroToOneDepth ? storedDepth : storedDepth * 2 - 1;
		return scale / (ndcZ + inverseDepth);
	}

	/** Returns the perpendicular distances of one DH near/far plane pair. */
	public static float[] planes(float inverseDepth, float scale, boolean reverseZ, boolean zeroToOneDepth) {
		// Reverse Z puts the near plane at stored depth 1 and the far plane at 0.
		float nearDepth = reverseZ ? 1 : 0;
		return new float[] {
				distance(inverseDepth, scale, zeroToOneDepth, nearDepth),
				distance(inverseDepth, scale, zeroToOneDepth, 1 - nearDepth)
		};
	}

	/** Inverts the projection into the caller's matrix; false when it isn't invertible. */
	public static boolean invert(float[] columnMajorProjection, boolean rowByRow, Matrix4f inverseTarget) {
		if (columnMajorProjection.length != 16) {
			return false;
		}
		inverseTarget.set(columnMajorProjection);
		// Matrix4f.set(float[]) reads column by column, so row-by-row input is transposed first.
		if (rowByRow) {
			inverseTarget.transpose();
		}
		float determinant = inverseTarget.determinant();
		if (!Float.isFinite(determinant) || Math.abs(determinant) < 1.0E-12F) {
			return false;
		}
		inverseTarget.invert();
		return inverseTarget.isFinite();
	}

	/** Recovers view-space Z (negative in front) from vanilla normalized screen coordinates. */
	public static float viewZ(Matrix4fc inverseProjection, float ndcX, float ndcY, float ndcZ) {
		Vector4f homogeneous = inverseProjection.transform(new Vector4f(ndcX, ndcY, ndcZ, 1));
		// This holds for a perspective inverse, where the result's w is -1 divided by view Z.
		return -1 / homogeneous.w;
	}

	/** Recovers view-space Z for either perspective or orthographic DH output. */
	public static float dhViewZ(
			float storedDepth,
			float inverseDepth,
			float scale,
			boolean depthInNdcForm,
			@Nullable Matrix4fc inverseProjection,
			float ndcX,
			float ndcY
	) {
		// ndcX and ndcY arrive in 0..1 and are widened to -1..1. Without an inverse, the
		// perspective formula is used.
		float ndcZ = depthInNdcForm ? storedDepth * 2 - 1 : storedDepth;
		return inverseProjection != null
				? viewZ(inverseProjection, ndcX * 2 - 1, ndcY * 2 - 1, ndcZ)
				: -scale / (ndcZ + inverseDepth);
	}

	/** Writes the screen rectangles covering each visible sphere, encoded as x, y, width, height quadruples; returns how many. */
	public static int rectangles(
			Matrix4fc viewProjection,
			float[] spheres,
			int sphereCount,
			int[] destination,
			int width,
			int height
	) {
		int rectangleCount = 0;
		Vector4f corner = new Vector4f();

		// Stops once destination has no room for another four ints. Any remaining spheres are
		// dropped.
		for (
				int sphereIndex = 0;
				sphereIndex < sphereCount && (rectangleCount + 1) * 4 <= destination.length;
				sphereIndex++
		) {
			float centreX = spheres[sphereIndex * 4];
			float centreY = spheres[sphereIndex * 4 + 1];
			float centreZ = spheres[sphereIndex * 4 + 2];
			float radius = spheres[sphereIndex * 4 + 3];

			float minX = Float.MAX_VALUE;
			float minY = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE;
			float maxY = -Float.MAX_VALUE;
			boolean visible = true;
			for (int corners = 0; corners < 8 && visible; corners++) {
				float offsetX = (corners & 1) == 0 ? -radius : radius;
				float offsetY = (corners & 2) == 0 ? -radius : radius;
				float offsetZ = (corners & 4) == 0 ? -radius : radius;
				viewProjection.transform(
						corner.set(centreX + offsetX, centreY + offsetY, centreZ + offsetZ, 1)
				);
				// Any corner near or behind the camera skips the whole sphere, because dividing by
				// a small or negative w would flip or blow up the bounds.
				if (corner.w <= 0.05F) {
					visible = false;
				}
				float projectedX = corner.x / corner.w;
				float projectedY = corner.y / corner.w;
				minX = Math.min(minX, projectedX);
				minY = Math.min(minY, projectedY);
				maxX = Math.max(maxX, projectedX);
				maxY = Math.max(maxY, projectedY);
			}
			if (!visible) {
				continue;
			}

			// Adds two pixels of padding, clamped to the screen. For example, maxX 0 on width 800
			// gives 402.
			int minimumPixelX = Math.max(0, (int) Math.floor((minX * 0.5F + 0.5F) * width) - 2);
			int minimumPixelY = Math.max(0, (int) Math.floor((minY * 0.5F + 0.5F) * height) - 2);
			int maximumPixelX = Math.min(width, (int) Math.ceil((maxX * 0.5F + 0.5F) * width) + 2);
			int maximumPixelY = Math.min(height, (int) Math.ceil((maxY * 0.5F + 0.5F) * height) + 2);
			// An empty rectangle after clamping means the sphere is off-screen, so nothing is
			// written.
			if (maximumPixelX <= minimumPixelX || maximumPixelY <= minimumPixelY) {
				continue;
			}

			destination[rectangleCount * 4] = minimumPixelX;
			destination[rectangleCount * 4 + 1] = minimumPixelY;
			destination[rectangleCount * 4 + 2] = maximumPixelX - minimumPixelX;
			destination[rectangleCount * 4 + 3] = maximumPixelY - minimumPixelY;
			rectangleCount++;
		}
		return rectangleCount;
	}
}
