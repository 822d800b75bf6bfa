/*
 * Feature source backed by a plain list with no spatial index, so a view query returns every item.
 * Add and remove attach or detach the feature under the source's own lock, then broadcast a reset
 * outside it.
 */
package app.source;

import app.geometry.ViewState;
import app.overlay.MapFeature;
import app.projection2.Terrain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ListSource<T extends MapFeature> extends AbstractSource<T> {
	private final List<T> items;
	
	public ListSource(Terrain projection) {
		super( projection );
		this.items = new LinkedList<T>();
	}
	
	public Collection<T> query(ViewState vs) {
		return getAll();
	}
	
	public void add(T feature) {
		synchronized( this ) {
			feature.attachSource( this );
			items.add( feature );
		}
		notifyReset();
	}
	
	public Collection<T> getAll() {
		synchronized( this ) {
			// A copy is taken under the lock so that callers can iterate it while the list
			// changes.
			return new ArrayList<T>( items );
		}
	}
	
	public void remove(T o) {
		synchronized ( this ) {
			// Detach happens only when the item was present, but a reset is sent either way.
			if ( items.remove( o ) ) {
				o.detachSource();
			}
		}
		notifyReset();
	}
	
}
