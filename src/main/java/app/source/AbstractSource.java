/*
 * Base for feature sources that holds the terrain projection and a listener list, and sends change
 * and reset events to each registered listener in registration order. Listener calls run while the
 * list's lock is held, so adding or removing a listener from another thread waits until a
 * broadcast ends. Subclasses call notifyListeners after a single feature changes and notifyReset
 * after bulk changes.
 */
package app.source;

import app.overlay.MapFeature;
import app.projection2.Terrain;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractSource<T extends MapFeature> implements Source<T> {
	protected final Terrain projection;
	private final List<Source.Listener> listeners = new LinkedList<Source.Listener>();
	
	protected AbstractSource(Terrain projection) {
		this.projection = projection;
	}
	
	/**
	 * Notifies listeners without any bookkeeping; SpatialSource overrides this to reindex the
	 * feature first.
	 */
	public void update(MapFeature feature) {
		this.notifyListeners((T) feature);
	}
	
	@Override
	public Terrain getProjection() {
		return projection;
	}
	
	public void removeListener(Source.Listener listener) {
		synchronized( listeners ) {
			listeners.remove( listener );
		}
	}
	
	public void addListener(Source.Listener listener) {
		synchronized( listeners ) {
			this.listeners.add( listener );
		}
	}

	/**
	 * The feature is passed to each listener's onChanged in list order.
	 */
	protected void notifyListeners(T feature) {
		synchronized( listeners ) {
			Iterator<Source.Listener> it = listeners.iterator();
			while ( it.hasNext() ) {
				Source.Listener listener = it.next();
				listener.onChanged( feature );
			}
		}
	}
	
	protected void notifyReset() {
		synchronized( listeners ) {
			Iterator<Source.Listener> it = listeners.iterator();
			while ( it.hasNext() ) {
				Source.Listener listener = it.next();
				listener.onReset();
			}
		}
	}
}
