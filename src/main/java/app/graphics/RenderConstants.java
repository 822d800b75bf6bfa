package app.graphics;

import android.os.Build;

import app.geometry.Vector3D;

public class RenderConstants {
    static {
        Build.VERSION.RELEASE.equals("1.5");
    }
    
    /** The number of nodes in the quad tree */
    public static final long nodeCount = (((long) Math.pow(4, 25))-1)/3;
    
    /** The direction of the sunlight within the world */
    public static final Vector3D lightDirection = new Vector3D(0.3499999940395355, 0.3499999940395355, -0.8700000047683716);
	
	/** Tangent of half the FoV angle  */
	public static final float tanViewAngle = (float) Math.tan(0.6108652353286743);
	
	/** Cosine of half the FoV angle  */
	public static final float cosViewAngle = (float) Math.cos(0.6108652353286743);
	
	/** Natural log of 1/2 */
	public static final float logHalf = (float) Math.log(0.5);

	/** Viewport size in pixels at which the culling frustum is used unwidened */
	public static final float REFERENCE_VIEWPORT_SIZE = 256f;
}
