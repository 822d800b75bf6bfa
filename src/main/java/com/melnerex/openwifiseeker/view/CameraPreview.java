/*
 * Builds a RelativeLayout that stacks a TextureView camera preview under a CameraOverlayView and
 * relays location, address, scan and orientation callbacks to the overlay. When the preview
 * surface becomes available the camera is opened, handed to the overlay and started on that
 * surface. A size change re-rotates the preview to match the display rotation, and destroying the
 * surface stops and releases the camera.
 */
package com.melnerex.openwifiseeker.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melnerex.openwifiseeker.callbacks.GroupCallback;
import com.melnerex.openwifiseeker.callbacks.ItemCallback;
import com.melnerex.openwifiseeker.callbacks.LocationCallback;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.model.Orientation;

import java.io.IOException;

public class CameraPreview implements TextureView.SurfaceTextureListener, ItemCallback, 
		LocationCallback, GroupCallback {
	private CameraOverlayView overlay;
	protected RelativeLayout layout;
	private Camera camera;

	private Context context;

	public CameraPreview(Context context) {
		this.context = context;
		createViews(context);
	}

	private void createViews(Context context) {
		layout = new RelativeLayout(context);
		TextureView preview = new TextureView(context);
		preview.setSurfaceTextureListener(this);
		// The overlay gets the same layout so the radar can place views of its own in it.
		overlay = new CameraOverlayView(context, layout);

		// The preview goes in first, so the overlay added after it is drawn on top.
		layout.addView(preview);
		layout.addView(overlay);
	}

	public View getView() {
		return layout;
	}

	//Interface implementation
	@Override
	public void onAddress(String address) { 
		overlay.setCurrentAddress(address);
	}

	@Override
	public void onLocation(Location location) {
		overlay.setLocation(location);
	}

	@Override
	public void onScanResult(ConnectionState connectionState) {
		overlay.setNetworks(connectionState);
	}

	@Override
	public void onOrientationChanged(Orientation orientation) {
		overlay.setOrientation(orientation.getAzimuth(), 
				orientation.getPitch(),
				orientation.getRoll());
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, 
			int width, int height) {

		// The loop looks for the first back-facing camera. If there is none, camera_id ends equal
		// to the number of cameras, and the first camera is opened instead.
		int camera_id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();

		for (; camera_id < Camera.getNumberOfCameras(); camera_id++) {
			Camera.getCameraInfo(camera_id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)	
				break;
		}

		camera = Camera.open(camera_id < Camera.getNumberOfCameras() ? camera_id : 0);
		// Rotates the preview by 90 degrees, the same value the size-change handler uses for the
		// upright display.
		camera.setDisplayOrientation(90);
		overlay.setCamera(camera);

		try {
			camera.setPreviewTexture(surface);	
		} catch (IOException t) {}
		camera.startPreview();		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Nulling the camera after release makes a later size change skip the rotation step.
		if (camera != null) {
			camera.stopPreview();
			camera.release();	
			camera = null;
		}
		// Returning true tells the TextureView it may release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, 
			int width, int height) {
		final WindowManager manager = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();

		if (camera != null) {
			try {
				int rotation = display.getRotation();
				// Display rotation 0 maps to 90 degrees, 90 to 0 and 270 to 180; 180 leaves the
				// last orientation in place.
				switch(rotation) {
				case Surface.ROTATION_0 : 
					camera.setDisplayOrientation(90); 
					break;
				case Surface.ROTATION_90 : 
					camera.setDisplayOrientation(0); 
					break;
				case Surface.ROTATION_180 : 
					break;
				case Surface.ROTATION_270 : 
					camera.setDisplayOrientation(180);
					break;
				}			
			}
			catch (RuntimeException r) { return; }
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
