/*
 * Maps objects to ids for colour-based picking. During a pick render, register, registerColored
 * and registerTarget hand out consecutive ids, append to one list and, for the coloured forms, set
 * the GL colour to the encoded id. pick then reads one pixel back, decodes the id and uses it as a
 * list index. reset must come before a pick render, because it clears to white and restarts ids at
 * 0 so that ids line up with list positions.
 */
package app.scene;

import app.graphics.IntHashMap;
import app.graphics.Rgb565Codec;
import app.overlay.MapFeature;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PickingManager {
    /**
     * Next id to hand out; each registration takes the current value and adds one.
     */
    private int nextId = 1;
    private List<MapFeature> objects = new ArrayList<>();
    private IntHashMap<PickTarget> pickTargets = new IntHashMap<>();

    public interface PickTarget {
        MapFeature resolve(byte[] rgba);

        void renderPick(GL10 gl10);
    }

    public int register(MapFeature object) {
        this.objects.add(object);
        int i = this.nextId;
        this.nextId = i + 1;
        return i;
    }

    public int registerColored(GL10 gl, MapFeature object) {
        int i = this.nextId;
        float[] rgb = Rgb565Codec.unpackRgb565(i);
        gl.glColor4f(rgb[0], rgb[1], rgb[2], 1.0f);
        this.objects.add(object);
        int result = this.nextId;
        this.nextId = result + 1;
        return result;
    }

    public int registerTarget(GL10 gl, PickTarget target) {
        int i = this.nextId;
        float[] rgb = Rgb565Codec.unpackRgb565(i);
        gl.glColor4f(rgb[0], rgb[1], rgb[2], 1.0f);
        // A null placeholder keeps list indices aligned with ids; the id resolves through
        // pickTargets instead.
        this.objects.add(null);
        this.pickTargets.put(this.nextId, target);
        int result = this.nextId;
        this.nextId = result + 1;
        return result;
    }

    public void reset(GL10 gl) {
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Restarting at 0 makes every later id equal to its object's index in the list.
        this.nextId = 0;
        this.objects.clear();
        this.pickTargets.clear();
    }

    public MapFeature pick(GL10 gl, int x, int y) {
        // Read the pixel under the point and decode the object id from its colour
        ByteBuffer mapBack = ByteBuffer.allocateDirect(4);
        mapBack.order(ByteOrder.nativeOrder());
        // Reads a single RGBA pixel in window coordinates, whose origin is the lower left corner.
        gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mapBack);
        byte[] rgba = new byte[4];
        mapBack.get(rgba);
        int id = Rgb565Codec.packRgb565(rgba);
        // An id past the last registration, such as a colour no object drew, yields null.
        if (id >= this.objects.size()) {
            return null;
        }
        PickTarget target = this.pickTargets.get(id);
        if (target != null) {
            // The target renders its own pick pass to resolve the inner object
            reset(gl);
            target.renderPick(gl);
            ((Buffer) mapBack).position(0);
            gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mapBack);
            mapBack.get(rgba);
            return target.resolve(rgba);
        }
        return this.objects.get(id);
    }
}
