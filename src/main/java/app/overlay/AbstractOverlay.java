/*
 * Base for map features placed at a single anchor in 2D map coordinates, with a rotation and an
 * optional Renderer. Subclasses build a RenderState holding the projected 3D point, its local
 * frame and the rotation, and hand it to applyState. Changing the anchor or the renderer calls
 * invalidate. Each Renderer turns its input into render geometry with updateGeometry and into a 2D
 * Geometry with buildGeometry, both through the terrain and the projection.
 */
package app.overlay;

import app.geometry.Geometry;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.marker.ShapeOptions;
import app.marker.ZoomLevels;
import projection.Projection;
import app.projection2.Terrain;
import app.view.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay positioned by an anchor point, whose render state carries a projected point, its
 * local frame and a rotation.
 */
public abstract class AbstractOverlay extends MapFeature
{
	public static abstract class RenderState extends MapFeature.State
	{
		public final Point3D point;
		public final double[] localFrame;
		public final float rotation;
		/**
		 * Volatile so placement set on one thread is seen by the rendering thread.
		 */
		public volatile boolean placed;
		
		public RenderState(Point3D point, double[] localFrame, float rotation)
		{
			this.point = point;
			this.localFrame = localFrame;
			this.rotation = rotation;
		}
		
		public abstract float getPixelWidth();
		public abstract float getPixelHeight();
	}

	protected Point2D anchor;
	protected float rotation;
	protected Renderer renderer = null;

	protected AbstractOverlay(MapView mapView, Point2D anchor, ZoomLevels<? extends ShapeOptions> zoomLevels, Object data)
	{
		super(mapView, zoomLevels, data);
		this.anchor = anchor;
	}
	
	@Override
	public Point3D pointAt(Point3D point)
	{
		RenderState state = getState();
		// Returns null until a state has been applied; otherwise it ignores the argument and
		// returns the state's own point.
		if(state == null)
		{
			return null;
		}
		return state.point;
	}
	
	public Renderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Draws the overlay along a line or at a centroid instead of at its anchor.
	 */
	public void setRenderer(Renderer renderer)
	{
		this.renderer = renderer;
		invalidate();
	}

	@Override
	public RenderState getState()
	{
		// Casts the shared state field, so every state stored for this overlay must be a
		// RenderState.
		return (RenderState) state;
	}
	
	public Point2D getAnchor()
	{
		return anchor;
	}
	
	/**
	 * Carries placement from the previous state when that state was visible, or when position and
	 * rotation are unchanged.
	 */
	protected void applyState(RenderState renderState)
	{
       RenderState previousState = getState();
       if(previousState != null)
       {
           // keep placement
           ShapeOptions options = (ShapeOptions) previousState.options;
           // Previous options that are null count as not visible.
           if(options != null && options.visible)
           {
               renderState.placed = previousState.placed;
           }
           // Only consulted when the visibility rule did not already carry placement over.
           if(!renderState.placed && renderState.point.equals(previousState.point) && renderState.rotation == previousState.rotation)
           {
               renderState.placed = previousState.placed;
           }
       }
       // The new state replaces the previous one only after placement has been copied from it.
       super.setState(renderState);
	}

	public abstract void placeAt(Point3D point, float rotation);

	public void setAnchor(Point2D anchor)
	{
		// A null argument throws NullPointerException here; an equal anchor skips invalidate.
		if(anchor.equals(this.anchor))
		{
			return;
		}
		this.anchor = anchor;
		invalidate();
	}
	
	public static abstract class Renderer
	{
		protected abstract void updateGeometry(Terrain terrain, Projection projection);
		protected abstract Geometry buildGeometry(Terrain terrain, Projection projection);
	}
	
	public static class PointRenderer extends Renderer
	{
		public Point2D point;
		public Vertex3 geometry;
		
		@Override
		protected void updateGeometry(Terrain terrain, Projection projection)
		{
			// The point goes through the terrain before projection, and the local frame is taken
			// at the projected position.
			Point3D position = projection.projectPoint(terrain.unprojectPoint3(point));
			double[] normal = projection.getLocalFrame(position);
			geometry = new Vertex3(position, normal);
		}

		@Override
		protected Geometry buildGeometry(Terrain terrain, Projection projection)
		{
			// Only the terrain step is applied, so this geometry stays in 2D coordinates.
			Point2D point2D = terrain.unprojectPoint3(point);
			return new Geometry(point2D.x, point2D.y);
		}
	}
	
	public static class PolylineRenderer extends Renderer
	{
		public List<Point2D> points;
		public List<PathOverlay.Segment> segments;

		@Override
		protected void updateGeometry(Terrain terrain, Projection projection)
		{
			// The capacities leave one spare slot; the lists grow past them as needed.
			List<Point2D> world = new ArrayList<Point2D>(points.size() + 1);
			for(Point2D point : points)
			{
				world.add(terrain.unprojectPoint3(point));
			}
			List<PathOverlay.Segment> segments = new ArrayList<PathOverlay.Segment>(world.size() + 1);
			// Always treated as an open line, so no segment joins the last point back to the
			// first; the new list is assigned only once it is complete.
			PathOverlay.buildSegments(projection, world, segments, false); 
			this.segments = segments;
		}

		@Override
		protected Geometry buildGeometry(Terrain terrain, Projection projection)
		{
			List<Point2D> projected = new ArrayList<Point2D>(points.size() + 1);
			PathOverlay.projectPoints(terrain, points, projected);
			return PathOverlay.toGeometry(projection, projected, false);
		}
	}
	
	public static class CentroidRenderer extends Renderer
	{
		public List<Point2D> points;
		public Vertex3 geometry;

		@Override
		protected void updateGeometry(Terrain terrain, Projection projection)
		{
			// Averages the projected 3D positions; an empty points list divides zero by zero and
			// gives NaN.
			double x = 0;
			double y = 0;
			double z = 0;
			for(Point2D vertex : points)
			{
				Point3D worldPoint = projection.projectPoint(terrain.unprojectPoint3(vertex));
				x += worldPoint.x;
				y += worldPoint.y;
				z += worldPoint.z;
			}
			x /= points.size();
			y /= points.size();
			z /= points.size();
			Point3D avg = new Point3D(x, y, z);
			// The average is unprojected, rebuilt with third component 0 and projected again, so
			// the result comes from a surface point rather than the raw mean.
			Point2D surfacePoint = projection.unprojectPoint(avg);
			Point2D clampedPoint = new Point2D(surfacePoint.x, surfacePoint.y, 0);
			Point3D centerPointProjected = projection.projectPoint(clampedPoint);
			double[] normal = projection.getLocalFrame(centerPointProjected);
			geometry = new Vertex3(centerPointProjected, normal);
		}
		
		@Override
		protected Geometry buildGeometry(Terrain terrain, Projection projection)
		{
			// Builds the 2D geometry through the given points with isClosed false.
			List<Point2D> projected = new ArrayList<Point2D>(points.size() + 1);
			PathOverlay.projectPoints(terrain, points, projected);
			return PathOverlay.toGeometry(projection, projected, false);
		}
	}
}
