/*
 * Keeps one pending deadline per data layer and runs a low-priority loop that takes every entry
 * falling due and snapshots daylight, camera and projection under the host lock. It cancels
 * executor tasks tagged with those layers and asks each due, visible, in-range layer for items
 * within a surface box derived from the camera. The box is cached against the clip-cube edge hits
 * and reset when the projection object changes. Entries are removed as they fall due, so isIdle
 * turns true once a pass starts.
 */
package app.world.scheduler;

import app.executor.TaskExecutor;
import app.geometry.Camera2;
import app.geometry.ViewState;
import app.geometry.Geometry;
import app.geometry.MapModel;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.ArrayUtils;
import map.layer.DataLayer;
import app.map.render.MapController;
import app.projection.Projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TickScheduleThread extends Thread {

	private Projection projection;
	private Camera2 snapshot;
	private float daylight;
	private List<Point3D> lastPoints = new ArrayList<>();
	private Geometry lastResult = new Geometry(0, 0, 0, 0);
	private List<ScheduledTick> pending = new LinkedList<>();
	private MapController host;
	private TaskExecutor executor;
	private volatile boolean active, stopRequested;
	/**
	 * Set by scheduleTick and cleared when run scans pending, so a request made between the scan
	 * and the wait is not slept through.
	 */
	private boolean rescheduled;

	public TickScheduleThread(MapController host, MapModel model) {
		this.host = host;
		this.executor = model.taskExecutor;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	// Intersects the 12 edges of the slightly enlarged clip-space cube with the surface
	// and returns the bounds of the hit points, reusing the last result if unchanged.
	private Geometry computeSampleBox() {
		double[] inverse = new double[16];
		// The inverse view-projection maps clip-space corners back to world space.
		ArrayUtils.invertMatrix(inverse, 0, snapshot.viewProjection, 0);
		List<Point3D> foundPoints = new ArrayList<>(12);
		for (int i = 0; i < 12; i++) {
			// axis is 0 for i 0-3, 1 for 4-7 and 2 for 8-11, and the two low bits of i fill the
			// corner bits other than axis. Example: i = 5 gives axis 1, c0 = 1 and c1 = 3, the
			// edge from corner 1 to corner 3.
			int axis = (i >> 2) & 3;
			int c0 = ((i & 1) << (4 - axis >> 2)) | ((i & 2) << (5 - axis >> 2));
			int c1 = c0 | (1 << axis);
			// A clear corner bit picks +1.1 in x and y and +1 in z, and a set bit picks the
			// negative. The clip point in elements 4 to 7 is transformed into elements 0 to 3,
			// then divided by w.
			double[] plane0 = new double[] { 0, 0, 0, 0, (c0 & 1) == 0 ? 1.1f : -1.1f, (c0 & 2) == 0 ? 1.1f : -1.1f, (c0 & 4) == 0 ? 1 : -1, 1 };
			ArrayUtils.multiplyVector(plane0, 0, inverse, 0, plane0, 4);
			Point3D start = new Point3D(plane0[0] / plane0[3], plane0[1] / plane0[3], plane0[2] / plane0[3]);
			double[] plane1 = new double[] { 0, 0, 0, 0, (c1 & 1) == 0 ? 1.1f : -1.1f, (c1 & 2) == 0 ? 1.1f : -1.1f, (c1 & 4) == 0 ? 1 : -1, 1 };
			ArrayUtils.multiplyVector(plane1, 0, inverse, 0, plane1, 4);
			Point3D end = new Point3D(plane1[0] / plane1[3], plane1[1] / plane1[3], plane1[2] / plane1[3]);
			Vector3D direction = new Vector3D(start, end);
			double[] hits = projection.intersect(start, direction, true);
			for (double hit : hits) {
				// Hit parameters outside 0 to 1 lie beyond the edge and are ignored.
				if (hit < 0 || hit > 1) continue;
				Point3D point = new Point3D(start.x + direction.x * hit, start.y + direction.y * hit, start.z + direction.z * hit);
				foundPoints.add(point);
			}
		}
		// Equal point lists return the cached bounds without calling getBounds.
		if (foundPoints.equals(lastPoints)) {
			return lastResult;
		}
		lastResult = projection.getBounds(foundPoints.toArray(new Point3D[foundPoints.size()]));
		lastPoints = foundPoints;
		return lastResult;
	}

	private void tickEntities(List<DataLayer<?>> entities) {
		Geometry geometry = computeSampleBox();
		// One view state serves every due layer of this pass.
		ViewState frameContext = new ViewState(geometry, snapshot, projection.getProjection());
		for (DataLayer<?> entity : entities) {
			if (entity.isVisible() && entity.isInResolutionRange(snapshot.zoom)) {
				entity.requestItems(frameContext);
			}
		}
	}

	private boolean refreshState() {
		Projection previousProjection = projection;
		host.setLocked(true);
		try {
			daylight = host.getDaylight();
			snapshot = host.getCameraFrame();
			projection = host.getMapState();
		} finally {
			host.setLocked(false);
		}
		if (projection != previousProjection) {
			lastPoints = new ArrayList<>();
			lastResult = new Geometry(0, 0, 0, 0);
		}
		return daylight != 0;
	}

	/**
	 * Keeps one entry per layer, matched by reference, and a repeat request only lowers its
	 * deadline. Example: an entry due at now+300 moves to now+100 on a 100 ms request, while a 500
	 * ms request changes nothing.
	 */
	public void scheduleTick(DataLayer<?> entity, int delayMs) {
		long deadline = System.currentTimeMillis() + delayMs;
		synchronized (this) {
			if (!active) return;
			rescheduled = true;
			for (ScheduledTick target : pending) {
				if (target.target == entity) {
					target.dueTime = Math.min(target.dueTime, deadline);
					this.notify();
					return;
				}
			}
			pending.add(new ScheduledTick(entity, deadline));
			this.notify();
		}
	}

	public void requestStop() {
		synchronized (this) {
			stopRequested = true;
			this.notify();
		}
	}

	public boolean isIdle() {
		synchronized (this) {
			return pending.isEmpty();
		}
	}

	public void dispose() {
		try {
			this.join();
		} catch (InterruptedException e) {
			return;
		}
		this.host = null;
		this.executor = null;
	}

	public void activate() {
		synchronized (this) {
			active = true;
			this.notify();
		}
	}

	@Override
	public void run() {
		List<DataLayer<?>> scheduledOverlays = new ArrayList<>();
		while (!stopRequested) {
			long clock = System.currentTimeMillis();
			// Here nextInterval is a delay relative to clock, the shortest among entries not yet
			// due.
			long nextInterval = Long.MAX_VALUE;
			scheduledOverlays.clear();
			synchronized (this) {
				rescheduled = false;
				Iterator<ScheduledTick> iterator = pending.iterator();
				while (iterator.hasNext()) {
					ScheduledTick scheduled = iterator.next();
					// Entries due within 1 ms are taken and removed while the lock is held.
					if (scheduled.dueTime <= clock + 1) {
						scheduledOverlays.add(scheduled.target);
						iterator.remove();
					} else {
						nextInterval = Math.min(nextInterval, scheduled.dueTime - clock);
					}
				}
			}
			if (!scheduledOverlays.isEmpty()) {
				// When daylight is 0 the pass stops here; the due layers are already out of
				// pending and stay untouched until a new scheduleTick.
				if (!refreshState()) continue;
				executor.cancelCancelableByTag(scheduledOverlays);
				tickEntities(scheduledOverlays);
				host.requestRender();
			} else {
				try {
					synchronized (this) {
						if (stopRequested) break;
						if (!rescheduled) this.wait(nextInterval == Long.MAX_VALUE ? 0 : nextInterval);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private static class ScheduledTick {

		final DataLayer<?> target;
		long dueTime;

		ScheduledTick(DataLayer<?> target, long dueTime) {
			this.target = target;
			this.dueTime = dueTime;
		}

	}

}
