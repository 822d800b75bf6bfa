/*
 * Waits on a single deadline set by scheduleUpdate and re-runs overlay placement on a low-priority
 * thread when it falls due. Each pass snapshots the camera and projection under the host lock,
 * creating a new placer when the projection object changes. It then places the overlays of
 * visible, in-range layers and requests a render only if some overlay's placed flag changed. Each
 * vector tile layer's child items form one group, and all element layer items form another that is
 * placed last. The placer is released at the start of each group's placement, so a group does not
 * see earlier groups' placements.
 */
package app.world.scheduler;

import app.animation.TargetFinder;
import app.layer.LayerManager;
import app.layer.MapLayer;
import app.geometry.Camera2;
import app.geometry.MapModel;
import map.layer.VectorTileLayer;
import map.layer.ElementLayer;
import app.map.render.MapController;
import app.marker.ShapeOptions;
import app.overlay.AbstractOverlay;
import app.projection.Projection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class LightUpdateThread extends Thread {

	private LayerManager layers;
	private MapController host;
	private TargetFinder placer;
	private Projection projection;
	private Camera2 snapshot;
	private volatile long scheduledTime = Long.MAX_VALUE;
	private volatile boolean active, stopRequested;

	public LightUpdateThread(MapController host, MapModel model) {
		this.layers = model.layers;
		this.host = host;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	/**
	 * Zoom filtering reads a fresh camera frame without taking the lock, while placement uses the
	 * snapshot taken in refreshState.
	 */
	private boolean scanForChanges() {
		Camera2 camera = host.getCameraFrame();
		List<AbstractOverlay> top = new ArrayList<>();
		boolean placementChanged = false;
		for (MapLayer layer : layers.getLayers()) {
			if (layer.isVisible() && layer.isInResolutionRange(camera.zoom)) {
				if (layer instanceof ElementLayer) {
					List<? extends AbstractOverlay> overlays = ((ElementLayer<?>) layer).getItems();
					if (overlays != null) top.addAll(overlays);
				} else if (layer instanceof VectorTileLayer) {
					List<AbstractOverlay> group = new ArrayList<>();
					for (ElementLayer<?> child : ((VectorTileLayer) layer).getLayers()) {
						List<? extends AbstractOverlay> overlays = child.getItems();
						if (overlays != null) group.addAll(overlays);
					}
					if (placeOverlays(group)) placementChanged = true;
				}
			}
		}
		if (placeOverlays(top)) placementChanged = true;
		return placementChanged;
	}

	/**
	 * Returns false without touching the placer unless some overlay is unplaced or has options
	 * marked not visible.
	 */
	private boolean placeOverlays(List<? extends AbstractOverlay> overlays) {
		boolean hasChanged = false;
		boolean needsReevaluation = false;
		for (AbstractOverlay feature : overlays) {
			if (!feature.getState().placed) {
				needsReevaluation = true;
				break;
			} else {
				ShapeOptions options = (ShapeOptions) feature.getState().options;
				if (options != null && !options.visible) {
					needsReevaluation = true;
					break;
				}
			}
		}
		if (!needsReevaluation) return false;
		PriorityQueue<AbstractOverlay> solveQueue = new PriorityQueue<>(overlays.size() + 1, new Comparator<AbstractOverlay>() {
			@Override
			public int compare(AbstractOverlay o1, AbstractOverlay o2) {
				ShapeOptions options1 = (ShapeOptions) o1.getState().options;
				ShapeOptions options2 = (ShapeOptions) o2.getState().options;
				// Overlays with visible options come first, then those with a higher layer value,
				// then those already placed. Example: o1 visible and o2 not gives 0 - 1 = -1, so
				// o1 is polled first.
				int comparison = (options2 != null && options2.visible ? 1 : 0) - (options1 != null && options1.visible ? 1 : 0);
				if (comparison != 0) return comparison;
				comparison = (options2 != null ? options2.layer : 0) - (options1 != null ? options1.layer : 0);
				if (comparison != 0) return comparison;
				comparison = (o2.getState().placed ? 1 : 0) - (o1.getState().placed ? 1 : 0);
				return comparison;
			}
		});
		// Overlays without options are never queued and keep their placed flag.
		for (AbstractOverlay feature : overlays) {
			if (feature.getState().options != null) {
				solveQueue.add(feature);
			}
		}
		// The camera is set and the placer released before any placement, so each pass starts
		// empty.
		placer.setCamera(snapshot);
		placer.release();
		while (true) {
			AbstractOverlay feature = solveQueue.poll();
			if (feature == null) break;
			boolean wasPlaced = feature.getState().placed;
			// A previously placed overlay keeps its spot when that spot is still clear; otherwise
			// it goes through a full place.
			if (wasPlaced && placer.placeIfClear(feature, true))
				continue;
			boolean placed = placer.place(feature);
			// Counts as a change when an overlay becomes placed, or when it was placed before and
			// had to be placed again, even if it ends up placed once more.
			if (placed || wasPlaced) hasChanged = true;
			feature.getState().placed = placed;
		}
		return hasChanged;
	}

	private void refreshState() {
		Projection previousProjection = projection;
		host.setLocked(true);
		try {
			snapshot = host.getCameraFrame();
			projection = host.getMapState();
		} finally {
			host.setLocked(false);
		}
		// Compared by reference; a new projection object gets a fresh placer built from its
		// projection.
		if (projection != previousProjection) {
			placer = new TargetFinder(projection.getProjection());
		}
	}

	public void scheduleUpdate(MapLayer layer, int delayMs) {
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

	public boolean isIdle() {
		synchronized (this) {
			return scheduledTime == Long.MAX_VALUE;
		}
	}

	/**
	 * Blocks until run ends after requestStop; an interruption returns early and keeps the
	 * references.
	 */
	public void dispose() {
		try {
			this.join();
		} catch (InterruptedException e) {
			return;
		}
		this.host = null;
		this.layers = null;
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
				// Due within 1 ms; resetting the deadline first lets requests made during the pass
				// schedule another one.
				if (scheduledTime <= clock + 1) {
					scheduledTime = Long.MAX_VALUE;
				} else {
					nextInterval = scheduledTime;
				}
			}
			if (nextInterval == 0) {
				refreshState();
				if (scanForChanges()) {
					host.requestRender();
				}
			} else {
				try {
					synchronized (this) {
						if (stopRequested) break;
						// Long.MAX_VALUE means nothing is scheduled, so wait(0) sleeps until
						// notified. A request made since the deadline was read has moved it;
						// then no wait.
						if (scheduledTime == nextInterval) this.wait(nextInterval == Long.MAX_VALUE ? 0 : nextInterval - clock);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
