package app.map.render;

import android.view.Surface;
import android.view.SurfaceHolder;

import app.geometry.Color4;
import app.geometry.MapModel;
import app.geometry.Vector3D;
import app.graphics.ArrayUtils;
import app.graphics.RenderConstants;
import app.log.AppLog;
import app.projection.Projection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stereo (3D) OpenGL ES map renderer. Supports HTC and LG devices.
 */
public class StereoMapRenderer extends MapRenderer3D {
    /**
     * Per-eye model-view matrices, written by updateEyeMatrix and loaded by drawEye.
     */
    private final float[] leftView = new float[16];
    private final float[] rightView = new float[16];

    /**
     * Index 11 holds -1, the value a GL perspective matrix has in that slot.
     */
    private final float[] leftProjection = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f };

    private final float[] rightProjection = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f };

    private boolean stereoEnabled = false;

    /**
     * Counts per-eye updates. viewDirty sets it to 1; the left-eye call raises it to 2 and the
     * right-eye call resets it to 0, so each eye is recomputed once per dirty frame.
     */
    private int frameIndex;

    public StereoMapRenderer(MapModel map, Projection mode) {
        super(map, mode);
    }

    /**
     * True only if the DisplaySetting class loads and exposes setStereoscopic3DFormat(Surface,
     * int); a missing class or method gives false.
     */
    public static boolean isHtc3DAvailable() {
        ClassLoader loader = ClassLoader.getSystemClassLoader();

        try {
            Class<?> unitClass = loader.loadClass("com.htc.view.DisplaySetting");
            unitClass.getMethod("setStereoscopic3DFormat", Surface.class, int.class);

            return true;
        } catch (ClassNotFoundException e) {
            // Fail.
        } catch (SecurityException e) {
            // Fail.
        } catch (NoSuchMethodException e) {
            // Fail.
        }

        return false;
    }

    /**
     * Checks only that the class exists; a missing constructor or method shows up later as an
     * exception in switchToReal3D.
     */
    public static boolean isLgReal3DAvailable() {
        ClassLoader loader = ClassLoader.getSystemClassLoader();

        try {
            loader.loadClass("com.lge.real3d.Real3D");

            return true;
        } catch (ClassNotFoundException e) {
            // Fail.
        }

        return false;
    }

    /**
     * Stereo is requested only in landscape (width > height). In portrait the call passes 0 to
     * turn the format off and the method returns false. Any failure, including a null or
     * non-Boolean result, also gives false.
     */
    private static boolean switchToHtc3D(Surface surface, int width, int height) {
        // Check.
        final boolean enable = width > height;

        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class<?> unitClass = loader.loadClass("com.htc.view.DisplaySetting");
            Method setFormat = unitClass.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
            Object r = setFormat.invoke(null, surface, (enable ? 1 : 0));

            AppLog.debug("MapRenderer3DStereo.switchToHTC3D: HTC 3D stereo enabled: " + enable + ", result: "
                    + (Boolean) r);

            return enable && ((Boolean) r);
        } catch (Exception e) {
            AppLog.debug("MapRenderer3DStereo.switchToHTC3D: exception while switching to/from stereo mode: " + e);
        }

        return false;
    }

    /**
     * In portrait a Real3DInfo with false is sent to turn stereo off. Once the calls succeed, the
     * result is just the landscape check.
     */
    private static boolean switchToReal3D(SurfaceHolder holder, int width, int height) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();

        // Check.
        final boolean enable = width > height;

        try {
            Class<?> unitClass = loader.loadClass("com.lge.real3d.Real3D");
            Constructor<?> unitConstructor = unitClass.getConstructor(SurfaceHolder.class);
            Object unitInstance = unitConstructor.newInstance(holder);
            Class<?> infoClass = loader.loadClass("com.lge.real3d.Real3DInfo");
            Constructor<?> infoConstructor = infoClass.getConstructor(boolean.class, int.class, int.class);
            Object infoInstance = infoConstructor.newInstance(enable, (enable ? 1 : 0), 0);
            Method infoMethod = unitClass.getMethod("setReal3DInfo", infoClass);

            infoMethod.invoke(unitInstance, infoInstance);

            AppLog.debug("MapRenderer3DStereo.switchToReal3D: Real 3D stereo enabled: " + enable);

            return enable;
        } catch (Exception e) {
            AppLog.debug("MapRenderer3DStereo.switchToReal3D: exception while switching to/from stereo mode: " + e);
        }

        return false;
    }

    /**
     * Draws one eye into half the viewport. Separation example: nearPlane 1 and eye separation 1
     * give 1 / 4 * 0.04 = 0.01. The left eye's frustum is shifted by +0.005 and the right eye's by
     * -0.005.
     */
    private void drawEye(GL10 gl, int eye) {
        // Calculate the eye separation.
        double separation = nearPlane / 4.0f * 0.04f * settings.getEyeSeparation();
        double dx = 0.0;
        double dy = 0.0;

        // Account for the camera offset, which shifts both eyes' frustums alike.
        if (cameraOffset != null) {
            // Compute scalars.
            double kX = 2.0f * nearPlane * RenderConstants.tanViewAngle;
            double kY = 2.0f * nearPlane * RenderConstants.tanViewAngle;

            // Apply scalars.
            dx = kX * cameraOffset.x / viewHeight;
            dy = kY * cameraOffset.y / viewHeight;
        }

        // Left eye.
        if (eye == 0) {
            // Set the viewport dimensions.
            gl.glViewport(0, 0, (int) viewWidth / 2, (int) viewHeight);

            // Compute the screen.
            double top = nearPlane * RenderConstants.tanViewAngle;
            double bottom = -top;
            double left = bottom * aspectRatio + separation * 0.5;
            double right = top * aspectRatio + separation * 0.5;

            // Apply the camera offset.
            left += dx;
            right += dx;
            top += dy;
            bottom += dy;

            // Set the projection frustum.
            ArrayUtils.setFrustum(leftProjection, left, right, bottom, top, nearPlane, farPlane);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(leftProjection, 0);

            // Set the view matrix.
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(leftView, 0);
        } else { // Right eye.
            // Set the viewport dimensions.
            gl.glViewport((int) viewWidth / 2, 0, (int) viewWidth / 2, (int) viewHeight);

            // Compute the screen.
            double top = nearPlane * RenderConstants.tanViewAngle;
            double bottom = -top;
            double left = bottom * aspectRatio - separation * 0.5;
            double right = top * aspectRatio - separation * 0.5;

            // Apply the camera offset.
            left += dx;
            right += dx;
            top += dy;
            bottom += dy;

            // Set the projection frustum.
            ArrayUtils.setFrustum(rightProjection, left, right, bottom, top, nearPlane, farPlane);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(rightProjection, 0);

            // Set the view matrix.
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(rightView, 0);
        }

        // Draw using the appropriate matrices.
        setBaseGlState(gl);

        drawBackground(gl);
        drawGroundMask(gl);
        drawLayers(gl);
        drawPickMarker(gl);

        // Restore the viewport dimensions.
        gl.glViewport(0, 0, (int) viewWidth, (int) viewHeight);

        // Set the projection frustum.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Puts the full-screen mono viewport and matrices back so code after both eyes sees the
        // base state.
        gl.glLoadMatrixf(projectionMatrix, 0);

        // Set the view matrix.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(modelViewMatrix, 0);
    }

    /**
     * Runs only while frameIndex is positive and holds stateLock so the camera fields are read
     * consistently. Camera and focus get the same offset, so both eyes look along parallel lines.
     */
    private void updateEyeMatrix(GL10 gl, int eye) {
        // Only update while the frame index is positive.
        if (frameIndex > 0) {
            // Check for completion of the full update cycle, reset.
            if (frameIndex > 1) {
                frameIndex = 0;
            } else {
                // Increment frame index.
                frameIndex++;
            }

            // Lock for consistency.
            stateLock.lock();

            try {
                // Eye direction.
                double direction = eye == 0 ? -1 : 1;

                // Eye separation.
                double separation = settings.getEyeSeparation() * 0.02f;

                // Compute the eye vectors.
                Vector3D cameraVector = new Vector3D(cameraPosition, focusPoint);
                Vector3D normalVector = Vector3D.cross(cameraVector, upVector).normalized();
                Vector3D offsetVector = new Vector3D(normalVector.x * separation, normalVector.y * separation,
                        normalVector.z * separation);

                // Compute the camera position as seen by an eye.
                final double eyeX = cameraPosition.x + offsetVector.x * direction;
                final double eyeY = cameraPosition.y + offsetVector.y * direction;
                final double eyeZ = cameraPosition.z + offsetVector.z * direction;

                // Compute the focus point as seen by an eye.
                final double focusX = focusPoint.x + offsetVector.x * direction;
                final double focusY = focusPoint.y + offsetVector.y * direction;
                final double focusZ = focusPoint.z + offsetVector.z * direction;

                // Compute the model-view matrix.
                ArrayUtils.setLookAt(viewMatrixPrecise, eyeX, eyeY, eyeZ, focusX, focusY, focusZ, upVector.x, upVector.y, upVector.z);

                // Cast to more efficient precision.
                ArrayUtils.toFloats(viewMatrix, 0, viewMatrixPrecise, 0);

                // Keep the camera at the origin, translate the model.
                ArrayUtils.copyFloats(modelViewMatrix, 0, viewMatrix, 0);

                // Clear the translation values from the global matrix.
                modelViewMatrix[12] = 0.0f;
                modelViewMatrix[13] = 0.0f;
                modelViewMatrix[14] = 0.0f;

                // Store.
                ArrayUtils.copyFloats(eye == 0 ? leftView : rightView, 0, modelViewMatrix, 0);
            } finally {
                // Unlock.
                stateLock.unlock();
            }
        }
    }

    /**
     * Without stereo this is the base frame. Otherwise the same steps run, but the scene is drawn
     * once per eye.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Check if stereo mode is enabled.
        if (!stereoEnabled) {
            // Use the base method.
            super.onDrawFrame(gl);

            return;
        }

        // Reset render request flag.
        renderRequested = false;

        // Keep track of time.
        frameStartMillis = System.currentTimeMillis();

        renderedItem = touchedItem;

        // Initialize.
        syncLayerRenderers(gl);

        // Update layer caches.
        updateCaches(gl);

        updateAnimations();

        // Update inertia.
        applyFlingInertia();
        applyRotationInertia();

        // Picking of objects.
        handlePicking(gl);

        // Reprocess the view matrices if marked.
        if (viewDirty) {
            // Arms updateEyeMatrix for exactly two calls, left then right.
            frameIndex = 1;

            // Update left eye.
            updateEyeMatrix(gl, 0);

            // Update right eye.
            updateEyeMatrix(gl, 1);
        }

        // Check and apply visual property updates to renderer's internal state.
        applyPendingUpdates(gl);

        // Process the selection.
        updateSelectionOverlay(gl);

        // Set the clear color.
        Color4 background = settings.getClearColor();

        // Clears once before both eyes; glClear ignores the viewport, so a clear inside drawEye
        // would erase the half already drawn.
        gl.glClearColor(background.red, background.green, background.blue, background.alpha);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Draw left eye.
        drawEye(gl, 0);

        // Draw right eye.
        drawEye(gl, 1);

        // Finish the frame.
        MapRenderer3D.checkGlError(gl);

        // Check for stalled or prolonged cycles (performance warning).
        if ((lastFrameMillis = (int) (System.currentTimeMillis() - frameStartMillis)) > 200) {
            // lastFrameMillis is updated every frame by the condition; only frames over 200 ms are
            // logged.
            AppLog.debug("MapRenderer3DStereo.onDrawFrame: Last frame time " + lastFrameMillis + "ms");
        }

        // Process post-frame callbacks on the renderer thread.
        runPendingCallbacks(gl);
        Thread.yield();
    }

    /**
     * The DisplaySetting API is tried first and Real3D only if it fails. Both enable stereo only
     * in landscape, so rotating to portrait switches back to mono drawing.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Try HTC 3D.
        stereoEnabled = switchToHtc3D(surfaceView.getHolder().getSurface(), width, height);

        // Try LG Real 3D.
        if (!stereoEnabled) {
            stereoEnabled = switchToReal3D(surfaceView.getHolder(), width, height);
        }

        // Configure the required render settings.
        super.onSurfaceChanged(gl, width, height);

        // Check if using stereo mode at all.
        if (stereoEnabled) {
            // Re-calculate the aspect ratio.
            aspectRatio = viewWidth / viewHeight / 1.0f;
        }
    }
}
