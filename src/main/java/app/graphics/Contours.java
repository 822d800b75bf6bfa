package app.graphics;

import app.geometry.Point2D;
import app.log.AppLog;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;
import com.jogamp.opengl.glu.GLUtessellatorCallback;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns polygons with holes into a flat triangle list.
 */
public class Contours {

    /**
     * Every three consecutive points in the result form one triangle. holes may be null. Input
     * points are returned as the same instances, alongside any new points created by combine.
     */
    public static ArrayList<Point2D> triangulate(ArrayList<Point2D> contour, List<ArrayList<Point2D>> holes) {
        // Collects the tessellator output as a flat list of triangle vertices
        class TessCB implements GLUtessellatorCallback {
            private ArrayList<Point2D> triangles = new ArrayList<Point2D>(contour.size() * 3 + 1);
            private int primitiveType;
            private int contourStart;

            @Override
            public void vertexData(Object p0, Object p1) {
            }

            @Override
            public void error(int err) {
                AppLog.error("PolygonTriangulation: error while triangulating: " + err);
            }

            @Override
            public void edgeFlagData(boolean result, Object data) {
            }

            @Override
            public void combineData(double[] p0, Object[] p1, float[] p2, Object[] out, Object data) {
            }

            @Override
            public void endData(Object data) {
            }

            @Override
            public void errorData(int err, Object data) {
            }

            @Override
            public void beginData(int type, Object data) {
            }

            @Override
            public void begin(int primitiveType) {
                // A new primitive begins here, so strip and fan bookkeeping counts from the
                // current list size.
                this.primitiveType = primitiveType;
                contourStart = triangles.size();
            }

            @Override
            public void edgeFlag(boolean boundaryEdge) {
            }

            @Override
            public void vertex(Object data) {
                Point2D p = (Point2D) data;
                switch (primitiveType) {
                case GL.GL_TRIANGLES: {
                    break; // These will always be proper triangles
                }
                case GL.GL_TRIANGLE_STRIP: {
                    // Once three vertices of a strip are stored, the two previous vertices are
                    // re-added before p, so each new point closes its own triangle. For v0..v4
                    // this yields (v0,v1,v2), (v2,v1,v3), (v2,v3,v4). The parity test alternates
                    // the order to keep the winding consistent.
                    if (triangles.size() - contourStart >= 3) {
                        int replicate = triangles.size() - 3;
                        if ((triangles.size() - contourStart) % 2 == 1) {
                            triangles.add(triangles.get(replicate + 2));
                            triangles.add(triangles.get(replicate + 1));
                        } else {
                            triangles.add(triangles.get(replicate + 0));
                            triangles.add(triangles.get(replicate + 2));
                        }
                    }
                    break; // Points up to here must be reduced to triangles properly
                }
                case GL.GL_TRIANGLE_FAN: {
                    // For a fan v0..v3, this re-adds v0 and the last vertex before p, which yields
                    // (v0,v1,v2), (v0,v2,v3).
                    if (triangles.size() - contourStart >= 3) {
                        int replicate = triangles.size() - 3;
                        triangles.add(triangles.get(contourStart));
                        triangles.add(triangles.get(replicate + 2));
                    }
                    break; // Points up to here must be reduced to triangles properly
                }
                // Vertices of any other primitive type are dropped and not added to the output.
                default: return; // Ignore other weird primitives that we don't know how to handle
                }
                triangles.add(p);
            }

            @Override
            public void end() { }

            @Override
            public void combine(double[] pos, Object[] data, float[] a3, Object[] result) {
                // New vertices get a fresh Point2D built from pos[0..2], since the data objects
                // cast in vertex must be Point2D.
                result[0] = new Point2D(pos[0], pos[1], pos[2]);
            }
        }

        TessCB tessCB = new TessCB();
        GLUtessellator polyTess = GLU.gluNewTess();
        GLU.gluTessCallback(polyTess, GLU.GLU_TESS_VERTEX, tessCB);
        GLU.gluTessCallback(polyTess, GLU.GLU_TESS_BEGIN, tessCB);
        GLU.gluTessCallback(polyTess, GLU.GLU_TESS_END, tessCB);
        GLU.gluTessCallback(polyTess, GLU.GLU_TESS_COMBINE, tessCB);
        GLU.gluTessCallback(polyTess, GLU.GLU_TESS_ERROR, tessCB);
        GLU.gluTessBeginPolygon(polyTess, null);
        GLU.gluTessBeginContour(polyTess);
        for (Point2D p : contour) {
            // The point itself is passed as the vertex data, and vertex casts it back to Point2D.
            GLU.gluTessVertex(polyTess, p.toArray(), 0, p);
        }
        GLU.gluTessEndContour(polyTess);
        if (holes != null) {
            // Holes are passed only after the outer contour has been closed.
            for (List<Point2D> hole : holes) {
                GLU.gluTessBeginContour(polyTess);
                for (Point2D p : hole) {
                    GLU.gluTessVertex(polyTess, p.toArray(), 0, p);
                }
                GLU.gluTessEndContour(polyTess);
            }
        }
        GLU.gluTessEndPolygon(polyTess);
        GLU.gluDeleteTess(polyTess);
        return tessCB.triangles;
    }
}
