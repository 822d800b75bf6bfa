/*
 * Draws the radar overlay above the camera preview. Orientation, location and scan results arrive
 * through setters, each stored and followed by postInvalidate, so the next onDraw reads them. Each
 * onDraw copies the view size and canvas into the painter, initialises the RadarView once, then
 * has it draw with the current location and angles.
 */
package com.melnerex.openwifiseeker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.view.View;
import android.widget.RelativeLayout;

import com.melnerex.openwifiseeker.drawing.CanvasPainter;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.model.WifiNetwork;

@SuppressLint("ViewConstructor")
public class CameraOverlayView extends View {
	/**
	 * Static, so every new overlay replaces the painter that all instances draw with.
	 */
	static CanvasPainter painter;

	protected Camera camera;
	protected RadarView dataView;
	protected Location location;
	protected RelativeLayout layout;

	protected double azimuth = 0;
	protected double pitch = 0;
	protected double roll = 0;

	public CameraOverlayView(Context context, RelativeLayout layout) {
		super(context);
		this.layout = layout;
		dataView = new RadarView(context);
		painter = new CanvasPainter();
	}

	public void setOrientation(double azimuth, double pitch, double roll) {
		this.azimuth = azimuth;
		this.pitch = pitch;
		this.roll = roll;
		postInvalidate();
	}

	public void setLocation(Location location) {
		this.location = location;
		postInvalidate();
	}

	public void setNetworks(ConnectionState connectionState) {
		// Scan results that arrive before the first location are dropped, not queued.
		if (location == null) return;
		// Each scan's networks are added to the radar; nothing here clears the earlier ones.
		for (WifiNetwork network : connectionState.getNetworks())
			dataView.addWifi(network);
		postInvalidate();
	}

	public void setCurrentAddress(String currentAddress) {
		dataView.setTitle(currentAddress);
	}

	public RadarView getDataView() {
		return dataView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Size and canvas are refreshed on every draw, since the painter only draws on the canvas
		// it was last given.
		painter.setWidth(getWidth());
		painter.setHeight(getHeight());
		painter.setCanvas(canvas);		

		// Initialisation waits for the first draw, when the view has a measured size; location and
		// camera are passed as they stand at that moment.
		if (!dataView.isInitialized())	
			dataView.init(painter.getWidth(), painter.getHeight(), 
					location, camera, layout);
		dataView.draw(painter, location, (float) azimuth, (float) pitch, (float) roll);
	}	

	public void setCamera(Camera camera) {
		this.camera = camera;
	}
}
