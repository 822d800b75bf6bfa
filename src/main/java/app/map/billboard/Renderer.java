package app.map.billboard;

import app.geometry.Camera2;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer draws once per pass. update(gl) runs on the GL thread before every frame and brings
 * its GL resources up to date with its layer; dispose(gl) frees them when the renderer is dropped.
 */
public interface Renderer {
    void draw(GL10 gl10, Camera2 camera2, Pass pass);

    boolean isReady();

    void dispose(GL10 gl10);

    void update(GL10 gl10);

    public enum Pass {
        BASE,
        OVERLAY
    }
}
