/*
 * Shows a 3D map on a GLSurfaceView driven by a MapModel and the render context it carries.
 * setComponents wires the renderer to this view and must come before the focus, zoom, pause and
 * resume calls, which use the model and its renderer without checking for null. Touch events go to
 * the model's handlers first, then to the renderer. pauseMap and resumeMap stop and restart the
 * executor, layers, renderer and cache in reverse order of each other.
 */
package com.melnerex.openwifiseeker.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.geometry.GestureConfig;
import app.geometry.MapModel;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.input.TouchEventHandler;
import app.layer.LayerManager;
import app.map.render.MapController;
import app.map.render.StereoRendererFactory;
import app.animation.MultisampleConfigChooser;

import java.util.List;

public class MyMapViewOSM3D extends GLSurfaceView {
	private EGLConfigChooser eglConfigChooser;
	private MapModel mapComponents;
	private StereoRendererFactory mapController;
	
	/**
	 * Nothing is rendered until setComponents supplies a model.
	 */
	public MyMapViewOSM3D(Context context, AttributeSet attrs) { super(context, attrs); }
	
	private void setupRenderer() {
		setFocusable(true);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		// A multisample chooser is installed only if none was set earlier through the override
		// below, which records it; GLSurfaceView needs the chooser before setRenderer.
		if (eglConfigChooser == null) 	setEGLConfigChooser(new MultisampleConfigChooser(0));
		
		MapController ctrl = mapController.getRenderer();
		ctrl.setView(this);
		setRenderer(ctrl);
		// Frames are drawn only when a redraw is requested, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	public void focusOnLatLon(double lat, double lon) {
		// Longitude and latitude go straight into the 3D scene, in the order its projection takes,
		// before the camera looks at the point.
		Point3D p2 = mapController.getRenderPolicy().projectPoint(new Point2D(lon, lat));
		mapController.getRenderer().animateFocus(p2.x, p2.y, p2.z, 0, true);
	}
	
	public void focusOnPoint(Point2D focalPoint, int adjustAttitude) {
		// The map point goes back to longitude and latitude, which the 3D projection takes.
		Point2D p = mapComponents.layers.getProjection().unprojectPoint3(focalPoint);
		Point3D p2 = mapController.getRenderPolicy().projectPoint(p);
		mapController.getRenderer().animateFocus(p2.x, p2.y, p2.z, adjustAttitude, true);
	}
	
	public void pauseMap() {
		// The executor is paused and the layers detached before the renderer stops and the cache
		// closes; resumeMap opens the cache first.
		mapComponents.executor.pause();
		mapComponents.layers.onDetach();
		mapController.getRenderer().stop();
		mapComponents.persistentCache.close();
	}
	
	public void resumeMap() {
		mapComponents.persistentCache.open();
		mapComponents.layers.onAttach();
		mapController.getRenderer().start();
		mapComponents.executor.resume();
	}
	
	public void setElevation(float elevation, int durationMs) {
		mapController.getRenderer().zoomBy(elevation, durationMs);
	}
	
	public LayerManager getLayers() { return mapComponents.layers; }
	
	public GestureConfig getOptions() { return mapComponents.options; }
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<TouchEventHandler> handlers = (mapComponents != null) ?  
			mapComponents.touchHandlers : null;
		
		if (handlers != null) {
			for (TouchEventHandler h : handlers)
				if (h.onTouch(e))	return true;
		}
		
		// Without a model the renderer is skipped and the plain view handling applies.
		return (mapController != null) ? mapController.getRenderer().onTouchEvent(e) :
			super.onTouchEvent(e);
	}
	
	//setter methods
	public void setComponents(MapModel components) {
		mapComponents = components;
		if (components == null ) {
			// The old renderer loses its link to this view before it is dropped.
			if (mapController != null) mapController.getRenderer().setView(null); 
			mapController = null;
		}
		else {
			mapController = components.renderContext;
			// GLSurfaceView accepts setRenderer only once, so a second non-null model on the same
			// view would fail here.
			setupRenderer();
		}
	}
	
	@Override
	public void setEGLConfigChooser(EGLConfigChooser chooser) {
		eglConfigChooser = chooser;
		// Storing the chooser first keeps setupRenderer from replacing it with its default.
		super.setEGLConfigChooser(chooser);
	}
	
	public void setFocusPoint(Point2D geoPoint) {
		// geoPoint is a point of the map's projection, as the layers give it.
		focusOnPoint(geoPoint, 0);
	}
	
	public void setMapRotation(float rotation) {
		// Heading, tilt and zoom are each passed to the renderer's animation with 0 as the second
		// argument.
		mapController.getRenderer().animateHeading(rotation, 0);
	}

	public void setTilt(float tilt) {
		mapController.getRenderer().animateTilt(tilt, 0);
	}
	public void setZoom(float zoom) { mapController.getRenderer().animateZoom(zoom, 0); }
}
