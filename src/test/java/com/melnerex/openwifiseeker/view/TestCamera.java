package com.melnerex.openwifiseeker.view;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import com.melnerex.openwifiseeker.TestDevice;

/**
 * The host's part of the camera view: the preview's surface comes up, and the camera opened on it
 * reports a 60 degree view angle.
 */
public final class TestCamera {
	private TestCamera() {
	}

	public static CameraOverlayView showPreview(View root) {
		TextureView preview = TestDevice.find(root, TextureView.class);
		// There is no real surface, so the listener is called by hand at the 320×470 size the
		// tests draw on.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
		CameraOverlayView overlay = TestDevice.find(root, CameraOverlayView.class);
		Camera.Parameters parameters = overlay.camera.getParameters();
		// CameraViewTest.expectedX relies on this 60 degree angle.
		parameters.set("horizontal-view-angle", "60");
		overlay.camera.setParameters(parameters);
		return overlay;
	}
}
