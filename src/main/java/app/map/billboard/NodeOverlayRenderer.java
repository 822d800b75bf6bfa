/*
 * Draws 3D models from the scalar layer in the overlay pass and serves them to picking. update()
 * runs once per frame: it marks every model the source lists and each texture part those models
 * use, uploads parts not yet bound, and flags a model ready when all its parts are ready. It then
 * keeps a loading model's ready child, or a dropped model with a loading child, on screen before
 * removing everything left unmarked. Parts are keyed by part id in their own table, so models that
 * name the same id share one GlTexture. draw and drawOverlay render only ready models, with the
 * same camera-space shift and back-facing test.
 */
package app.map.billboard;

import app.geometry.Camera2;
import app.geometry.Point3D;
import app.graphics.ArrayUtils;
import app.graphics.ChainedTable;
import app.graphics.LongKeyMap;
import app.graphics.Rgb565Codec;
import app.overlay.MapFeature;
import app.overlay.NmlModel;
import app.scene.PickingManager;
import app.gl.Shape;
import app.gl.DrawMode;
import app.gl.GlTexture;
import map.layer.ScalarLayer;
import projection.Projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Keeps GL materials for shared model parts and draws loaded models in the overlay pass; update()
 * rebuilds both tables from the source each frame and frees whatever the source no longer lists.
 */
public class NodeOverlayRenderer implements LayerRenderer {

	/**
	 * tmpInt and tmpFloat hold the alpha-test function and reference that draw() restores
	 * afterwards; the two matrices are per-model scratch.
	 */
	private int[] tmpInt = new int[1];
	private float[] tmpFloat = new float[1];
	private double[] tmpMatrix = new double[16];
	private float[] tmpFloatMat = new float[16];

	private final ScalarLayer source;
	/** While a pick target redraws, the one model it stands for; null otherwise. */
	private NmlModel pickModel;
	/**
	 * Models keyed by model.getPosition(); the child ids a model returns are looked up in the same
	 * key space.
	 */
	private final ChainedTable<NodeEntry> nodes;
	private final ChainedTable<PartEntry> parts;

	/**
	 * marked means the model is kept after this update; ready means every part it uses was found
	 * bound.
	 */
	private static class NodeEntry {
		final NmlModel model;
		boolean marked;
		boolean ready;

		NodeEntry(NmlModel model) {
			this.model = model;
			marked = false;
			ready = false;
		}
	}

	/**
	 * marked means some kept model uses this part; ready means the material has been bound once.
	 */
	private static class PartEntry {
		final GlTexture material;
		boolean marked;
		boolean ready;

		PartEntry(GlTexture material) {
			this.material = material;
			marked = false;
			ready = false;
		}
	}

	public NodeOverlayRenderer(ScalarLayer source, Projection projection) {
		this.source = source;

		nodes = new ChainedTable<>();
		parts = new ChainedTable<>();
	}

	/**
	 * Marks the node and every part it already has in the table, so the cleanup at the end of
	 * update() keeps them.
	 */
	private void markNodeVisible(NodeEntry rec) {
		for (NmlModel.ModelEntry origEntry : rec.model.getState().nmlModels.values()) {
			PartEntry partRec = parts.get(origEntry.id);
			if (partRec != null) {
				partRec.marked = true;
			}
		}
		rec.marked = true;
	}

	@Override
	public boolean isReady() {
		// False while any kept model still waits for parts, so callers can hold off until the
		// listed models can all be drawn.
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) {
			NodeEntry rec = e.next().getValue();
			if (rec.marked && !rec.ready)
				return false;
		}
		return true;
	}

	@Override
	public void drawOverlay(final GL10 gl, final Camera2 camera, final PickingManager pm, final Pass pass) {
		if (pass != Pass.OVERLAY)
			return;

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		Point3D cameraPos = camera.position;
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) {
			final NodeEntry rec = e.next().getValue();
			if (!rec.ready || (pickModel != null && rec.model != pickModel))
				continue;

			final NmlModel.NmlModelState modelState = rec.model.getState();

			// move into camera space and skip models facing away from the camera
			for (int i = 0; i < 16; i++)
				tmpMatrix[i] = modelState.modelMatrix[i];
			tmpMatrix[12] -= cameraPos.x;
			tmpMatrix[13] -= cameraPos.y;
			tmpMatrix[14] -= cameraPos.z;
			// Indices 8 to 10 are the third column of the column-major matrix, the model's z axis,
			// dotted with the vector from the camera to the model. E.g. axis (0,0,1) with the
			// model 5 units along +z from the camera gives 5 > 0, so it is skipped; at -5 it is
			// drawn.
			if (tmpMatrix[2 * 4] * (modelState.position.x - cameraPos.x)
					+ tmpMatrix[2 * 4 + 1] * (modelState.position.y - cameraPos.y)
					+ tmpMatrix[2 * 4 + 2] * (modelState.position.z - cameraPos.z) > 0)
				continue;

			ArrayUtils.toFloats(tmpFloatMat, 0, tmpMatrix, 0);
			gl.glPushMatrix();
			gl.glMultMatrixf(tmpFloatMat, 0);

			final NmlModel model = rec.model;
			if (pm != null) {
				// The pick target redraws this overlay with no picking manager and only this model,
				// in DRAW_VERTEX_IDS mode, so the pixels it reads back carry this model's part ids.
				pm.registerTarget(gl, new PickingManager.PickTarget() {
					@Override
					public void renderPick(GL10 gl) {
						// Restricts the recursive drawOverlay call to this model, then clears the
						// restriction so later passes draw every ready model.
						pickModel = model;
						drawOverlay(gl, camera, null, pass);
						pickModel = null;
					}

					@Override
					public MapFeature resolve(byte[] data) {
						// A model without proxies resolves to itself; otherwise the pixel's RGB565
						// bytes are packed back into the node id of a proxy.
						if (model.getProxies() == null)
							return model;

						int nodeId = Rgb565Codec.packRgb565(data);
						return (MapFeature) model.getProxies().get(nodeId);
					}
				});
			}

			// The normal overlay pass uses DRAW_CONST; only the pick-target redraw, which passes a
			// null manager, uses DRAW_VERTEX_IDS.
			modelState.drawGroup.draw(gl, pm != null ? DrawMode.DRAW_CONST : DrawMode.DRAW_VERTEX_IDS);

			gl.glPopMatrix();
		}
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public Point3D getPosition(MapFeature feat, Camera2 camera, Point3D position) {
		if (feat instanceof NmlModel.NmlProxy) {
			NmlModel.NmlProxy p = (NmlModel.NmlProxy) feat;
			// Proxies report their own point and models their state position; anything else keeps
			// the caller's position.
			return p.getState().point;
		}
		if (feat instanceof NmlModel) {
			NmlModel model = (NmlModel) feat;
			NmlModel.NmlModelState state = model.getState();
			return state.position;
		}
		return position;
	}

	@Override
	public void draw(final GL10 gl, final Camera2 camera, final Pass pass) {
		if (pass != Pass.OVERLAY)
			return;

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// The alpha test state can only be read back through GL11, so on plain GL10 the threshold
		// is neither set nor restored.
		boolean hasAlpha = gl instanceof GL11;
		if (hasAlpha) {
			GL11 gl11 = (GL11) gl;
			gl11.glGetIntegerv(GL11.GL_ALPHA_TEST_FUNC, tmpInt, 0);
			gl11.glGetFloatv(GL11.GL_ALPHA_TEST_REF, tmpFloat, 0);
			// Fragments whose alpha is not above the source's threshold are discarded while the
			// models draw.
			gl.glAlphaFunc(GL10.GL_GREATER, source.getAlphaThreshold());
		}

		Point3D cameraPos = camera.position;
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) {
			NodeEntry rec = e.next().getValue();
			if (!rec.ready)
				continue;

			final NmlModel.NmlModelState modelState = rec.model.getState();

			// move into camera space and skip models facing away from the camera
			for (int i = 0; i < 16; i++)
				tmpMatrix[i] = modelState.modelMatrix[i];
			tmpMatrix[12] -= cameraPos.x;
			tmpMatrix[13] -= cameraPos.y;
			tmpMatrix[14] -= cameraPos.z;
			if (tmpMatrix[2 * 4] * (modelState.position.x - cameraPos.x)
					+ tmpMatrix[2 * 4 + 1] * (modelState.position.y - cameraPos.y)
					+ tmpMatrix[2 * 4 + 2] * (modelState.position.z - cameraPos.z) > 0)
				continue;

			ArrayUtils.toFloats(tmpFloatMat, 0, tmpMatrix, 0);
			gl.glPushMatrix();
			gl.glMultMatrixf(tmpFloatMat, 0);

			modelState.drawGroup.draw(gl, DrawMode.DRAW_NORMAL);

			gl.glPopMatrix();
		}
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_CULL_FACE);
		if (hasAlpha)
			gl.glAlphaFunc(tmpInt[0], tmpFloat[0]);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public void dispose(GL10 gl) {
		// clear old
		for (PartEntry part : parts.values())
			part.material.release(gl);
		nodes.clear();
		parts.clear();
	}

	@Override
	public void update(GL10 gl) {
		// entries not marked will be deleted after update
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();)
			e.next().getValue().marked = false;
		for (Iterator<LongKeyMap.ChainNode<PartEntry>> e = parts.iterator(); e.hasNext();)
			e.next().getValue().marked = false;

		// update nodes
		List<NmlModel> newNodes = source.getItems();
		if (newNodes == null)
			newNodes = new ArrayList<NmlModel>();

		for (NmlModel model : newNodes) {
			// An existing entry is reused, so its ready flag carries over between frames.
			NodeEntry rec = nodes.get(model.getPosition());
			if (rec == null) {
				rec = new NodeEntry(model);
				nodes.put(model.getPosition(), rec);
			}

			// update parts
			Shape group = rec.model.getState().drawGroup;
			for (Map.Entry<String, NmlModel.ModelEntry> origEntry : rec.model.getState().nmlModels.entrySet()) {
				String id = origEntry.getKey();
				NmlModel.ModelEntry modelEntry = origEntry.getValue();
				PartEntry partRec = parts.get(modelEntry.id);
				if (partRec == null) {
					GlTexture material = new GlTexture(modelEntry.texture);
					partRec = new PartEntry(material);
					parts.put(modelEntry.id, partRec);
				}
				// Points this model's named part at the shared material, which is created on first
				// use of its id.
				group.setTexture(id, partRec.material);
				partRec.marked = true;
			}
			rec.marked = true;
		}

		// upload
		for (Iterator<LongKeyMap.ChainNode<PartEntry>> e = parts.iterator(); e.hasNext();) {
			PartEntry rec = e.next().getValue();
			if (rec.marked && !rec.ready) {
				// Binding uploads each part once; ready stays true until the part is removed.
				rec.material.bind(gl);
				rec.ready = true;
			}
		}

		// notify nodes that have all their parts ready
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) {
			NodeEntry rec = e.next().getValue();
			if (rec.marked && !rec.ready) {
				// A model with no parts becomes ready at once.
				boolean ready = true;
				for (Map.Entry<String, NmlModel.ModelEntry> origEntry : rec.model.getState().nmlModels.entrySet()) {
					PartEntry partRec = parts.get(origEntry.getValue().id);
					if (partRec == null || !partRec.ready) {
						ready = false;
						break;
					}
				}
				rec.ready = ready;
			}
		}

		// update visibility/children
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) { // keep a ready child
																						// visible while the
																						// node is loading
			NodeEntry rec = e.next().getValue();
			// Only the first ready child found is kept visible, along with its parts.
			if (rec.marked && !rec.ready) {
				long[] childIds = rec.model.getChildren();
				for (int i = 0; i < childIds.length; i++) {
					NodeEntry childRec = nodes.get(childIds[i]);
					if (childRec != null && childRec.ready) {
						markNodeVisible(childRec);
						break;
					}
				}
			}
		}
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) {
			NodeEntry rec = e.next().getValue();
			// A model the source dropped stays visible while a child is still loading. The first
			// child present in the table decides: if it is ready, nothing is kept; if it is marked
			// but not ready, the parent is kept. E.g. children [A, B] with A absent and B loading
			// keep the parent.
			if (!rec.marked && rec.ready) { // check for children
				long[] childIds = rec.model.getChildren();
				for (int i = 0; i < childIds.length; i++) {
					NodeEntry childRec = nodes.get(childIds[i]);
					if (childRec == null)
						continue;

					if (childRec.ready) // child already ready
						break;

					if (childRec.marked) { // child still loading
						markNodeVisible(rec);
						break;
					}
				}
			}
		}

		// cleanup
		for (Iterator<LongKeyMap.ChainNode<NodeEntry>> e = nodes.iterator(); e.hasNext();) {
			NodeEntry rec = e.next().getValue();
			if (rec.marked)
				continue;

			// Unmarked nodes are removed without any GL call; their parts are freed below only if
			// no kept model marked them.
			e.remove();
		}

		for (Iterator<LongKeyMap.ChainNode<PartEntry>> e = parts.iterator(); e.hasNext();) {
			PartEntry rec = e.next().getValue();
			if (rec.marked)
				continue;

			// The material is released before the entry is removed, so the texture is not left
			// behind without a reference.
			rec.material.release(gl);
			e.remove();
		}
	}

}
