package app.animation;

import app.geometry.Camera2;
import app.geometry.OverlayImage;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.ArrayUtils;
import app.graphics.FloatVertexBuffer;
import app.marker.ShapeOptions;
import app.marker.TextOptions;
import app.overlay.AbstractOverlay;
import app.overlay.AbstractOverlay.PolylineRenderer;
import app.overlay.PathSurface;
import app.overlay.PathSurface.PathTexels;
import app.overlay.PathOverlay.Segment;
import projection.Projection;

import java.util.List;

/**
 * Builds quad vertices and textured strips for overlays, in the camera's view space. It writes
 * into shared scratch matrices, so calls must not overlap. draw is synchronized for that reason,
 * but computeModelMatrix is public and is not.
 */
public class TrailRenderer {

    // corners of a unit quad in homogeneous coordinates
    private static final double[] quadVertices = {
            -0.5, -0.5, 0, 1,
            0.5, -0.5, 0, 1,
            0.5, 0.5, 0, 1,
            -0.5, 0.5, 0, 1,
    };

    // texture coordinates when the whole texture is displayed
    private static final float[] quadTexCoords = {
            0, 0,
            1, 0,
            1, 1,
            0, 1
    };

    /**
     * Must be set through setCamera before any draw or computeModelMatrix call. Every path reads
     * it without a null check.
     */
    private Camera2 camera;
    private final double[] rotationMatrix = new double[16];
    private final double[] modelMatrix = new double[16];

    // scratch buffers for transformed vertices
    private final double[] vertexScratch = new double[4];
    /**
     * Output of computeModelMatrix in draw. The quad corners are then transformed by this matrix.
     */
    private final double[] baseMatrix = new double[16];
    /**
     * Holds up to four transformed 4-component vertices at offsets 0, 4, 8 and 12. Both draw and
     * emitStrip overwrite it on every call.
     */
    private final double[] combinedMatrix = new double[16];

    /**
     * Only getNormal is used from it. It gives the surface normal for building the strip's
     * sideways axis.
     */
    private final Projection path;

    public TrailRenderer(Projection path) {
        this.path = path;
    }

    /**
     * Finds index of the path segment whose direction best matches the given point.
     */
    private static int findNearestSegment(Point3D point, List<Segment> path) {
        // If no segment passes the projection test, or the list is empty, the result stays 0.
        // emitStrip then indexes segment 0, which throws on an empty list.
        int best = 0;
        float closest = Float.MAX_VALUE;

        for (int index = 0; index < path.size(); index++) {
            Segment segment = path.get(index);
            Vector3D direction = new Vector3D(
                    segment.endX - segment.startX,
                    segment.endY - segment.startY,
                    segment.endZ - segment.startZ);
            Vector3D diff = new Vector3D(
                    point.x - segment.startX,
                    point.y - segment.startY,
                    point.z - segment.startZ);
            double proj = Vector3D.dot(diff, direction);
            // Only considers segments where the point's projection falls between start and end.
            // Comparing against the squared length avoids a square root per test.
            if (proj >= 0 && proj <= direction.length() * direction.length()) {
                // This is the cosine of the angle between the point offset and the segment. Its
                // complement is smallest when the point lies straight along the direction. A point
                // exactly at the segment start makes diff zero, and then this is NaN, which never
                // compares below closest.
                double rejectN = proj / direction.length() / diff.length();
                float rejection = 1 - (float) rejectN;
                if (rejection < closest) {
                    best = index;
                    closest = rejection;
                }
            }
        }

        return best;
    }

    /**
     * Each int packs two 16-bit texel indices: the low half for forward reading and the high half
     * for reverse. Missing or out-of-range data yields 0.
     */
    private static int texelIndexAt(PathTexels texels, int distance, boolean reverse) {
        int[] indices = texels.getGlyphSpacing();
        if (indices == null) {
            return 0;
        }

        if (reverse) {
            // mirror the index when reading in reverse direction
            distance = indices.length - distance - 1;
        }

        if (distance >= 0 && distance < indices.length) {
            if (reverse) {
                return (indices[distance] >> 16) & 0xFFFF;
            } else {
                return indices[distance] & 0xFFFF;
            }
        } else {
            return 0;
        }
    }

    /*
     * Emits triangles of a textured strip along the path. Returns true when rendered
     * successfully, and false otherwise.
     */
    private boolean emitStrip(PathTexels ops, TextOptions options, Point3D position, float rotationDegrees,
                              List<Segment> path, FloatVertexBuffer vertexBuffer, OverlayImage texImage,
                              FloatVertexBuffer texVertexBuffer) {
        // find the path segment matching the given position
        Point3D startPoint = position;
        // Starts from the segment's start vertex and walks backwards by half of (1 - anchorX) of the
        // strip length. The strip is therefore centred on the position when anchorX is 0 and starts
        // at it when anchorX is 1.
        int segmentIndex = findNearestSegment(position, path);
        Point3D endPoint = new Point3D(path.get(segmentIndex).startX, path.get(segmentIndex).startY,
                path.get(segmentIndex).startZ);
        double segmentLength = new Vector3D(startPoint, endPoint).length();
        // The strip has the size of the same text as a point label: its bounds over the pixel
        // scale. Example: bounds 200, pixelScale 10 and anchorX 0 give 200 / 10 / 2 = 10 to step back.
        double leftLengthToDraw = (1 - options.anchorX) * ops.boundsWidth / camera.pixelScale / 2;

        // step back through segments while length to draw exceeds remaining segment length
        while (leftLengthToDraw > segmentLength) {
            // Running out of segments before the back-step is consumed means the strip cannot fit,
            // so nothing is emitted.
            if (--segmentIndex < 0) {
                return false; // no path segments left, skip rendering
            }
            startPoint = endPoint;
            endPoint = new Point3D(path.get(segmentIndex).startX, path.get(segmentIndex).startY,
                    path.get(segmentIndex).startZ);
            leftLengthToDraw -= segmentLength;
            segmentLength = new Vector3D(startPoint, endPoint).length();
        }

        // find point located at this location
        double f = leftLengthToDraw / segmentLength;
        Point3D lastPoint = new Point3D(startPoint.x + (endPoint.x - startPoint.x) * f,
                startPoint.y + (endPoint.y - startPoint.y) * f,
                startPoint.z + (endPoint.z - startPoint.z) * f);

        // The strip is drawn mirrored when the camera faces more than 90° away from the rotation.
        // Adding 360 keeps the modulo result non-negative for bearings below the rotation.
        boolean reverse = options.reflectFromBehind &&
                (camera.bearing - rotationDegrees + 360) % 360 > 90 &&
                (camera.bearing - rotationDegrees + 360) % 360 < 270;

        float maxU = texImage != null ? texImage.getTexWidth() : 1;
        float maxV = texImage != null ? texImage.getTexHeight() : 1;

        // render all remaining segments, starting from this point
        float pathLength = (ops.boundsWidth / camera.pixelScale);
        float width = (ops.boundsHeight / camera.pixelScale);
        float currentLength = 0;
        float offset = 0;
        // In reverse, the V range is flipped so the texture is not rendered upside down.
        float minV = reverse ? -maxV : 0;
        float maxV2 = reverse ? 0 : -maxV;
        // Half the scaled width, negated, shifts the strip baseline sideways off the path centre.
        float widthShiftM = -options.anchorY * width / 2;

        while (segmentIndex < path.size()) {
            Segment segment = path.get(segmentIndex);
            endPoint = new Point3D(segment.endX, segment.endY, segment.endZ);
            Vector3D direction = new Vector3D(
                    segment.endX - segment.startX,
                    segment.endY - segment.startY,
                    segment.endZ - segment.startZ).normalized();
            Vector3D horizontal = Vector3D.cross(direction, this.path.getNormal(endPoint)).normalized();

            // find position where segment will be cut off
            float segmentLengthM = (float) new Vector3D(lastPoint, endPoint).length() - offset;
            float endLength = currentLength + segmentLengthM;

            float offsetCurrent, segmentLengthHalfM;
            boolean shouldTerminate;

            if (endLength < pathLength) {
                // the strip continues into the next segment
                if (segmentIndex + 1 >= path.size()) {
                    return false; // no path segments ahead, skip rendering
                }
                Segment nextSegment = path.get(segmentIndex + 1);
                Vector3D nextSegmentDirection = new Vector3D(
                        nextSegment.endX - nextSegment.startX,
                        nextSegment.endY - nextSegment.startY,
                        nextSegment.endZ - nextSegment.startZ).normalized();
                float dot = (float) Vector3D.dot(direction, nextSegmentDirection);
                // cos 30° ≈ 0.866. Turns sharper than 30° abort the whole strip rather than draw a
                // distorted corner.
                if (dot < 0.866) {
                    return false;
                }

                // align corner sharp mitter to the angle between two segments
                float degreeFactor = dot < 0.9999f ? (float) ((1 - dot) / Math.sqrt(1 - dot * dot)) : 0;
                float widthShiftH = degreeFactor * width / 2;

                // look up the texel at the segment end
                int texelIndex = (int) (ops.text.length() * (endLength - widthShiftH) / pathLength);
                texelIndex = texelIndexAt(ops, texelIndex, reverse);
                // Texel indices above 32 abort rendering.
                if (texelIndex > 32) {
                    return false;
                }

                // shift sprite corner accordingly
                float shiftM = (texelIndex + 0.5f) / ops.text.length() * pathLength;
                // Math.min guards the square root against a tiny negative from float rounding when
                // dot is just above 1.
                offsetCurrent = shiftM * dot + (float) Math.sqrt(Math.min(1, (1 - dot * dot))) * widthShiftM;
                segmentLengthHalfM = segmentLengthM + (shiftM - widthShiftH);
                shouldTerminate = false;
            } else {
                // Last piece. Only the length still missing up to pathLength is drawn, and the
                // loop stops after it.
                segmentLengthHalfM = pathLength - currentLength;
                offsetCurrent = 0;
                shouldTerminate = true;
            }

            Point3D position1 = new Point3D(
                    lastPoint.x + direction.x * offset + horizontal.x * widthShiftM,
                    lastPoint.y + direction.y * offset + horizontal.y * widthShiftM,
                    lastPoint.z + direction.z * offset + horizontal.z * widthShiftM);
            Point3D position2 = new Point3D(
                    position1.x + direction.x * segmentLengthHalfM,
                    position1.y + direction.y * segmentLengthHalfM,
                    position1.z + direction.z * segmentLengthHalfM);

            // find coordinates rendered at this location
            float currentU = currentLength / pathLength * maxU;
            float currentU2 = currentU + (segmentLengthHalfM / pathLength * maxU);
            if (reverse) {
                currentU = maxU - currentU;
                currentU2 = maxU - currentU2;
            }

            // prepare vector buffer for rendering
            for (int k = 0; k < 2; k++) {
                // k = 0 gives the -width/2 edge and k = 1 gives +width/2. After the loop, slots
                // 0/4 hold position1 and slots 8/12 hold position2.
                vertexScratch[0] = position1.x + ((k * 2) - 1) * width / 2 * horizontal.x;
                vertexScratch[1] = position1.y + ((k * 2) - 1) * width / 2 * horizontal.y;
                vertexScratch[2] = position1.z + ((k * 2) - 1) * width / 2 * horizontal.z;
                vertexScratch[3] = 1;
                ArrayUtils.multiplyVector(combinedMatrix, k * 4 + 0, camera.viewMatrix, 0, vertexScratch, 0);

                vertexScratch[0] = position2.x + ((k * 2) - 1) * width / 2 * horizontal.x;
                vertexScratch[1] = position2.y + ((k * 2) - 1) * width / 2 * horizontal.y;
                vertexScratch[2] = position2.z + ((k * 2) - 1) * width / 2 * horizontal.z;
                vertexScratch[3] = 1;
                ArrayUtils.multiplyVector(combinedMatrix, k * 4 + 8, camera.viewMatrix, 0, vertexScratch, 0);
            }

            // Two triangles per piece, (4, 12, 8) and (4, 8, 0). The texture coordinates below
            // must follow the same vertex order.
            vertexBuffer.put3Floats((float) combinedMatrix[4], (float) combinedMatrix[5], (float) combinedMatrix[6]);
            vertexBuffer.put3Floats((float) combinedMatrix[12], (float) combinedMatrix[13], (float) combinedMatrix[14]);
            vertexBuffer.put3Floats((float) combinedMatrix[8], (float) combinedMatrix[9], (float) combinedMatrix[10]);
            vertexBuffer.put3Floats((float) combinedMatrix[4], (float) combinedMatrix[5], (float) combinedMatrix[6]);
            vertexBuffer.put3Floats((float) combinedMatrix[8], (float) combinedMatrix[9], (float) combinedMatrix[10]);
            vertexBuffer.put3Floats((float) combinedMatrix[0], (float) combinedMatrix[1], (float) combinedMatrix[2]);

            if (texImage != null) {
                texVertexBuffer.put2Floats(currentU, maxV2);
                texVertexBuffer.put2Floats(currentU2, maxV2);
                texVertexBuffer.put2Floats(currentU2, minV);
                texVertexBuffer.put2Floats(currentU, maxV2);
                texVertexBuffer.put2Floats(currentU2, minV);
                texVertexBuffer.put2Floats(currentU, minV);
            }

            if (shouldTerminate) {
                break;
            }

            currentLength += segmentLengthHalfM;
            lastPoint = endPoint;
            segmentIndex++;
            offset = offsetCurrent;
        }

        return true;
    }

    public boolean computeModelMatrix(AbstractOverlay overlay, ShapeOptions options, Point3D position,
                                      double[] isometricMatrix, float rotationDegrees,
                                      float width, float height, double[] outMatrix) {
        // check whether marker is located behind the camera and should not be displayed
        if (isometricMatrix[8] * (position.x - camera.position.x) +
                isometricMatrix[9] * (position.y - camera.position.y) +
                isometricMatrix[10] * (position.z - camera.position.z) >= 0) {
            return false;
        }

        // reflect markers visible from back of the screen
        boolean reflect = false;
        // Only "realistic" markers with reflectFromBehind are turned by 180° when seen from
        // behind. The Y anchor is negated to match.
        if (options.orientation == 2 && options.reflectFromBehind) {
            float angle = (camera.bearing - overlay.getState().rotation + 360) % 360;
            reflect = angle > 90 && angle < 270;
            if (reflect) {
                rotationDegrees += 180;
            }
        }

        // build scaling model matrix
        // ...and precalculate anchor translation
        modelMatrix[0] = width / camera.pixelScale;
        modelMatrix[1] = 0;
        modelMatrix[2] = 0;
        modelMatrix[3] = 0;

        modelMatrix[4] = 0;
        modelMatrix[5] = height / camera.pixelScale;
        modelMatrix[6] = 0;
        modelMatrix[7] = 0;

        modelMatrix[8] = 0;
        modelMatrix[9] = 0;
        modelMatrix[10] = 1;
        modelMatrix[11] = 0;

        // anchorX and anchorY are in half sizes; for example, anchorX 1 shifts the quad half its
        // width; the offsets are in pixels, converted to metres.
        modelMatrix[12] = (width * options.anchorX * 0.5f + options.offsetX) / camera.pixelScale;
        modelMatrix[13] = ((reflect ? -options.anchorY : options.anchorY) * height * 0.5f + options.offsetY) / camera.pixelScale;
        modelMatrix[14] = 0;
        modelMatrix[15] = 1;

        // rotate marker into approripate position
        switch (options.orientation) {
            case 2: // realistic
                // rotate matrix around normal axis
                ArrayUtils.setRotation(rotationMatrix, 0, 0, 1, -rotationDegrees);
                ArrayUtils.multiplyMatrices(outMatrix, 0, rotationMatrix, 0, modelMatrix, 0);

                // apply isometric transformation to rotated matrix
                ArrayUtils.multiplyMatrices(modelMatrix, 0, isometricMatrix, 0, outMatrix, 0);
                break;
            case 1: // screen-aligned
                // angle of the camera direction within the isometric plane
                float theta = 90 - (float) Math.atan2(
                        isometricMatrix[4] * camera.direction.x + isometricMatrix[5] * camera.direction.y
                                + isometricMatrix[6] * camera.direction.z,
                        isometricMatrix[0] * camera.direction.x + isometricMatrix[1] * camera.direction.y
                                + isometricMatrix[2] * camera.direction.z) * 57.29578f;
                ArrayUtils.setRotation(rotationMatrix, isometricMatrix[8], isometricMatrix[9], isometricMatrix[10],
                        theta - rotationDegrees);

                // apply isometric transformation to rotated matrix
                ArrayUtils.multiplyMatrices(outMatrix, 0, isometricMatrix, 0, modelMatrix, 0);
                ArrayUtils.multiplyMatrices(modelMatrix, 0, rotationMatrix, 0, outMatrix, 0);
                break;
            case 0: // flat
                if (rotationDegrees != 0) {
                    // clockwise rotation of matrix around normal axis
                    ArrayUtils.setRotation(rotationMatrix, 0, 0, 1, -rotationDegrees);
                    ArrayUtils.multiplyMatrices(outMatrix, 0, rotationMatrix, 0, modelMatrix, 0);
                    // multiplyMM writes to outMatrix because its source and destination must
                    // differ. The copy brings the result back into modelMatrix.
                    ArrayUtils.copyDoubles(modelMatrix, 0, outMatrix, 0);
                }

                // apply map transformation to rotated matrix
                ArrayUtils.multiplyMatrices(outMatrix, 0, isometricMatrix, 0, modelMatrix, 0);
                ArrayUtils.copyDoubles(modelMatrix, 0, outMatrix, 0);
                break;
        }

        // set Z depth index and translate matrix into screen coordinates relative to focus point
        modelMatrix[12] += position.x + options.zIndex * isometricMatrix[8];
        modelMatrix[13] += position.y + options.zIndex * isometricMatrix[9];
        modelMatrix[14] += position.z + options.zIndex * isometricMatrix[10];
        ArrayUtils.multiplyMatrices(outMatrix, 0, camera.viewMatrix, 0, modelMatrix, 0);

        // Flat markers have their Z-from-X/Y terms zeroed, keeping them in a constant depth plane.
        if (options.orientation == 0) {
            outMatrix[6] = 0;
            outMatrix[2] = 0;
        }

        return true;
    }

    public synchronized boolean draw(AbstractOverlay overlay, ShapeOptions options, Point3D position,
                                     double[] isometricMatrix, float rotationDegrees,
                                     FloatVertexBuffer vertexBuffer, OverlayImage texImage,
                                     FloatVertexBuffer texVertexBuffer) {
        // check whether marker is located behind the camera and should not be displayed
        if (isometricMatrix[8] * (position.x - camera.position.x) +
                isometricMatrix[9] * (position.y - camera.position.y) +
                isometricMatrix[10] * (position.z - camera.position.z) >= 0) {
            return false;
        }

        // path surfaces with a polyline renderer are drawn as a textured strip along the path
        if (overlay instanceof PathSurface && ((PathSurface) overlay).getRenderer() instanceof PolylineRenderer) {
            PathSurface surface = (PathSurface) overlay;
            PathTexels ops = surface.getState().metrics;
            PolylineRenderer renderer = (PolylineRenderer) surface.getRenderer();

            if (!emitStrip(ops, (TextOptions) options, position, rotationDegrees, renderer.segments, vertexBuffer,
                    texImage, texVertexBuffer)) {
                return false;
            }

            return true;
        }

        float objWidth = overlay.getState().getPixelWidth();
        float objHeight = overlay.getState().getPixelHeight();

        // use image dimensions when a texture is given
        if (texImage != null) {
            objWidth = texImage.widthMeters;
            objHeight = texImage.heightMeters;
        }

        // build transformation matrix for this shape
        if (!computeModelMatrix(overlay, options, position, isometricMatrix, rotationDegrees,
                objWidth, objHeight, baseMatrix)) {
            return false;
        }

        // apply marker transformation to the quad corners
        for (int i = 0; i < 4; i++) {
            ArrayUtils.multiplyVector(combinedMatrix, i * 4, baseMatrix, 0, quadVertices, i * 4);
        }

        // prepare vector and texture coordinate buffers for rendering two triangles
        for (int j = 0; j < 2; j++) {
            vertexBuffer.put3Floats((float) combinedMatrix[0], (float) combinedMatrix[1], (float) combinedMatrix[2]);
            vertexBuffer.put3Floats((float) combinedMatrix[(j + 1) * 4 + 0], (float) combinedMatrix[(j + 1) * 4 + 1], (float) combinedMatrix[(j + 1) * 4 + 2]);
            vertexBuffer.put3Floats((float) combinedMatrix[(j + 2) * 4 + 0], (float) combinedMatrix[(j + 2) * 4 + 1], (float) combinedMatrix[(j + 2) * 4 + 2]);

            if (texImage != null) {
                // The quad's first corner takes the image's first corner, min X and max Y.
                float minU = texImage.getTexMinX(), minV = texImage.getTexMaxY();
                float scaleU = texImage.getTexWidth(), scaleV = texImage.getTexHeight();

                texVertexBuffer.put2Floats(minU + quadTexCoords[0] * scaleU, minV + quadTexCoords[1] * scaleV);
                texVertexBuffer.put2Floats(minU + quadTexCoords[(j + 1) * 2 + 0] * scaleU, minV + quadTexCoords[(j + 1) * 2 + 1] * scaleV);
                texVertexBuffer.put2Floats(minU + quadTexCoords[(j + 2) * 2 + 0] * scaleU, minV + quadTexCoords[(j + 2) * 2 + 1] * scaleV);
            }
        }

        return true;
    }

    public void setCamera(Camera2 camera) {
        this.camera = camera;
    }
}
