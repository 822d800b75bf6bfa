/*
 * Draws the source layer's polygons as untextured, vertex-colored triangles in the overlay pass.
 * Each call to draw or drawOverlay first rebuilds parallel arrays through fillBuffers:
 * camera-relative positions, shaded RGBA colors and, when a picking manager is passed, one pick
 * color per vertex. draw sends the shaded colors and drawOverlay the pick colors, both over the
 * same positions. Both split the vertex list into chunks no longer than the count
 * TextureUtils.getMaxIndex reports.
 */
package app.map.billboard;

import app.geometry.Camera2;
import app.geometry.Color4;
import app.geometry.Point3D;
import app.graphics.ByteWriter;
import app.graphics.FloatVertexBuffer;
import app.graphics.Rgb565Codec;
import app.graphics.TextureUtils;
import app.marker.BaseOptions;
import app.overlay.MapFeature;
import app.overlay.Polygon3D;
import app.scene.PickingManager;
import map.layer.RouteLayer;
import projection.Projection;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class ColorBatchRenderer implements LayerRenderer {

	private FloatVertexBuffer vertices;
	private ByteWriter colors;
	private ByteWriter overlayColors;
	/**
	 * Scratch for one polygon's pick color, refilled for each polygon and then copied once per
	 * vertex.
	 */
	private byte[] tmpColor;

	private final RouteLayer source;

	public ColorBatchRenderer(RouteLayer source, Projection camera) {
		this.source = source;

		vertices = new FloatVertexBuffer();
		colors = new ByteWriter();
		overlayColors = new ByteWriter();
		tmpColor = new byte[4];
	}

	/**
	 * Clears and refills all three writers from the source's current items; a null item list is
	 * treated as empty. A polygon with null options is skipped entirely, so it adds neither
	 * positions nor colors.
	 */
	private void fillBuffers(Camera2 camera, PickingManager pm) {
		List<Polygon3D> items = source.getItems();
		if (items == null)
			items = new ArrayList<Polygon3D>();

		Point3D projCenter = camera.position;

		vertices.clear();
		colors.clear();
		overlayColors.clear();
		for (Polygon3D poly : items) {
			BaseOptions options = poly.getState().options;
			if (options == null)
				continue;

			Point3D origin = poly.getState().center;
			// Positions are relative to the polygon's center, so adding center minus camera gives
			// camera-relative floats; e.g. center x 1000.5 and camera x 1000 give offsetX 0.5.
			float offsetX = (float) (origin.x - projCenter.x);
			float offsetY = (float) (origin.y - projCenter.y);
			float offsetZ = (float) (origin.z - projCenter.z);

			// vertices
			float[] vertexData = poly.getState().positions;
			// Only whole triples are read; one or two trailing values are ignored.
			for (int i = 0; i + 3 <= vertexData.length; i += 3) {
				vertices.put3Floats(offsetX + vertexData[i + 0], offsetY + vertexData[i + 1], offsetZ
						+ vertexData[i + 2]);
			}

			// colors
			Color4 color = options.color;
			float[] colorData = poly.getState().shades;
			for (int i = 0; i < colorData.length; i += 3) {
				// Colors come out premultiplied by alpha; e.g. shade 0.5, alpha 1 and red 1 give
				// 127.5, which the byte cast truncates to 127. A value such as 200 narrows to the
				// byte -56, whose bits GL_UNSIGNED_BYTE reads back as 200.
				float r = colorData[i] * color.alpha * 255;
				float g = colorData[i + 1] * color.alpha * 255;
				float b = colorData[i + 2] * color.alpha * 255;

				float r2 = color.red * r;
				float g2 = g * color.green;
				float b2 = b * color.blue;
				float a = color.alpha * 255;

				colors.putBytes((byte) r2, (byte) g2, (byte) b2, (byte) a);
			}

			// overlay colors
			if (pm != null) {
				// The polygon's pick id is written to every one of its vertices, so any pixel of
				// the polygon reads back as that one id.
				int id = pm.register(poly);
				Rgb565Codec.unpackRgb565Bytes(id, tmpColor);
				for (int i = 0; i < colorData.length; i += 3)
					overlayColors.putBytes(tmpColor[0], tmpColor[1], tmpColor[2], tmpColor[3]);
			}
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void update(GL10 gl) {
	}

	@Override
	public void drawOverlay(GL10 gl, Camera2 camera, PickingManager pm, Pass pass) {
		if (pass != Pass.OVERLAY)
			return;

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		fillBuffers(camera, pm);

		int batchSize = TextureUtils.getMaxIndex(gl);
		// vertices.size() counts floats, so dividing by 3 gives vertices; e.g. 1000 vertices with
		// a batch size of 400 are drawn as 400, 400 and 200. Positions are sliced at i*3 floats
		// and colors at i*4 bytes so that both stay on the same vertex.
		for (int i = 0; i < vertices.size() / 3; i += batchSize) {
			int count = Math.min(batchSize, vertices.size() / 3 - i);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices.getFloatBuffer(i * 3, count * 3));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, overlayColors.getDirectBuffer(i * 4, count * 4));
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public void dispose(GL10 gl) {
	}

	@Override
	public Point3D getPosition(MapFeature feat, Camera2 camera, Point3D position) {
		// These polygons keep no per-feature anchor, so the caller's position comes back
		// unchanged.
		return position;
	}

	@Override
	public void draw(GL10 gl, Camera2 camera, Pass pass) {
		if (pass != Pass.OVERLAY)
			return;

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// With no picking manager, overlayColors stays empty; only the shaded colors are filled.
		fillBuffers(camera, null);

		int batchSize = TextureUtils.getMaxIndex(gl);
		for (int i = 0; i < vertices.size() / 3; i += batchSize) {
			int count = Math.min(batchSize, vertices.size() / 3 - i);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices.getFloatBuffer(i * 3, count * 3));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors.getDirectBuffer(i * 4, count * 4));
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

}
