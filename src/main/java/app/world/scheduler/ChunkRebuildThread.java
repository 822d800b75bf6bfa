/*
 * Runs a low-priority loop that, once a scheduled deadline passes, snapshots the camera and
 * projection under the controller's lock and regroups the visible, in-range vector layers into
 * trees shared by layers with equal projection and zoom range. It then collects dirty nodes from
 * every tree and hands each layer the meshes for the tiles it lists for those nodes. Requests
 * count only after activate, and requestStop ends the loop. The deadline and flags are shared with
 * caller threads under the object's monitor.
 */
package app.world.scheduler;

import app.animation.TerrainTree;
import app.executor.TaskExecutor;
import app.layer.LayerManager;
import app.layer.VectorLayer;
import app.geometry.Camera2;
import app.geometry.GestureConfig;
import app.geometry.MapModel;
import app.map.render.MapController;
import app.projection.Projection;
import app.scene.MeshBuffers;
import app.scene.QuadNode;
import app.scene.TileKey;
import app.projection2.Terrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Low-priority worker that regroups vector layers into trees keyed by projection and zoom range,
 * collects dirty nodes and rebuilds their meshes, reusing cached buffers.
 */
public class ChunkRebuildThread extends Thread {

	private LayerManager layers;
	private MapController controller;
	private TaskExecutor executor;
	private GestureConfig settings;
	private Camera2 snapshot;
	private Projection projection;
	/**
	 * Meshes used by the last rebuild, keyed by tile; replaced as a whole at the end of each
	 * rebuild and cleared when the projection object changes.
	 */
	private Map<TileKey, MeshBuffers> builtCache = new HashMap<>();
	private Map<ChunkKey, TerrainTree> treesByKey = new HashMap<>();
	private Map<TerrainTree, List<VectorLayer>> layersByTree = new HashMap<>();
	private List<VectorLayer> ungrouped = new ArrayList<>();
	private volatile long scheduledTime = Long.MAX_VALUE;
	private volatile boolean active, stopRequested;

	public ChunkRebuildThread(MapController controller, MapModel model) {
		this.controller = controller;
		this.executor = model.executor;
		this.layers = model.layers;
		this.settings = model.options;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	/**
	 * Cancels all cancelable executor tasks first. Then, for each dirty node, every layer of the
	 * node's tree adds its tiles to one list per layer, so a layer under several dirty nodes gets
	 * all their tiles in a single list.
	 */
	private void rebuild(List<QuadNode> dirtyNodes) {
		executor.cancelAllCancelable();
		Map<VectorLayer, List<TileKey>> tilesByLayer = new HashMap<>();
		for (QuadNode current : dirtyNodes) {
			List<VectorLayer> entities = layersByTree.get(current.owner);
			if (entities == null) continue;
			for (VectorLayer entity : entities) {
				List<TileKey> dirtyTiles = tilesByLayer.get(entity);
				if (dirtyTiles == null) {
					dirtyTiles = new ArrayList<>(dirtyNodes.size() + 1);
					tilesByLayer.put(entity, dirtyTiles);
				}
				entity.populate(current, dirtyTiles);
			}
		}
		// Lookups read the previous cache while the new one is filled, so a tile not listed this
		// pass drops out. Example: the old cache holds A and B and this pass lists A and C; A is
		// reused, C is built by its node's tree, and the new cache holds A and C.
		Map<TileKey, MeshBuffers> cacheSnapshot = this.builtCache;
		Map<TileKey, MeshBuffers> updatedCache = new HashMap<>();
		for (Map.Entry<VectorLayer, List<TileKey>> entry : tilesByLayer.entrySet()) {
			VectorLayer entity = entry.getKey();
			List<TileKey> dirtyTiles = entry.getValue();
			List<MeshBuffers> buffers = new ArrayList<>(dirtyTiles.size() + 1);
			for (TileKey dirty : dirtyTiles) {
				MeshBuffers buffer = cacheSnapshot.get(dirty);
				if (buffer == null) {
					buffer = dirty.node.owner.buildMesh(dirty);
				}
				updatedCache.put(dirty, buffer);
				buffers.add(buffer);
			}
			entity.applyUpdates(buffers);
		}
		this.builtCache = updatedCache;
		for (VectorLayer skipped : ungrouped) {
			skipped.applyUpdates(new ArrayList<MeshBuffers>());
		}
	}

	/**
	 * Asks every tree to split its dirty nodes into in-plane and nearby lists for the snapshot
	 * camera. All in-plane nodes are returned in ascending score order, followed by nearby nodes
	 * only while the total stays below 64.
	 */
	private List<QuadNode> collectDirty() {
		PriorityQueue<QuadNode> inPlaneQueue = new PriorityQueue<>(128, byPriority);
		PriorityQueue<QuadNode> nearbyQueue = new PriorityQueue<>(128, byPriority);
		for (TerrainTree group : treesByKey.values()) {
			ArrayList<QuadNode> batch = new ArrayList<>(64);
			ArrayList<QuadNode> nearbyBatch = new ArrayList<>(64);
			group.update(snapshot, batch, nearbyBatch);
			inPlaneQueue.addAll(batch);
			nearbyQueue.addAll(nearbyBatch);
		}
		List<QuadNode> result = new ArrayList<>(inPlaneQueue.size() + nearbyQueue.size() + 1);
		while (true) {
			QuadNode dirty = inPlaneQueue.poll();
			if (dirty == null) break;
			result.add(dirty);
		}
		// Example: 50 in-plane and 30 nearby nodes give 50 plus the 14 lowest-scored nearby ones;
		// 70 in-plane nodes give 70 and no nearby ones.
		int budget = 64;
		while (result.size() < budget) {
			QuadNode dirty = nearbyQueue.poll();
			if (dirty == null) break;
			result.add(dirty);
		}
		return result;
	}

	private void refreshState() {
		Projection previousProjection = projection;
		controller.setLocked(true);
		try {
			snapshot = controller.getCameraFrame();
			projection = controller.getMapState();
		} finally {
			controller.setLocked(false);
		}
		// Compared by reference, so a different projection object clears every cached mesh even if
		// it is equal in value.
		if (projection != previousProjection) {
			builtCache.clear();
		}
		List<VectorLayer> entities = layers.getVectorLayers();
		// Trees are reused by key from the previous pass; keys that no visible layer produces now
		// are dropped along with the old map.
		Map<ChunkKey, TerrainTree> existingGroups = treesByKey;
		Map<ChunkKey, TerrainTree> updatedGroups = new HashMap<>();
		layersByTree.clear();
		ungrouped.clear();
		for (VectorLayer entity : entities) {
			List<VectorLayer> group;
			if (!entity.isVisible() || !entity.isInResolutionRange(snapshot.zoom)) {
				group = ungrouped;
			} else {
				ChunkKey key = new ChunkKey(entity);
				TerrainTree tree = updatedGroups.get(key);
				if (tree == null) {
					tree = existingGroups.get(key);
					if (tree == null) {
						tree = new TerrainTree(layers.getProjection(), key.projection, key.minZoom, key.maxZoom, projection, key.preloading, settings);
					}
					updatedGroups.put(key, tree);
				}
				group = layersByTree.get(tree);
				if (group == null) {
					group = new ArrayList<>();
					layersByTree.put(tree, group);
				}
			}
			group.add(entity);
		}
		this.treesByKey = updatedGroups;
	}

	/**
	 * Keeps the earliest deadline, so a later request cannot postpone a sooner one: a deadline
	 * pending at now+100 stays there after a 500 ms request. Requests made before activate are
	 * ignored.
	 */
	public void scheduleUpdate(VectorLayer layer, int delayMs) {
		synchronized (this) {
			if (!active) return;
			scheduledTime = Math.min(scheduledTime, System.currentTimeMillis() + delayMs);
			this.notify();
		}
	}

	public void requestStop() {
		synchronized (this) {
			stopRequested = true;
			notify();
		}
	}

	/**
	 * Because run resets the deadline before it starts a pass, this also returns true while a pass
	 * is in progress.
	 */
	public boolean isIdle() {
		synchronized (this) {
			return scheduledTime == Long.MAX_VALUE;
		}
	}

	/**
	 * Blocks until run returns, which happens only after requestStop; if interrupted while
	 * waiting, it returns without clearing anything.
	 */
	public void dispose() {
		try {
			this.join();
		} catch (InterruptedException e) {
			return;
		}
		this.controller = null;
		this.executor = null;
		this.layers = null;
		this.settings = null;
		this.builtCache.clear();
		this.treesByKey.clear();
		this.layersByTree.clear();
		this.ungrouped.clear();
	}

	public void activate() {
		synchronized (this) {
			active = true;
			notify();
		}
	}

	@Override
	public void run() {
		while (!stopRequested) {
			long clock = System.currentTimeMillis();
			long nextInterval = 0;
			synchronized (this) {
				// A deadline up to 1 ms ahead counts as due. Resetting it before the pass lets
				// requests arriving during the pass set a new deadline and trigger another pass.
				if (scheduledTime <= clock + 1) {
					scheduledTime = Long.MAX_VALUE;
				} else {
					// nextInterval holds the absolute deadline here, and 0 marks a due one; the
					// wait turns it into a delay by subtracting clock.
					nextInterval = scheduledTime;
				}
			}
			if (nextInterval == 0) {
				refreshState();
				List<QuadNode> dirtyNodes = collectDirty();
				rebuild(dirtyNodes);
				controller.requestRender();
			} else {
				try {
					synchronized (this) {
						if (stopRequested) break;
						// A request made since the deadline was read has moved it; then no wait.
						if (scheduledTime == nextInterval) this.wait(nextInterval == Long.MAX_VALUE ? 0 : nextInterval - clock);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private static final Comparator<QuadNode> byPriority = new Comparator<QuadNode>() {
		@Override
		public int compare(QuadNode n1, QuadNode n2) {
			return Float.compare(n1.score, n2.score);
		}
	};

	/**
	 * Groups layers by projection and zoom range; preloading is read but not part of equality or
	 * hash, so layers differing only in preloading share the tree created by the first one seen.
	 */
	private static class ChunkKey {

		final Terrain projection;
		final boolean preloading;
		final int minZoom, maxZoom;

		ChunkKey(VectorLayer layer) {
			this.projection = layer.getProjection();
			this.preloading = layer.getMap().options.isPreloading();
			this.minZoom = layer.getMinZoom();
			this.maxZoom = layer.getMaxZoom();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (ChunkKey.class != obj.getClass()) return false;
			ChunkKey other = (ChunkKey) obj;
			return this.projection.equals(other.projection) && this.minZoom == other.minZoom && this.maxZoom == other.maxZoom;
		}

		@Override
		public int hashCode() {
			// Example: zoom range (1, 2) hashes to 26; collisions are allowed since equals decides.
			return minZoom * 24 + maxZoom;
		}

	}

}
