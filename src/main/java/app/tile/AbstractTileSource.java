/*
 * Shared base for tile sources: the projection and zoom limits fixed at construction, plus a
 * listener list. Adding and removing listeners both synchronize on the list itself, so calls from
 * several threads do not corrupt the LinkedList. A listener added twice is kept twice, and removal
 * drops one entry.
 */
package app.tile;

import app.projection2.Terrain;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractTileSource implements TileSource {
	
	private final List<Listener> listeners = new LinkedList<Listener>();
	protected final Terrain projection;
	protected final int maxZoom;
	protected final int minZoom;

	protected AbstractTileSource(Terrain projection, int minZoom, int maxZoom) {
		this.projection = projection;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	@Override
	public Terrain getProjection() {
		return projection;
	}
	
	@Override
	public int getMaxZoom() {
		return maxZoom;
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}		
	}

	@Override
	public int getMinZoom() {
		return minZoom;
	}
}
