package app.map.billboard;

import app.geometry.Camera2;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer draws once per pass and owns its GL resources between init and release.
 */
public interface Renderer {
    void draw(GL10 gl10, Camera2 camera2, Pass pass);

    boolean isEnabled();

    void init(GL10 gl10);

    void release(GL10 gl10);

    public enum Pass {
        BASE,
        OVERLAY
    }
}
