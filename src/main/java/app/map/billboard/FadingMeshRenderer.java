/*
 * Draws the raster layer's textured terrain meshes in the base pass and cross-fades between tile
 * lists when the source publishes a new one. update() notices a change through the source's update
 * count, keeps the old list as previousItems and then raises fadeProgress from 0 toward 1. draw()
 * paints the old tiles at full strength and the new ones at fadeProgress over them. Tiles whose
 * key is in both lists skip the fade and switch at once. Each batch's vertex and color arrays are
 * rebuilt in reused scratch buffers, and the colors are lit against the surface normal at the
 * camera target.
 */
package app.map.billboard;

import app.cache.PendingBitmapCache;
import app.geometry.Camera2;
import app.geometry.Color4;
import app.geometry.GestureConfig;
import app.geometry.MapModel;
import app.geometry.Point3D;
import app.geometry.Vec2;
import app.graphics.FloatVertexBuffer;
import app.scene.MeshBuffers;
import app.scene.TileKey;
import app.raster.RasterLayer;
import projection.Projection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class FadingMeshRenderer implements Renderer {

	// fade
	private float fadeProgress;
	/**
	 * Drawn only while fadeProgress is below 1.
	 */
	private List<MeshBuffers> previousItems;
	private List<MeshBuffers> currentItems;
	/**
	 * Starts at 0, so the first update() loads the tiles unless the source's count is also 0.
	 */
	private long lastVersion;

	// light
	private Vec2 lightDirection = new Vec2();

	// fading
	private Set<TileKey> replacedKeys = new HashSet<TileKey>();

	// arrays
	private float[] tmpVertices = new float[0];
	private FloatVertexBuffer vertexBuffer = new FloatVertexBuffer();

	private float[] tmpColors = new float[0];
	private FloatVertexBuffer colorBuffer = new FloatVertexBuffer();

	private final RasterLayer source;
	private final Projection projection;
	private final PendingBitmapCache textureCache;
	private final GestureConfig settings;

	public FadingMeshRenderer(RasterLayer source, Projection projection, PendingBitmapCache textureCache,
			GestureConfig settings) {
		this.source = source;
		this.projection = projection;
		this.textureCache = textureCache;
		this.settings = settings;
	}

	/**
	 * Returns without drawing when the texture cache's peek gives 0 for the tile or the tile's
	 * bounds fail the frustum test.
	 */
	private void drawBatch(GL10 gl, MeshBuffers batch, Camera2 camera, Color4 color, float alpha) {
		int texId = textureCache.peek(batch.key.id);
		if (texId == 0)
			return;

		// fast rough culling
		if (!batch.key.node.bounds.isVisibleFrom(camera.frustum, camera.position))
			return;

		// mesh
		Point3D offset = camera.position;
		double[] vertices = batch.positions;
		// Grown only, never shrunk; passing vertices.length to setData keeps any stale tail from
		// an earlier, larger batch out of the buffer.
		if (tmpVertices.length < vertices.length)
			tmpVertices = new float[vertices.length];
		for (int i = 0; i < vertices.length; i += 3) {
			tmpVertices[i + 0] = (float) (vertices[i + 0] - offset.x);
			tmpVertices[i + 1] = (float) (vertices[i + 1] - offset.y);
			tmpVertices[i + 2] = (float) (vertices[i + 2] - offset.z);
		}
		vertexBuffer.setData(tmpVertices, vertices.length);

		// colors
		float cr = alpha * color.alpha * color.red;
		float cg = alpha * color.alpha * color.green;
		float cb = alpha * color.alpha * color.blue;
		float ca = alpha * color.alpha;

		float[] normals = batch.normals;
		// Each vertex's normal (three values) gives its four color values through the lighting
		// term.
		if (tmpColors.length < normals.length * 4 / 3)
			tmpColors = new float[normals.length * 4 / 3];
		for (int i = 0, k = 0; i < normals.length; i += 3, k += 4) {
			// light
			float lightFactor = (normals[i + 0] * (float) lightDirection.x + normals[i + 1]
					* (float) lightDirection.y + normals[i + 2] * (float) lightDirection.z);

			// color
			lightFactor = 0.45f + lightFactor * 0.55f;
			tmpColors[k + 0] = lightFactor * cr;
			tmpColors[k + 1] = lightFactor * cg;
			tmpColors[k + 2] = lightFactor * cb;
			tmpColors[k + 3] = ca;
		}

		colorBuffer.setData(tmpColors, normals.length * 4 / 3);

		// draw
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
				vertexBuffer.getFloatBuffer(0, vertexBuffer.size()));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.texCoordBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0,
				colorBuffer.getFloatBuffer(0, colorBuffer.size()));

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
		// Draws indexed triangles, with texture coordinates and indices taken straight from the
		// batch.
		gl.glDrawElements(GL10.GL_TRIANGLES, batch.indexBuffer.capacity(),
				GL10.GL_UNSIGNED_SHORT, batch.indexBuffer);
	}

	@Override
	public boolean isReady() {
		// True once the fade has finished or was forced to 1 in update().
		return (fadeProgress >= 1);
	}

	@Override
	public void draw(GL10 gl, Camera2 camera, Pass pass) {
		if (pass != Pass.BASE)
			return;

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		Color4 color = source.getColor();

		// The light direction is the surface normal at the camera target, so surfaces facing the
		// same way as the ground under the target are lit fully.
		this.projection.computeNormal(camera.target.x, camera.target.y,
				camera.target.z, lightDirection);

		// draw previous
		if (fadeProgress < 1) {
			if (previousItems != null) {
				for (MeshBuffers batch : previousItems) {
					// A key in replacedKeys also has a copy in currentItems, drawn at full alpha
					// below, so the old copy is skipped.
					if (replacedKeys.contains(batch.key))
						continue;

					drawBatch(gl, batch, camera, color, 1);
				}
			}
		}

		// draw current
		if (currentItems != null) {
			for (MeshBuffers batch : currentItems) {
				drawBatch(gl, batch, camera, color,
						replacedKeys.contains(batch.key) ? 1 : fadeProgress);
			}
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void dispose(GL10 gl) {
	}

	@Override
	public void update(GL10 gl) {
		long newVersion = source.getUpdateCount();
		if (newVersion != lastVersion) {
			List<MeshBuffers> newItems = source.getTiles();
			// When there was no current list, the new one shows at once with no fade.
			fadeProgress = (currentItems != null ? 0 : 1);
			previousItems = currentItems;
			currentItems = newItems;

			// find which keys are being replaced
			replacedKeys.clear();
			// Example: previous keys {A, B} and new keys {B, C} give replacedKeys {B}; B then
			// draws at alpha 1 while C fades in over A.
			if (currentItems != null && previousItems != null) {
				HashMap<TileKey, MeshBuffers> previousMap = new HashMap<TileKey, MeshBuffers>();
				for (MeshBuffers batch : previousItems) {
					previousMap.put(batch.key, batch);
				}
				for (MeshBuffers batch : currentItems) {
					if (previousMap.containsKey(batch.key))
						replacedKeys.add(batch.key);
				}
			}

			lastVersion = newVersion;
		}

		// advance fade progress
		if (fadeProgress < 1) {
			// Ten update() calls take the fade from 0 to 1; the clamp below handles float
			// rounding above 1.
			fadeProgress += 0.1f;
		}
		if (fadeProgress > 1) {
			fadeProgress = 1;
		}

		// no fading when disabled or the source isn't ready
		if (!settings.isFadingEnabled() || !source.isReady()) {
			fadeProgress = 1;
		}

		// no fading for translucent colors
		if (source.getColor().alpha < 1) {
			fadeProgress = 1;
		}

		// no fading when the map's overlay uses another source
		MapModel map = source.getMap();
		// The fade is also skipped when the map's base layer is not this source.
		if (map != null && map.layers.getBaseLayer() != source) {
			fadeProgress = 1;
		}
	}

}
