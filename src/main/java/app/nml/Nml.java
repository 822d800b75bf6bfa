package app.nml;

import java.util.Map;

/**
 * An NML 3D model: its parts by id, all in one model space.
 */
public class Nml {

	public final Map<String, NmlModelData> parts;

	public Nml(Map<String, NmlModelData> parts) {
		this.parts = parts;
	}

	/**
	 * The model-space box over the vertices of every part, as {minX, minY, minZ, maxX, maxY, maxZ}.
	 */
	public double[] getBounds() {
		// The box starts inverted, so any vertex replaces it. With no vertices, each min stays
		// above its max.
		double[] bounds = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (NmlModelData part : parts.values()) {
			for (int i = 0; i < part.positions.length; i++) {
				// i % 3 picks the axis, since positions are x, y, z triples.
				bounds[i % 3] = Math.min(bounds[i % 3], part.positions[i]);
				bounds[3 + i % 3] = Math.max(bounds[3 + i % 3], part.positions[i]);
			}
		}
		return bounds;
	}
}
