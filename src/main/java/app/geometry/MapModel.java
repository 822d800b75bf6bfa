package app.geometry;

import app.cache.ByteArrayCache;
import app.cache.ObjectCache;
import app.cache.PendingBitmapCache;
import app.cache.PersistentCache;
import app.executor.TaskExecutor;
import app.input.TouchEventHandler;
import app.layer.LayerManager;
import app.map.render.MapController;
import app.map.render.StereoRendererFactory;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parts of one map: its caches, loaders, layers, options, touch handlers and the renderer
 * that draws it. Layers and loading tasks reach each other through it.
 */
public class MapModel {

	/** Decoded tile bitmaps waiting for, or holding, GL textures. */
	public final PendingBitmapCache bitmapCache = new PendingBitmapCache();
	/** Compressed tile bytes in memory. */
	public final ByteArrayCache byteCache = new ByteArrayCache();
	/** Decoded vector tiles. */
	public final ObjectCache tileCache = new ObjectCache();
	/** Compressed tile bytes on disk (SQLite). */
	public final PersistentCache persistentCache = new PersistentCache();
	/** Keys of the tiles being loaded, so a tile is asked for once at a time. */
	public final Set<Long> pendingTiles = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	/** Runs tile loads. */
	public final TaskExecutor executor = new TaskExecutor(2);
	/** Runs the item loads of data layers, tagged with their layer. */
	public final TaskExecutor taskExecutor = new TaskExecutor(1);
	/** Iterated on the UI thread for each touch event. */
	public final List<TouchEventHandler> touchHandlers = new CopyOnWriteArrayList<TouchEventHandler>();
	/**
	 * Fields initialise in declaration order. The options get a model whose caches and executors
	 * are set, but whose layers and renderContext are still null.
	 */
	public final GestureConfig options = new GestureConfig(this);
	/**
	 * Created after options, so the manager can read them. The renderer is still null here and
	 * stays so until renderContext selects one; volatile makes a renderer set on one thread
	 * visible to others.
	 */
	public final LayerManager layers = new LayerManager(this);
	/** The renderer that draws this map; set by renderContext whenever it selects one. */
	public volatile MapController renderer;
	/** Builds the renderer for the options' projection and render mode; made last, as it reads the parts above. */
	public final StereoRendererFactory renderContext = new StereoRendererFactory(this);
}
