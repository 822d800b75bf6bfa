package app.overlay;

import app.geometry.Geometry;
import app.geometry.MeshBuilder;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.gl.Shape;
import app.gl.Texture;
import app.graphics.ArrayUtils;
import app.nml.Nml;
import projection.Projection;
import app.projection2.Terrain;
import app.view.MapView;

import java.util.Map;

/**
 * A model placed at a map position, with optional proxy features that follow its zoom changes.
 */
public class NmlModel extends MapFeature {
	private long id;
	private Nml nml;
	private Map<String, ModelEntry> nmlModels;
	private Map<Integer, NmlProxy> proxies;
	private long[] children;
	private Point2D mapPos;
	private Vector3D translation;
	private float rotation;
	private Vector3D axis;
	private boolean heightExag;
	
	protected NmlModel() {
		super(null, null, null);
	}

	public NmlModel(MapView mapView, long id, Nml nml, Map<String, ModelEntry> nmlModels, Point2D mapPos,
			Vector3D translation, Vector3D axis, float rotation, Object userData) {
		super(mapView, null, userData);
		this.id = id;
		this.nml = nml;
		this.nmlModels = nmlModels;
		this.mapPos = mapPos;
		this.translation = translation;
		this.axis = axis;
		this.rotation = rotation;
	}

	@Override
	public Point3D pointAt(Point3D pointWorld) {
		// Use the base position.
		NmlModelState state = getState();
		// No position exists before the first update().
		if (state == null)
			return null;
		return state.position;
	}
	
	/**
	 * The texture that the model's parts name by its key, shared with other models by its id.
	 */
	public static class ModelEntry {
		public long id;
		public Texture texture;
	}

	@Override
	public void update() {
		Terrain t = getTerrain();
		Projection pr = getProjection();
		// The terrain maps the position before projection; the same internal point also feeds the
		// transform.
		Point2D pos = t.unprojectPoint3(mapPos);
		Point3D posWorld = pr.projectPoint(pos);
		
		// The transform is computed fresh on every update, so changes to translation, axis or
		// rotation take effect at the next update.
		double[] transform = computeTransform(pr, pos,
				translation, axis, rotation, heightExag);
		NmlModelState state = new NmlModelState(nml, nmlModels, posWorld, transform);
		setState(state);
	}

	@Override
	public long getPosition() {
		return id;
	}

	@Override
	public Geometry getGeometry() {
		Terrain t = getTerrain();
		Projection pr = getProjection();
		Point2D pos = t.unprojectPoint3(mapPos);
		// With a projection the extent is the model's box corners moved by the model matrix and
		// taken back to map coordinates.
		if (pr != null) {
			double[] transform = computeTransform(pr, pos, translation, axis, rotation, heightExag);
			double[] box = nml.getBounds();
			MeshBuilder corners = new MeshBuilder();
			double[] world = new double[4];
			for (int i = 0; i < 8; i++) {
				double[] corner = { box[(i & 1) * 3], box[1 + (i >> 1 & 1) * 3], box[2 + (i >> 2 & 1) * 3], 1 };
				ArrayUtils.multiplyVector(world, 0, transform, 0, corner, 0);
				Point2D p = pr.unprojectPoint(new Point3D(world[0], world[1], world[2]));
				corners.addPoint(p.x, p.y);
			}
			return new Geometry(corners);
		}
		return new Geometry(pos.x, pos.y);
	}

	@Override
	public void setZoomLevel(int zoomLevel) {
		super.setZoomLevel(zoomLevel);
		// The field is read once into a local, so the loop uses one map even if the field is
		// reassigned meanwhile.
		Map<Integer, NmlProxy> proxies = this.proxies;
		if (proxies != null) {
			for (NmlProxy proxy : proxies.values()) {
				proxy.setZoomLevel(zoomLevel);
			}
		}
	}

	@Override
	public String toString() {
		return "NMLModel [id=" + id + "]";
	}
	
	/**
	 * Computes the model transform: translation, optional rotation around
	 * the given axis, then the local transform of the base position.
	 * 
	 * @param pr The projection.
	 * @param pos The position in local coordinates.
	 * @param translation The translation of the model.
	 * @param axis The rotation axis.
	 * @param rotation The rotation angle; 0 skips the rotation.
	 * @param applyExag Whether the height exaggeration is applied.
	 * @return The 4x4 model transform.
	 */
	static double[] computeTransform(Projection pr, Point2D pos, Vector3D translation, Vector3D axis, float rotation, boolean applyExag) {
		// A new array is all zeros; setTranslation is relied on to fill the full matrix.
		double[] modelTransform = new double[16];
		ArrayUtils.setTranslation(modelTransform, translation.x, translation.y, translation.z);
		// An exact 0 skips building the rotation matrix.
		if (rotation != 0) {
			double[] rotMatrix = new double[16];
			ArrayUtils.setRotation(rotMatrix, axis.x,	axis.y, axis.z, rotation);
			double[] result = new double[16];
			// Rotation multiplies on the left, so the translation is applied first and then
			// rotated.
			ArrayUtils.multiplyMatrices(result, 0, rotMatrix, 0, modelTransform, 0);
			modelTransform = result;
		}
		double[] result = new double[16];
		double[] baseTransform = pr.getTransform(pos, applyExag);
		// The base-position transform is applied last, placing the model-space result at the
		// projected point.
		ArrayUtils.multiplyMatrices(result, 0, baseTransform, 0, modelTransform, 0);
		modelTransform = result;
		return modelTransform;
	}
	
	@Override
	public NmlModelState getState() {
		return (NmlModelState) state;
	}

	/**
	 * The render state for NML models.
	 */
	public static class NmlModelState extends State {
		public final Nml nml;
		public final Map<String, ModelEntry> nmlModels;
		public final Point3D position;
		public final double[] modelMatrix;
		/** The model's parts, drawn with the textures the renderer sets on it. */
		public final Shape drawGroup;

		public NmlModelState(Nml model,
				Map<String, ModelEntry> nmlModels, Point3D position,
				double[] modelMatrix) {
			this.nml = model;
			this.nmlModels = nmlModels;
			this.position = position;
			this.modelMatrix = modelMatrix;
			this.drawGroup = new Shape(model);
		}
	}

	public long[] getChildren() {
		return children;
	}

	/**
	 * A lightweight feature that only tracks a projected point.
	 */
	public static class NmlProxy extends MapFeature {
		private Point2D pos;

		protected NmlProxy() {
			super(null, null, null);
		}

		@Override
		public Point3D pointAt(Point3D pointWorld) {
			// Use the base position.
			ProxyState state = getState();
			if (state == null)
				return null;
			return state.point;
		}

		@Override
		public void update() {
			Terrain t = getTerrain();
			Projection pr = getProjection();
			Point2D posProxy = t.unprojectPoint3(pos);
			Point3D posWorld = pr.projectPoint(posProxy);
			ProxyState state = new ProxyState(posWorld);
			setState(state);
		}

		@Override
		public Geometry getGeometry() {
			Terrain t = getTerrain();
			Point2D warpedPos = t.unprojectPoint3(pos);
			return new Geometry(warpedPos.x, warpedPos.y);
		}

		@Override
		public ProxyState getState() {
			return (ProxyState) state;
		}

		@Override
		public String toString() {
			return "NMLModel.Proxy";
		}

		public static class ProxyState extends State {
			public final Point3D point;
			
			ProxyState(Point3D point) {
				this.point = point;
			}
		}
	}

	public Map<Integer, NmlProxy> getProxies() {
		return proxies;
	}
}
