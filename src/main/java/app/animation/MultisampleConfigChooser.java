package app.animation;

import android.opengl.GLSurfaceView;
import android.os.Build;

import app.log.AppLog;

import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Tries EGL configurations from best to most basic and returns the first one the display accepts.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    // boards on which multisampled configurations are skipped
    private static final String[] blacklistedBoards = {
            "primou", "primoc", "saga", "spade", "ace", "magnids", "vision",
            "vivow", "mahimahi", "MSM8225", "7x27"
    };

    /**
     * Applied unchanged to every candidate configuration.
     */
    private final int stencilSize;

    public MultisampleConfigChooser(int stencilSize) {
        this.stencilSize = stencilSize;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // The order is the preference. Multisampling comes first, then full colour/depth, then
        // progressively reduced colour and depth sizes.
        int[][] configurations = {
                { // trying to get 32-bit color and 24-bit depth buffer with multisampling
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 24,
                        EGL10.EGL_STENCIL_SIZE, stencilSize,
                        EGL10.EGL_SAMPLE_BUFFERS, 1,
                        EGL10.EGL_SAMPLES, 4,
                        EGL10.EGL_NONE },
                { // trying to get 32-bit color and 24-bit depth buffer with no multisampling
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 24,
                        EGL10.EGL_STENCIL_SIZE, stencilSize,
                        EGL10.EGL_NONE },
                { // trying to get 16-bit color and 24-bit depth buffer
                        EGL10.EGL_RED_SIZE, 5,
                        EGL10.EGL_GREEN_SIZE, 6,
                        EGL10.EGL_BLUE_SIZE, 5,
                        EGL10.EGL_DEPTH_SIZE, 24,
                        EGL10.EGL_STENCIL_SIZE, stencilSize,
                        EGL10.EGL_NONE
                },
                { // trying to get 32-bit color and 16-bit depth buffer
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_STENCIL_SIZE, stencilSize,
                        EGL10.EGL_NONE },
                { // trying to get 16-bit color and 16-bit depth buffer
                        EGL10.EGL_RED_SIZE, 5,
                        EGL10.EGL_GREEN_SIZE, 6,
                        EGL10.EGL_BLUE_SIZE, 5,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_STENCIL_SIZE, stencilSize,
                        EGL10.EGL_NONE
                } };

        // check whether board is blacklisted for multisampling
        List<String> board = Arrays.asList(blacklistedBoards);
        // True when the device board is not in the list, so multisampling is allowed.
        boolean multisamplingAllowed = !board.contains(android.os.Build.BOARD);
        if (!multisamplingAllowed) {
            AppLog.debug("DefaultEGLConfigChooser: found board in multisampling blacklist: " +
                    android.os.Build.BOARD);
        }

        for (int i = 0; i < configurations.length; i++) {
            boolean skip = false;
            if (!multisamplingAllowed) {
                // skip multisampled configurations on blacklisted boards
                for (int j = 0; j < configurations[i].length - 1; j++) {
                    if (configurations[i][j] == EGL10.EGL_SAMPLE_BUFFERS && configurations[i][j + 1] > 0) {
                        skip = true;
                        break;
                    }
                }
            }

            if (!skip) {
                int[] configCounts = { 0 };
                EGLConfig[] configs = new EGLConfig[1];
                // Asks for only one match. Success alone is not enough, because a zero count means
                // no configuration fits.
                if (egl.eglChooseConfig(display, configurations[i], configs, 1, configCounts)) {
                    if (configCounts[0] > 0) {
                        AppLog.debug("DefaultEGLConfigChooser: selected display configuration: " + i);
                        return configs[0];
                    }
                }
            }
        }

        // Reached only when every candidate was skipped or rejected. GLSurfaceView cannot proceed
        // without a configuration.
        throw new IllegalArgumentException("eglChooseConfig failed");
    }
}
