/*
 * Feature source indexed by a quadtree Registry, so a view query returns only features whose
 * bounds intersect the view's geometry. Next to the tree, a map keeps the bounds each feature was
 * indexed under, because removal from the tree needs those old bounds. Changes run under the
 * source's lock, and listeners are notified outside it.
 */
package app.source;

import app.geometry.Geometry;
import app.geometry.ViewState;
import app.graphics.Registry;
import app.overlay.MapFeature;
import app.projection2.Terrain;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpatialSource<T extends MapFeature> extends AbstractSource<T> {
	
	private final Map<T, Geometry> boundsByFeature;
	private final Registry<T> index;
	
	public SpatialSource(Terrain projection) {
		super( projection );
		this.boundsByFeature = new HashMap<T, Geometry>();
		this.index = new Registry<T>();
	}
	
	/**
	 * Reindexes only when the bounds have changed. For a feature not seen before, oldBounds is
	 * null, so remove scans the whole tree and finds nothing, and the feature is then indexed.
	 */
	public void update(MapFeature feature) {
		synchronized( this ) {
			Geometry oldBounds = boundsByFeature.get( feature );
			Geometry newBounds = feature.getGeometry();
			if ( !newBounds.equals(oldBounds) ) {
				boundsByFeature.put( (T) feature, newBounds);
				index.remove( oldBounds, (T) feature );
				index.add( newBounds, (T) feature );
			}
		}
		notifyListeners((T) feature);
	}
	
	public Collection<T> query(ViewState vs) {
		synchronized( this ) {
			return index.query( vs.geometry );
		}
	}
	
	public void add(Collection<? extends T> features) {
		synchronized( this ) {
			for ( T o : features ) {
				// A duplicate throws partway through: earlier features in the collection stay
				// added, and no reset is sent.
				if ( boundsByFeature.containsKey(o) ) 
					throw new IllegalArgumentException( "Element already added" );
				o.attachSource( this );
				Geometry g = o.getGeometry();
				index.add( g, o );
				boundsByFeature.put( o, g );
			}
		}
		notifyReset();
	}
	
	public void clear() {
		synchronized ( this ) {
			// Values are collected before the index is cleared so that each one can still be
			// detached.
			List<T> all = index.getAll();
			boundsByFeature.clear();
			index.clear();
			for ( T o : all ) {
				o.detachSource();
			}
		}
		notifyReset();
	}
	
	public Collection<T> getAll() {
		synchronized( this ) {
			return index.getAll();
		}
	}
	
	public void remove(Collection<? extends T> features) {
		synchronized ( this ) {
			for ( T o : features ) {
				Geometry b = boundsByFeature.get( o );
				// Features that are not in this source are skipped.
				if ( b != null ) {
					index.remove(b, o );
					boundsByFeature.remove( o );
					o.detachSource();
				}
			}
		}
		notifyReset();
	}
	
}
