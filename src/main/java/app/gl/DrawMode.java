/*
 * Selects how Shape.draw renders: DRAW_NORMAL draws textured parts in white, while the other two
 * draw untextured in the current colour.
 */
package app.gl;

public enum DrawMode {
	DRAW_NORMAL,
	DRAW_VERTEX_IDS,
	DRAW_CONST
}
