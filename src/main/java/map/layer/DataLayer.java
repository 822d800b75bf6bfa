package map.layer;

import app.executor.CancelableTask;
import app.geometry.Geometry;
import app.geometry.MapModel;
import app.geometry.ViewState;
import app.layer.MapLayer;
import app.overlay.MapFeature;
import projection.Projection;
import app.projection2.Terrain;
import app.source.Source;
import app.source.SpatialSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base implementation for {@link MapLayer}s that provide an item store.
 *
 */
public abstract class DataLayer<T extends MapFeature> extends MapLayer {
	// input source, if possible
	protected final Source<T> source;
	
	// load optimization
	private Boolean overridesVisibleCheck = null;
	
	// source listeners
	protected DataListener sourceListener = null;
	/**
	 * Non-null exactly while listeners are registered; setMap uses it as that flag.
	 */
	protected DataListener storeListener = null;
	
	// working set
	protected final SpatialSource<T> itemStore;
	private volatile List<T> items;
	/**
	 * Bumped on every change to the item list or an item, so readers can compare versions to
	 * detect updates.
	 */
	private volatile AtomicLong version = new AtomicLong();
	/**
	 * Features attached from the source during the last load; replaced, not mutated, by loadItems.
	 */
	private volatile Set<T> activeItems = new HashSet<T>();
	
	/**
	 * Without a source, loadItems only queries the item store.
	 */
	protected DataLayer(Terrain proj) {
		super(proj);
		this.source = null;
		this.itemStore = new SpatialSource<T>(proj);
	}
	
	protected DataLayer(Source<T> source) {
		super(source.getProjection());
		
		this.source = source;
		this.itemStore = new SpatialSource<T>(super.projection);
	}
	
	/**
	 * Attaches the layer to a {@link MapModel} and registers or unregisters
	 * the source listeners accordingly.
	 * 
	 * @param map the map, or null to detach the layer
	 */
	@Override
	public synchronized void setMap(MapModel map) {
		super.setMap(map);
		
		// Listeners are registered once per attach and removed on detach; repeated calls with the
		// same state do nothing.
		if ((map != null) && (this.storeListener == null)) {
			this.registerListeners();
		}
		else if ((map == null) && (this.storeListener != null)) {
			this.unregisterListeners();
		}
	}
	
	@Override
	public void setStyle(Projection style) {
		// Reference comparison, so setting the same style again does nothing, not even a redraw.
		if (style != this.style) {
			this.style = style;
			
			// reset current collection
			this.setItems(null);
			
			if (style != null) {
				// items evicted from the render set
				synchronized (this.activeItems) {
					// Both the last render set and the stored items get update() so they take on
					// the new style.
					for (T feature : this.activeItems)
						feature.update();
				}
				
				// apply style to current datasource
				final Collection<T> collection = itemStore.getAll();
				
				for (T feature : collection)
					feature.update();
				
				// The store is emptied and refilled with the same, now updated, items.
				itemStore.clear();
				itemStore.add(collection);
			}
			
			this.requestRedraw();
		}
	}
	
	// public endpoint collection API
	public void addItem(T element) {
		List<T> tmp = new ArrayList<T>();
		tmp.add(element);
		this.addItems(tmp);
	}
	
	/**
	 * Items are attached to this layer before they enter the store.
	 */
	public void addItems(Collection<? extends T> collection) {
		for (T features : collection)
			features.attachLayer(this);
		
		this.itemStore.add(collection);
	}
	
	// rendering meat and bones
	public void requestItems(ViewState state) {
		// The reflection lookup runs once and is cached; a failed lookup counts as no override.
		if (this.overridesVisibleCheck == null) {
			try {
				// getMethod also finds inherited public methods, so any declaring class other than
				// DataLayer means a subclass overrides it.
				Class<?> decl = this.getClass().getMethod("calculateVisibleElements", Geometry.class, int.class).getDeclaringClass();
				this.overridesVisibleCheck = (decl != DataLayer.class);
			} catch (SecurityException | NoSuchMethodException e) {
				this.overridesVisibleCheck = false;
			}
		}
		
		// the generic load task is used unless a subclass overrides calculateVisibleElements
		if (!this.overridesVisibleCheck)
			this.postTask(this.createLoadTask(state));
		// a subclass override computes the visible elements itself
		else
			this.calculateVisibleElements(state.geometry, state.zoomLevel);
	}
	
	/**
	 * Override this function to compute the visible elements for the given geometry and zoom level
	 * yourself; an override replaces the default load task. The default implementation does nothing.
	 * 
	 * @param geometry
	 */
	public void calculateVisibleElements(Geometry geometry, int zoomLevel) {
		// nop
	}
	
	protected CancelableTask createLoadTask(ViewState request) {
		return new LoadTask(request);
	}
	
	/**
	 * Without an attached map the task is dropped.
	 */
	protected void postTask(Runnable task) {
		MapModel model = this.getMap();
		if (model != null)
			model.taskExecutor.enqueue(task, 0, this);
	}
	
	public List<T> getItems() {
		return items;
	}
	
	public long getVersion() {
		return this.version.get();
	}
	
	/**
	 * Result is the stored items matching the request, plus source items, plus the picked feature
	 * if either query missed it.
	 */
	protected List<T> loadItems(ViewState request) {
		MapModel model = getMap();
		List<T> result = new ArrayList<T>();
		
		// add all the elements already stored
		result.addAll(itemStore.query(request));
		
		// HACK: force the current pick element to be considered
		if (model != null) {
			MapFeature item = model.renderer.getSelection();
			// Added only when it belongs to this layer and came from the item store, so a picked
			// feature stays in the result while off-query.
			if ((item != null) && (item.getLayer() == this) && (item.getSource() == itemStore) && !result.contains(item))
				result.add((T) item);
		}
		
		// expand the selection with the delayed data source, if available
		if (source != null) {
			Collection<T> tmp = source.query(request);
			
			// A null source result is treated as empty, which detaches every feature from the last
			// render set.
			if (tmp == null)
				tmp = new ArrayList<T>();
			
			synchronized (this.activeItems) {
				// now, grab features in that collection that were not present in the last render set
				Set<T> updated = new HashSet<T>(tmp.size() + 1);
				
				for (MapFeature feature : tmp) {
					// Only features new since the last load are attached; ones still present keep
					// their attachment.
					if (!activeItems.contains(feature))
						feature.attachLayer(this);
					
					updated.add((T) feature);
				}
				
				// HACK: force the current pick element to be considered
				if (model != null) {
					MapFeature item = model.renderer.getSelection();
					
					// Same rule as above, for a picked feature that came from the source.
					if ((item != null) && (item.getLayer() == this) && (item.getSource() == source) && !updated.contains(item))
						updated.add((T) item);
				}
				
				// detach all the elements not present anymore
				for (T feature : activeItems)
					if (!updated.contains(feature))
						feature.detachLayer();
				
				// add the new collection to the render set
				result.addAll(updated);
				// The next load compares against this set, so only features it lacks will be
				// attached again.
				this.activeItems = updated;
			}
		}
		
		return result;
	}
	
	/**
	 * Does nothing while no style is set.
	 */
	public void refreshItem(MapFeature element) {
		if (this.style != null) {
			element.update();
			this.version.incrementAndGet();
			
			MapModel model = getMap();
			if (model != null)
				model.renderer.requestRender();
		}
	}
	
	public void invalidateItems() {
		items = null;
		this.version.incrementAndGet();
	}
	
	public void onDataUpdated() {
		// nop
	}
	
	protected void registerListeners() {
		if (source != null)
			source.addListener(sourceListener = new DataListener());
		
		itemStore.addListener(this.storeListener = new DataListener());
	}
	
	// delegating and utility methods
	public void removeItem(T item) {
		List<T> tmp = new ArrayList<T>();
		tmp.add(item);
		
		this.removeItems(tmp);
	}
	
	/**
	 * Items leave the store first, then are told they were detached.
	 */
	public void removeItems(Collection<? extends T> collection) {
		this.itemStore.remove(collection);
		
		// inform features that they were evicted
		for (T features : collection)
			features.detachLayer();
	}
	
	/**
	 * A null list clears the items; the version is bumped and the renderer told even without
	 * content changes.
	 */
	public void setItems(List<T> collection) {
		items = collection;
		this.version.incrementAndGet();
		
		MapModel map = getMap();
		if (map != null)
			map.renderer.onLayerChanged(this);
	}
	
	protected void unregisterListeners() {
		itemStore.removeListener(this.storeListener);
		storeListener = null;
		
		if (source != null) {
			source.removeListener(this.sourceListener);
			this.sourceListener = null;
		}
	}
	
	public void requestRedraw() {
		MapModel model = getMap();
		
		if (model != null)
			model.renderer.updateLayer(this);
	}
	
	/**
	 * Requests a redraw whenever the data source changes or is reset.
	 */
	protected class DataListener implements Source.Listener {
		@Override
		public void onChanged(MapFeature feature) {
			DataLayer.this.requestRedraw();
		}
		
		@Override
		public void onReset() {
			DataLayer.this.requestRedraw();
		}
	}
	
	private class LoadTask implements CancelableTask {
		private final ViewState request;
		
		public LoadTask(ViewState _request) {
			this.request = _request;
		}
		
		@Override
		public boolean isCancelable() {
			return true;
		}
		
		/**
		 * Nothing to release; a cancelled task just never publishes its result.
		 */
		@Override
		public void cancel() {
			// nop
		}
		
		@Override
		public void run() {
			// Each feature gets the requested zoom level before the list is published.
			List<T> result = loadItems(request);
			
			for (T feature : result)
				feature.setZoomLevel(request.zoomLevel);
			
			DataLayer.this.setItems(result);
		}
	}
}
