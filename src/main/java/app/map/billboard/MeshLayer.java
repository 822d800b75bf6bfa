/*
 * Draws map overlays that are grouped by their shared options object. These are textured polygons,
 * ribbon paths with joins and caps, and label quads, plus a flat-colored copy of the same shapes
 * used for picking. update regroups items whenever the data source's version changes and clears
 * each batch's build origin. draw then rebuilds each kind of geometry relative to the camera
 * position and reuses it while the relevant scale or zoom is unchanged, translating by the
 * difference between the build origin and the current camera. An OverlayOptions batch passes on to
 * its group options and a GroupOptions batch to its label options, so one batch can fill up to
 * three geometry sets. drawOverlay rebuilds the picking copy on every call and tints each item's
 * vertices with the color derived from the id it registers with the PickingManager.
 */
package app.map.billboard;

import app.cache.RegionTextureCache;
import map.layer.PlaceholderLayer;
import app.geometry.Camera2;
import app.geometry.Color4;
import app.geometry.OverlayImage;
import app.geometry.Point3D;
import app.graphics.ByteWriter;
import app.graphics.FloatVertexBuffer;
import app.graphics.MathUtils;
import app.graphics.Rgb565Codec;
import app.graphics.TextureUtils;
import app.map.billboard.LayerRenderer;
import app.map.billboard.Renderer;
import app.marker.BaseOptions;
import app.marker.GroupOptions;
import app.marker.LabelOptions;
import app.marker.OverlayOptions;
import app.overlay.MapFeature;
import app.overlay.MeshBatch;
import app.overlay.PathOverlay;
import app.overlay.PathOverlay.Segment;
import app.overlay.Polygon;
import app.overlay.SimpleOverlay;
import app.overlay.Vertex3;
import projection.Projection;
import app.scene.PickingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The batches map is filled only by update, so draw and drawOverlay draw nothing until update has
 * seen a version different from lastVersion.
 */
public class MeshLayer implements LayerRenderer {

    /**
     * Items sharing one options object, plus the geometry built for them. Each of the three cached
     * sets (line, wall, sprite) records the camera position it was built around and the scale or
     * zoom it was built at. A null origin means that set is rebuilt on the next draw. polyVertices
     * and polyColors hold the picking copy, which fillBatch refills on every drawOverlay.
     */
    private static class RenderBatch {
        /**
         * Camera position used as the zero point for lineVertices; buildLines compares lineScale
         * with the camera's pixelScale to decide whether to rebuild.
         */
        Point3D lineOrigin;
        float lineScale;
        /**
         * Origin and pixel scale of the last wall build; buildWalls compares wallScale with the
         * camera's pixelScale.
         */
        Point3D wallOrigin;
        float wallScale;
        /**
         * spriteZoom stores the full zoom, but buildSprites compares only its integer part.
         */
        Point3D spriteOrigin;
        float spriteZoom;
        ArrayList<SimpleOverlay> items = new ArrayList<>();
        FloatVertexBuffer lineVertices = new FloatVertexBuffer();
        FloatVertexBuffer lineTexCoords = new FloatVertexBuffer();
        FloatVertexBuffer wallVertices = new FloatVertexBuffer();
        FloatVertexBuffer wallTexCoords = new FloatVertexBuffer();
        FloatVertexBuffer spriteVertices = new FloatVertexBuffer();
        /**
         * Stays null until some polygon in the batch carries uv coordinates; while null, draw
         * disables the texture-coordinate array for this batch.
         */
        FloatVertexBuffer spriteTexCoords = null;
        /**
         * Picking geometry: three floats per vertex in polyVertices and four color bytes per
         * vertex in polyColors, kept one-to-one by fillBatch.
         */
        FloatVertexBuffer polyVertices = new FloatVertexBuffer();
        ByteWriter polyColors = new ByteWriter();
    }

    // Used when the data source has no features
    private static final List<SimpleOverlay> emptyList = new ArrayList<>();

    /**
     * Supplies the items and a version number; update compares the version with lastVersion to
     * decide whether to regroup.
     */
    private final PlaceholderLayer dataSource;
    private final RegionTextureCache textureSource;
    /**
     * Version applied by the last update. It is 0 both at start and after dispose, so a source
     * that reports 0 is treated as unchanged.
     */
    private long lastVersion;
    /**
     * When true and the wall image is taller than one pixel, wall segments outside camera.frustum
     * are skipped and the walls are rebuilt on every draw.
     */
    private final boolean clipToSurface;

    /**
     * Keyed by the options object that each item's state carries; lookup follows BaseOptions'
     * equals and hashCode.
     */
    private Map<BaseOptions, RenderBatch> batches = new HashMap<>();
    /**
     * Holds the four picking color bytes of the current item; it is overwritten for each item in
     * fillBatch.
     */
    private byte[] colorBytes = new byte[4];
    /**
     * Reused for every segment in buildWalls to pass endpoints to the frustum test without
     * allocating new arrays.
     */
    private double[] scratchA = new double[3];
    private double[] scratchB = new double[3];

    /**
     * Batches stay empty until update runs.
     */
    public MeshLayer(PlaceholderLayer dataSource, Projection projection, RegionTextureCache textureSource, boolean clipToSurface) {
        this.dataSource = dataSource;
        this.textureSource = textureSource;
        this.clipToSurface = clipToSurface;
    }

    /**
     * Rebuilds the picking copy of every item in the batch around the current camera position,
     * with no caching, so it always matches the present view. The shape depends on the options
     * type. OverlayOptions copies the polygon's triangles, GroupOptions emits a plain ribbon of
     * two triangles per segment without joins or caps, and LabelOptions emits a square quad per
     * mesh vertex.
     */
    private void fillBatch(RenderBatch batch, List<SimpleOverlay> items, BaseOptions options, Camera2 camera, PickingManager picking) {
        Point3D cameraOrigin = camera.position;
        // The reserve size is the vertex count of the largest built buffer. For example, 30, 60
        // and 0 floats give 20 vertices, so 60 floats and 80 color bytes are reserved.
        int batchSize = Math.max(Math.max(batch.lineVertices.size(), batch.wallVertices.size()), batch.spriteVertices.size()) / 3;

        // Cleared first so each drawOverlay starts empty and colors from the previous call do not
        // linger.
        batch.polyVertices.clear();
        batch.polyColors.clear();
        batch.polyVertices.ensureCapacity(batchSize * 3);
        batch.polyColors.ensureCapacity(batchSize * 4);

        for (SimpleOverlay item : items) {
            // Vertices
            int v = 0;
            // v counts the vertices this item added, so the color loop below writes exactly one
            // color per vertex.
            if (options instanceof OverlayOptions) {
                // Polygon positions are stored relative to polygon.center; adding the
                // center-minus-camera offset places them relative to the camera.
                final Polygon.PolygonState polygon = (Polygon.PolygonState) item.getState();
                final Point3D p = polygon.center;
                final float x = (float) (p.x - cameraOrigin.x);
                final float y = (float) (p.y - cameraOrigin.y);
                final float z = (float) (p.z - cameraOrigin.z);
                final float[] verts = polygon.pos;
                // Integer division drops any trailing floats that don't make a full vertex.
                final int vcount = verts.length / 3;
                for (int i = 0; i < vcount; i++) {
                    batch.polyVertices.put3Floats(verts[i * 3 + 0] + x, verts[i * 3 + 1] + y, verts[i * 3 + 2] + z);
                }
                v += vcount;
            }
            if (options instanceof GroupOptions) {
                GroupOptions groupOptions = (GroupOptions) options;
                PathOverlay.SegmentedGeometry geometry = (PathOverlay.SegmentedGeometry) item.getState();
                // Half the line width, converted by the camera's pixelScale. Each segment becomes
                // a quad spanning plus and minus this width along its normal.
                float width = groupOptions.lineWidth * 0.5f / camera.pixelScale;
                for (PathOverlay.SegmentGroup group : geometry.segmentGroups) {
                    for (Segment s0 : group.segments) {
                        float ax = (float) (s0.startX - cameraOrigin.x);
                        float ay = (float) (s0.startY - cameraOrigin.y);
                        float az = (float) (s0.startZ - cameraOrigin.z);
                        float bx = (float) (s0.endX - cameraOrigin.x);
                        float by = (float) (s0.endY - cameraOrigin.y);
                        float bz = (float) (s0.endZ - cameraOrigin.z);
                        float anx = ax + -width * s0.normalX;
                        float any = ay + -width * s0.normalY;
                        float anz = az + -width * s0.normalZ;
                        float apx = ax + width * s0.normalX;
                        float apy = ay + width * s0.normalY;
                        float apz = az + width * s0.normalZ;
                        float bnx = bx + -width * s0.normalX;
                        float bny = by + -width * s0.normalY;
                        float bnz = bz + -width * s0.normalZ;
                        float bpx = bx + width * s0.normalX;
                        float bpy = by + width * s0.normalY;
                        float bpz = bz + width * s0.normalZ;
                        // Triangles (a-, a+, b-) and (a+, b+, b-) cover the quad. The two shared
                        // corners are written twice because GL_TRIANGLES uses no indices.
                        batch.polyVertices.put3Floats(anx, any, anz);
                        batch.polyVertices.put3Floats(apx, apy, apz);
                        batch.polyVertices.put3Floats(bnx, bny, bnz);
                        batch.polyVertices.put3Floats(apx, apy, apz);
                        batch.polyVertices.put3Floats(bpx, bpy, bpz);
                        batch.polyVertices.put3Floats(bnx, bny, bnz);
                    }
                    // Six vertices per segment, counted once per group after its segments are
                    // written.
                    v += group.segments.length * 6;
                }
            }
            if (options instanceof LabelOptions) {
                LabelOptions labelOptions = (LabelOptions) options;
                MeshBatch state = (MeshBatch) item.getState();
                for (Vertex3 vertex3 : state.vertices) {
                    // Both axes use the same half-size, so the picking quad is square even where
                    // the drawn label is not.
                    float scale = labelOptions.labelSize * 0.5f / camera.pixelScale;
                    float x = (float) (vertex3.x - cameraOrigin.x);
                    float y = (float) (vertex3.y - cameraOrigin.y);
                    float z = (float) (vertex3.z - cameraOrigin.z);
                    float nx = vertex3.ux;
                    float ny = vertex3.uy;
                    float nz = vertex3.uz;
                    float lx = vertex3.vx;
                    float ly = vertex3.vy;
                    float lz = vertex3.vz;
                    // Corners are the center offset by plus or minus scale along u and along v.
                    // The a corners take -v and the b corners +v, while n and p give the sign on
                    // u.
                    float anx = x + -scale * nx + -scale * lx;
                    float any = y + -scale * ny + -scale * ly;
                    float anz = z + -scale * nz + -scale * lz;
                    float apx = x + scale * nx + -scale * lx;
                    float apy = y + scale * ny + -scale * ly;
                    float apz = z + scale * nz + -scale * lz;
                    float bnx = x + -scale * nx + scale * lx;
                    float bny = y + -scale * ny + scale * ly;
                    float bnz = z + -scale * nz + scale * lz;
                    float bpx = x + scale * nx + scale * lx;
                    float bpy = y + scale * ny + scale * ly;
                    float bpz = z + scale * nz + scale * lz;
                    batch.polyVertices.put3Floats(anx, any, anz);
                    batch.polyVertices.put3Floats(apx, apy, apz);
                    batch.polyVertices.put3Floats(bnx, bny, bnz);
                    batch.polyVertices.put3Floats(apx, apy, apz);
                    batch.polyVertices.put3Floats(bpx, bpy, bpz);
                    batch.polyVertices.put3Floats(bnx, bny, bnz);
                }
                // Six picking vertices per mesh vertex.
                v = state.vertices.length * 6;
            }

            // Colors
            int id = picking.register(item);
            // The id's color bytes are computed once and written v times, one RGBA group per
            // vertex, matching the four-byte color pointer in drawOverlay.
            Rgb565Codec.unpackRgb565Bytes(id, colorBytes);
            for (int i = 0; i < v; i++) {
                batch.polyColors.putBytes(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
            }
        }
    }

    /**
     * Builds the textured ribbon for each path, plus optional joins (joinStyle) and caps (capStyle),
     * relative to the camera origin. This is skipped when the cached build used the same pixel
     * scale and no clipping depends on the view.
     */
    private void buildWalls(RenderBatch batch, List<SimpleOverlay> items, GroupOptions groupOptions, Camera2 camera) {
        Point3D cameraOrigin = camera.position;
        OverlayImage shape = groupOptions.shape;

        // Half the shape width scaled by pixelScale. For widthMeters 20 and pixelScale 2,
        // halfWidth is 5.
        float halfWidth = shape.widthMeters * 0.5f / camera.pixelScale;
        // Height of one texture repeat, used to turn path distance into V.
        float oneTexHeight = shape.getTexHeight();
        // Only images taller than one pixel get V that follows path distance. A one-pixel-high
        // image keeps a fixed V range on every segment, so its walls can be reused as long as
        // pixelScale is unchanged.
        boolean needsClamp = shape.image.getHeight() > 1;
        // With both needsClamp and clipToSurface true, this never returns, so such walls are
        // rebuilt on every draw.
        if (batch.wallOrigin != null && batch.wallScale == camera.pixelScale
            && (!needsClamp || !clipToSurface)) {
            return;
        }
        batch.wallVertices.clear();
        batch.wallTexCoords.clear();
        // The current camera position becomes the walls' origin; draw translates by the difference
        // if the camera later moves while the cache is kept.
        batch.wallOrigin = cameraOrigin;
        batch.wallScale = camera.pixelScale;
        for (SimpleOverlay item : items) {
            PathOverlay.SegmentedGeometry geometry = (PathOverlay.SegmentedGeometry) item.getState();
            for (PathOverlay.SegmentGroup group : geometry.segmentGroups) {
                Segment[] segments = group.segments;
                // Empty groups are skipped before segments[0] is read, and they get no caps.
                if (segments.length == 0) {
                    continue;
                }
                // Kept to close a loop with a join and to place the start cap.
                Segment frontSegment = segments[0];
                // Running path length in world units across this group's segments; it only
                // advances when needsClamp is true.
                float dist = 0f;
                for (int i = 0; i < segments.length; i++) {
                    Segment s0 = segments[i];
                    // Raw endpoints relative to the camera; the clamped branch below may replace
                    // them.
                    float ax = (float) (s0.startX - cameraOrigin.x);
                    float ay = (float) (s0.startY - cameraOrigin.y);
                    float az = (float) (s0.startZ - cameraOrigin.z);
                    float bx = (float) (s0.endX - cameraOrigin.x);
                    float by = (float) (s0.endY - cameraOrigin.y);
                    float bz = (float) (s0.endZ - cameraOrigin.z);
                    float w = halfWidth;
                    // Unclamped, V runs from the image's max Y at the segment's start to its min Y.
                    float minX = shape.getTexMinX();
                    float minY = shape.getTexMaxY();
                    float maxX = shape.getTexMaxX();
                    float maxY = shape.getTexMinY();
                    // Replaces the fixed V range with one computed from path distance.
                    if (needsClamp) {
                        double[] a = scratchA;
                        double[] b = scratchB;
                        a[0] = s0.startX;
                        a[1] = s0.startY;
                        a[2] = s0.startZ;
                        b[0] = s0.endX;
                        b[1] = s0.endY;
                        b[2] = s0.endZ;
                        // The length comes from the segment's own endpoints, so dist advances even
                        // for segments skipped by the frustum test, and V stays continuous along
                        // the path.
                        float segLength = len(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
                        dist += segLength;
                        // Segments whose endpoints, widened by halfWidth, miss the frustum produce
                        // no quad and no join.
                        if (clipToSurface && !camera.frustum.overlaps(a, b, halfWidth)) {
                            continue;
                        }
                        // Positions are re-read from a and b after the test rather than from the
                        // segment fields, and the V values below measure from the segment start to
                        // a and b.
                        ax = (float) (a[0] - cameraOrigin.x);
                        ay = (float) (a[1] - cameraOrigin.y);
                        az = (float) (a[2] - cameraOrigin.z);
                        bx = (float) (b[0] - cameraOrigin.x);
                        by = (float) (b[1] - cameraOrigin.y);
                        bz = (float) (b[2] - cameraOrigin.z);
                        // V coordinate is path distance in texture repeats. Distance is divided by
                        // the full width (halfWidth*2) and scaled by one texture height. For
                        // example, dist 10, width 2, and height 1 give V 5.
                        // dist already holds this segment's length, so the segment starts at
                        // dist - segLength.
                        float aScale = (dist - segLength + len(a[0] - s0.startX, a[1] - s0.startY, a[2] - s0.startZ)) * oneTexHeight / halfWidth / 2f;
                        float bScale = (dist - segLength + len(b[0] - s0.startX, b[1] - s0.startY, b[2] - s0.startZ)) * oneTexHeight / halfWidth / 2f;
                        // Both ends subtract the same whole number, floor(aScale), which keeps V
                        // near zero while preserving the span. For example, aScale 2.75 and bScale
                        // 3.5 give minY 0.75 and maxY 1.5.
                        minY = aScale - (float) Math.floor(aScale);
                        maxY = bScale - (float) Math.floor(aScale);
                    }
                    // Ribbon corners are the endpoints offset by plus or minus w along the segment
                    // normal; n marks the minus side and p the plus side.
                    float any = ay - w * s0.normalY;
                    float apy = ay + w * s0.normalY;
                    float bpx = bx + w * s0.normalX;
                    float bnx = bx - w * s0.normalX;
                    float anx = ax - w * s0.normalX;
                    float apx = ax + w * s0.normalX;
                    float bpy = by + w * s0.normalY;
                    float bny = by - w * s0.normalY;
                    float anz = az - w * s0.normalZ;
                    float apz = az + w * s0.normalZ;
                    float bpz = bz + w * s0.normalZ;
                    float bnz = bz - w * s0.normalZ;
                    // The minus side takes U minX and the plus side maxX, while the start takes V
                    // minY and the end maxY.
                    batch.wallVertices.put3Floats(anx, any, anz);
                    batch.wallTexCoords.put2Floats(minX, minY);
                    batch.wallVertices.put3Floats(apx, apy, apz);
                    batch.wallTexCoords.put2Floats(maxX, minY);
                    batch.wallVertices.put3Floats(bnx, bny, bnz);
                    batch.wallTexCoords.put2Floats(minX, maxY);
                    batch.wallVertices.put3Floats(apx, apy, apz);
                    batch.wallTexCoords.put2Floats(maxX, minY);
                    batch.wallVertices.put3Floats(bpx, bpy, bpz);
                    batch.wallTexCoords.put2Floats(maxX, maxY);
                    batch.wallVertices.put3Floats(bnx, bny, bnz);
                    batch.wallTexCoords.put2Floats(minX, maxY);
                    // Joins fill the wedge at each segment end where the ribbon edges of this
                    // segment and the next pull apart.
                    if (groupOptions.joinStyle != 0) {
                        // Uses the next segment, or for the last segment the first one when the
                        // path closes exactly on its start point. Open paths get no join at their
                        // last end.
                        Segment s1 = (i + 1 < segments.length) ? segments[i+1] :
                            (s0.endX == frontSegment.startX && s0.endY == frontSegment.startY && s0.endZ == frontSegment.startZ) ? frontSegment :
                            null;
                        if (s1 == null) {
                            continue;
                        }
                        // Join at the segment end, on the outer side of the turn
                        Segment outer;
                        float offset = -w;
                        // The sign of the dot product of this segment's direction with the next
                        // segment's normal picks the side of the turn. When it is negative, the
                        // gap lies at -w and the wedge runs from the next segment's minus edge to
                        // this one's. Otherwise the roles swap and the gap lies at +w.
                        if (s0.unitX * s1.normalX + s0.unitY * s1.normalY + s0.unitZ * s1.normalZ < 0f) {
                            outer = s1;
                        } else {
                            outer = s0;
                            // From here on, s0 names the next segment, so the code below always
                            // fans from outer toward s0.
                            s0 = s1;
                            offset = w;
                        }
                        // Edge point of outer at the shared end; this is the first corner of the
                        // wedge.
                        float midX = offset * outer.normalX + bx;
                        float midY = offset * outer.normalY + by;
                        float midZ = offset * outer.normalZ + bz;
                        // joinStyle == 1 fills the gap with one triangle; any other nonzero value
                        // uses a rounded fan.
                        if (groupOptions.joinStyle == 1) {
                            // Edge point of the other segment; the triangle (mid, e, b) closes the
                            // gap around the end point b.
                            float ex = s0.normalX * offset + bx;
                            float ey = s0.normalY * offset + by;
                            float ez = offset * s0.normalZ + bz;
                            batch.wallVertices.put3Floats(midX, midY, midZ);
                            // Wedge vertices take the plus-side U and the end V, and the center
                            // point sits midway in U.
                            batch.wallTexCoords.put2Floats(maxX, maxY);
                            batch.wallVertices.put3Floats(ex, ey, ez);
                            batch.wallTexCoords.put2Floats(maxX, maxY);
                            batch.wallVertices.put3Floats(bx, by, bz);
                            batch.wallTexCoords.put2Floats((minX + maxX) / 2f, maxY);
                        } else {
                            // Number of fan steps grows with the turn angle and the line width
                            float angle = (float) Math.acos(MathUtils.clamp(
                                outer.normalX * s0.normalX + outer.normalY * s0.normalY + outer.normalZ * s0.normalZ,
                                -1.0, 1.0));
                            // Degrees times widthMeters times 4e-7, rounded up. A 90-degree turn
                            // with width 10000 gives 0.36 and one step; with width 50000 it gives
                            // 1.8 and two steps. A zero angle gives zero steps and no fan.
                            int numVertices = (int) Math.ceil(angle * 57.29578f * shape.widthMeters * 4e-7f);
                            float prevX = midX;
                            float prevY = midY;
                            float prevZ = midZ;
                            for (int j = 0; j < numVertices; j++) {
                                // t runs from 1/numVertices up to 1. The normal is blended from
                                // outer toward s0 and renormalized, so each point lies on the arc
                                // at distance w from b.
                                float t = (j + 1f) / (float) numVertices;
                                float nx = s0.normalX * t + outer.normalX * (1f - t);
                                float ny = s0.normalY * t + outer.normalY * (1f - t);
                                float nz = s0.normalZ * t + outer.normalZ * (1f - t);
                                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                                float curX = nx * offset / nl + bx;
                                float curY = ny * offset / nl + by;
                                float curZ = nz * offset / nl + bz;
                                // Each step adds the triangle (previous arc point, current arc
                                // point, b).
                                batch.wallVertices.put3Floats(prevX, prevY, prevZ);
                                batch.wallTexCoords.put2Floats(maxX, maxY);
                                batch.wallVertices.put3Floats(curX, curY, curZ);
                                batch.wallTexCoords.put2Floats(maxX, maxY);
                                batch.wallVertices.put3Floats(bx, by, bz);
                                batch.wallTexCoords.put2Floats((minX + maxX) / 2f, maxY);
                                prevX = curX;
                                prevY = curY;
                                prevZ = curZ;
                            }
                        }
                    }
                }
                // Caps are added only for open paths, where the first start and the last end
                // differ exactly. capStyle 1 gives flat caps and any other nonzero value gives
                // round caps.
                if (groupOptions.capStyle != 0) {
                    Segment lastSegment = segments[segments.length - 1];
                    if (frontSegment.startX != lastSegment.endX || frontSegment.startY != lastSegment.endY || frontSegment.startZ != lastSegment.endZ) {
                        if (groupOptions.capStyle == 1) {
                            // d is 1 at the path start and -1 at its end, which flips the
                            // direction the cap extends.
                            addFlatCap(batch, frontSegment, groupOptions, 1, camera);
                            addFlatCap(batch, lastSegment, groupOptions, -1, camera);
                        } else {
                            addRoundCap(batch, frontSegment, groupOptions, 1, camera);
                            addRoundCap(batch, lastSegment, groupOptions, -1, camera);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one textured quad per mesh vertex, sized from the label image's width and height in
     * meters divided by pixelScale and oriented by the vertex's u and v axes. The quads are cached
     * until pixelScale changes; a camera move alone reuses them through the translation in draw.
     */
    private void buildLines(RenderBatch batch, List<SimpleOverlay> items, LabelOptions labelOptions, Camera2 camera) {
        if (batch.lineOrigin != null && batch.lineScale == camera.pixelScale) {
            return;
        }
        Point3D cameraOrigin = camera.position;
        OverlayImage labelImage = labelOptions.labelImage;
        // For widthMeters 8, heightMeters 4 and pixelScale 2, the quad spans plus or minus 2 along
        // u and plus or minus 1 along v.
        float halfWidth = labelImage.widthMeters * 0.5f / camera.pixelScale;
        float halfHeight = labelImage.heightMeters * 0.5f / camera.pixelScale;

        // The quad's lower corners take the image's max Y, its bottom row, so the label stands
        // upright.
        float minX = labelImage.getTexMinX();
        float minY = labelImage.getTexMaxY();
        float maxX = labelImage.getTexMaxX();
        float maxY = labelImage.getTexMinY();
        batch.lineVertices.clear();
        batch.lineTexCoords.clear();
        // Origin and scale are recorded before the loop so the next call can compare them.
        batch.lineOrigin = cameraOrigin;
        batch.lineScale = camera.pixelScale;
        for (SimpleOverlay item : items) {
            final MeshBatch mesh = (MeshBatch) item.getState();
            for (Vertex3 vertex : mesh.vertices) {
                float x = (float) (vertex.x - cameraOrigin.x);
                float y = (float) (vertex.y - cameraOrigin.y);
                float z = (float) (vertex.z - cameraOrigin.z);

                // u sets the label's horizontal axis and v its vertical one. Corner names give the
                // sign on u (n or p) and on v (u for upper, l for lower).
                float nx = vertex.ux;
                float ny = vertex.uy;
                float nz = vertex.uz;
                float ux = vertex.vx;
                float uy = vertex.vy;
                float uz = vertex.vz;
                float nux = x + (-halfWidth * nx + halfHeight * ux);
                float nuy = y + (-halfWidth * ny + halfHeight * uy);
                float nuz = z + (-halfWidth * nz + halfHeight * uz);
                float nlx = x + (-halfWidth * nx - halfHeight * ux);
                float nly = y + (-halfWidth * ny - halfHeight * uy);
                float nlz = z + (-halfWidth * nz - halfHeight * uz);
                float pux = x + (halfWidth * nx + halfHeight * ux);
                float puy = y + (halfWidth * ny + halfHeight * uy);
                float puz = z + (halfWidth * nz + halfHeight * uz);
                float plx = x + (halfWidth * nx - halfHeight * ux);
                float ply = y + (halfWidth * ny - halfHeight * uy);
                float plz = z + (halfWidth * nz - halfHeight * uz);
                // Triangle order is (lower-left, lower-right, upper-left) and (lower-right,
                // upper-right, upper-left), 6 vertices each, matching the sizing in update.
                batch.lineVertices.put3Floats(nlx, nly, nlz);
                batch.lineTexCoords.put2Floats(minX, minY);
                batch.lineVertices.put3Floats(plx, ply, plz);
                batch.lineTexCoords.put2Floats(maxX, minY);
                batch.lineVertices.put3Floats(nux, nuy, nuz);
                batch.lineTexCoords.put2Floats(minX, maxY);
                batch.lineVertices.put3Floats(plx, ply, plz);
                batch.lineTexCoords.put2Floats(maxX, minY);
                batch.lineVertices.put3Floats(pux, puy, puz);
                batch.lineTexCoords.put2Floats(maxX, maxY);
                batch.lineVertices.put3Floats(nux, nuy, nuz);
                batch.lineTexCoords.put2Floats(minX, maxY);
            }
        }
    }

    /**
     * Copies each polygon's triangles into spriteVertices relative to the camera, with texture
     * coordinates scaled by 2 raised to the integer zoom. The cache is keyed only on the integer
     * part of the zoom, so geometry is rebuilt when crossing a whole zoom level or after update
     * clears spriteOrigin.
     */
    private void buildSprites(RenderBatch batch, List<SimpleOverlay> items, OverlayOptions overlayOptions, Camera2 camera) {
        if (batch.spriteOrigin != null && (int) batch.spriteZoom == (int) camera.zoom) {
            return;
        }
        Point3D cameraOrigin = camera.position;
        batch.spriteVertices.clear();
        // spriteTexCoords may still be null if no polygon built so far had uv.
        if (batch.spriteTexCoords != null) {
            batch.spriteTexCoords.clear();
        }
        batch.spriteOrigin = cameraOrigin;
        batch.spriteZoom = camera.zoom;
        for (SimpleOverlay item : items) {
            final Polygon.PolygonState polygon = (Polygon.PolygonState) item.getState();
            // Zoom 3.7 gives 2^3 = 8, so uv (0.5, 0.25) becomes (4, 2).
            final float paramScale = (float) Math.pow(2.0, (int) camera.zoom);
            Point3D polygonOrigin = polygon.center;
            final float x = (float) (polygonOrigin.x - cameraOrigin.x);
            final float y = (float) (polygonOrigin.y - cameraOrigin.y);
            final float z = (float) (polygonOrigin.z - cameraOrigin.z);
            final float[] verts = polygon.pos;
            final float[] texCoords = polygon.uv;
            // The loop below reads two uv floats per vertex, so uv must hold at least two floats
            // for every three in pos.
            if (texCoords != null) {
                if (batch.spriteTexCoords == null) {
                    // The polygons before this one had none: each of their vertices takes (0, 0),
                    // so the texture coordinates stay in step with the vertices.
                    int earlier = batch.spriteVertices.size() / 3 * 2;
                    // For example, 12 vertices placed earlier give 24 zero floats, so coordinate
                    // pair k again belongs to vertex k.
                    batch.spriteTexCoords = new FloatVertexBuffer();
                    batch.spriteTexCoords.setData(new float[earlier], earlier);
                }
                batch.spriteTexCoords.ensureCapacity(batch.spriteTexCoords.size() + texCoords.length);
            }
            int vcount = verts.length / 3;
            for (int i = 0; i < vcount; i++) {
                batch.spriteVertices.put3Floats(verts[i * 3 + 0] + x, verts[i * 3 + 1] + y, verts[i * 3 + 2] + z);
                if (texCoords != null) {
                    batch.spriteTexCoords.put2Floats(texCoords[i * 2 + 0] * paramScale, texCoords[i * 2 + 1] * paramScale);
                } else if (batch.spriteTexCoords != null) {
                    batch.spriteTexCoords.put2Floats(0, 0);
                }
            }
        }
    }

    /**
     * Appends a half-disc fan at the start (d = 1) or end (d = -1) of a path to the wall buffers.
     * The fan starts at the edge point basis - d·w·normal and sweeps through the direction
     * pointing away from the path to basis + d·w·normal. Each step is one triangle centered on the
     * endpoint. Every vertex uses the same V, the start or end row of the image.
     */
    private static void addRoundCap(RenderBatch batch, Segment s0, GroupOptions group, float d, Camera2 camera) {
        Point3D cameraOrigin = camera.position;
        OverlayImage shape = group.shape;
        float basisX = (float) ((d > 0f ? s0.startX : s0.endX) - cameraOrigin.x);
        float basisY = (float) ((d > 0f ? s0.startY : s0.endY) - cameraOrigin.y);
        float basisZ = (float) ((d > 0f ? s0.startZ : s0.endZ) - cameraOrigin.z);
        float uMin = shape.getTexMinX();
        float uMax = shape.getTexMaxX();
        float vMin = d > 0f ? shape.getTexMaxY() : shape.getTexMinY();
        float w0 = group.shape.widthMeters;
        float w = w0 * 0.5f / camera.pixelScale;
        float px = basisX + w * d * (-s0.normalX);
        float py = basisY + w * d * (-s0.normalY);
        float pz = basisZ + w * d * (-s0.normalZ);
        // Steps per quarter turn. widthMeters 10000 gives ceil(0.36) = 1, so the loop runs twice;
        // widthMeters 30000 gives ceil(1.08) = 2 and four triangles. A width of zero gives no
        // triangles.
        int samples = (int) Math.ceil(w0 * 90f * 4e-7f);
        for (int i = 0; i < samples * 2; i++) {
            // t rises past 1 and is folded back, while t0 keeps falling below zero. With samples
            // 1, i = 0 gives t 1 and t0 0, the direction -d·unit. Then i = 1 gives t 0 and t0 -1,
            // the direction d·normal, which ends the half turn.
            float t = (1f + i) / samples;
            float t0 = 1 - t;
            if (t > 1f) {
                t = 2f - t;
            }
            float curX = -d * (t * s0.unitX + t0 * s0.normalX);
            float curY = -d * (t * s0.unitY + t0 * s0.normalY);
            float curZ = -d * (t * s0.unitZ + t0 * s0.normalZ);
            // Normalizing the blended direction places each arc point at distance w from the
            // endpoint.
            float curXn = (float) Math.sqrt(curX * curX + curY * curY + curZ * curZ);
            curX = basisX + w * curX / curXn;
            curY = basisY + w * curY / curXn;
            curZ = basisZ + w * curZ / curXn;
            batch.wallVertices.put3Floats(px, py, pz);
            batch.wallTexCoords.put2Floats(uMax, vMin);
            batch.wallVertices.put3Floats(curX, curY, curZ);
            batch.wallTexCoords.put2Floats(uMax, vMin);
            batch.wallVertices.put3Floats(basisX, basisY, basisZ);
            batch.wallTexCoords.put2Floats((uMin + uMax) / 2f, vMin);
            px = curX;
            py = curY;
            pz = curZ;
        }
    }

    /**
     * Appends a rectangle that extends the ribbon by w past the start (d = 1) or end (d = -1). It
     * is two triangles between the edge points at the endpoint, basis plus or minus d·w·normal,
     * and the same two points moved w along -d·unit. All six vertices share the end V row, with U
     * minimum on the +d·normal side and maximum on the other side.
     */
    private static void addFlatCap(RenderBatch batch, Segment s0, GroupOptions group, float d, Camera2 camera) {
        Point3D cameraOrigin = camera.position;
        OverlayImage shape = group.shape;
        float basisX = (float) ((d > 0f ? s0.startX : s0.endX) - cameraOrigin.x);
        float basisY = (float) ((d > 0f ? s0.startY : s0.endY) - cameraOrigin.y);
        float basisZ = (float) ((d > 0f ? s0.startZ : s0.endZ) - cameraOrigin.z);
        float umin = shape.getTexMinX();
        float umax = shape.getTexMaxX();
        float v0 = (d > 0f ? shape.getTexMaxY() : shape.getTexMinY());
        float w = group.shape.widthMeters * 0.5f / camera.pixelScale;
        float p2x = basisX + w * d * (-s0.unitX);
        float p2y = basisY + w * d * (-s0.unitY);
        float p2z = basisZ + w * d * (-s0.unitZ);
        float snx = d * w * s0.normalX;
        float sny = d * w * s0.normalY;
        float snz = d * w * s0.normalZ;
        float p1x = basisX + snx;
        float p1y = basisY + sny;
        float p1z = basisZ + snz;
        float p3x = basisX + -w * d * s0.normalX;
        float p3y = basisY + -w * d * s0.normalY;
        float p3z = basisZ + -w * d * s0.normalZ;
        batch.wallVertices.put3Floats(p1x, p1y, p1z);
        batch.wallTexCoords.put2Floats(umin, v0);
        batch.wallVertices.put3Floats(p3x, p3y, p3z);
        batch.wallTexCoords.put2Floats(umax, v0);
        batch.wallVertices.put3Floats(p2x + snx, p2y + sny, p2z + snz);
        batch.wallTexCoords.put2Floats(umin, v0);
        batch.wallVertices.put3Floats(p3x, p3y, p3z);
        batch.wallTexCoords.put2Floats(umax, v0);
        batch.wallVertices.put3Floats(p2x + -w * d * s0.normalX, p2y + -w * d * s0.normalY, p2z + -w * d * s0.normalZ);
        batch.wallTexCoords.put2Floats(umax, v0);
        batch.wallVertices.put3Floats(p2x + snx, p2y + sny, p2z + snz);
        batch.wallTexCoords.put2Floats(umin, v0);
    }

    /**
     * Euclidean length computed in double, then narrowed to float.
     */
    private static float len(double dx, double dy, double dz) {
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean isReady() {
        // Reports ready unconditionally; geometry is built on demand in draw.
        return true;
    }

    @Override
    public void drawOverlay(GL10 gl, Camera2 camera, PickingManager picking, Renderer.Pass pass) {
        if (pass != Renderer.Pass.BASE) {
            return;
        }
        if (batches.isEmpty()) {
            return;
        }
        // Texturing and the texture-coordinate array are turned off so only the per-vertex id
        // colors reach the output.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Each glDrawArrays call draws at most this many vertices.
        int maxBatch = TextureUtils.getMaxIndex(gl);
        for (Map.Entry<BaseOptions, RenderBatch> entry : batches.entrySet()) {
            BaseOptions options = entry.getKey();
            RenderBatch batch = entry.getValue();
            fillBatch(batch, batch.items, options, camera, picking);
            // Chunk offsets step by maxBatch vertices; with maxBatch 1000 and 2500 vertices, the
            // draws cover 1000, 1000 and 500. Float offsets are v·3 and color byte offsets v·4, so
            // the two arrays stay aligned.
            for (int v = 0; v < batch.polyVertices.size() / 3; v += maxBatch) {
                int count = Math.min(maxBatch, batch.polyVertices.size() / 3 - v);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.polyVertices.getFloatBuffer(v * 3, count * 3));
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, batch.polyColors.getDirectBuffer(v * 4, count * 4));
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
            }
        }
        // Turning the color array off keeps later draws from reading the id colors.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    @Override
    public Point3D getPosition(MapFeature item, Camera2 camera, Point3D requestedPoint) {
        return requestedPoint;
    }

    @Override
    public void draw(GL10 gl, Camera2 camera, Renderer.Pass pass) {
        if (pass != Renderer.Pass.BASE) {
            return;
        }
        if (batches.isEmpty()) {
            return;
        }
        int maxBatch = TextureUtils.getMaxIndex(gl);
        for (Map.Entry<BaseOptions, RenderBatch> entry : batches.entrySet()) {
            BaseOptions options = entry.getKey();
            RenderBatch batch = entry.getValue();
            if (options instanceof OverlayOptions) {
                OverlayOptions overlayOptions = (OverlayOptions) options;

                // Build
                buildSprites(batch, batch.items, overlayOptions, camera);

                // Render
                Color4 lineColor = overlayOptions.color;
                // Geometry was built relative to batch.spriteOrigin. Translating by the difference
                // to the current camera origin reuses it without rebuilding.
                gl.glPushMatrix();
                {
                    Point3D lineOrigin = batch.spriteOrigin;
                    Point3D cameraOrigin = camera.position;
                    gl.glTranslatef(
                        (float) (lineOrigin.x - cameraOrigin.x),
                        (float) (lineOrigin.y - cameraOrigin.y),
                        (float) (lineOrigin.z - cameraOrigin.z));
                    // Color is premultiplied by alpha, so (1, 0, 0, 0.5) becomes (0.5, 0, 0, 0.5).
                    gl.glColor4f(lineColor.red * lineColor.alpha, lineColor.green * lineColor.alpha, lineColor.blue * lineColor.alpha, lineColor.alpha);
                    // Without an overlay image, texturing is off and the polygons show the flat
                    // color.
                    if (overlayOptions.overlayImage != null) {
                        gl.glEnable(GL10.GL_TEXTURE_2D);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSource.getTexture(gl, overlayOptions.overlayImage));
                    } else {
                        gl.glDisable(GL10.GL_TEXTURE_2D);
                    }
                    // Draw
                    for (int v = 0; v < batch.spriteVertices.size() / 3; v += maxBatch) {
                        int count = Math.min(maxBatch, batch.spriteVertices.size() / 3 - v);
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.spriteVertices.getFloatBuffer(v * 3, count * 3));
                        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        // When no polygon in the batch has uv, the coordinate array is disabled
                        // for this draw.
                        if (batch.spriteTexCoords != null) {
                            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.spriteTexCoords.getFloatBuffer(v * 2, count * 2));
                            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        } else {
                            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        }
                        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
                    }
                }
                gl.glPopMatrix();

                // Sub
                options = overlayOptions.group;
            }
            // Reached for a GroupOptions key or for the group of an OverlayOptions key, reusing
            // the same batch.
            if (options instanceof GroupOptions) {
                GroupOptions groupOptions = (GroupOptions) options;

                // Build
                buildWalls(batch, batch.items, groupOptions, camera);

                // Render
                Color4 lineColor = groupOptions.color;
                // Walls are translated from wallOrigin in the same way the sprites are translated
                // from spriteOrigin.
                gl.glPushMatrix();
                {
                    Point3D lineOrigin = batch.wallOrigin;
                    Point3D cameraOrigin = camera.position;
                    gl.glTranslatef(
                        (float) (lineOrigin.x - cameraOrigin.x),
                        (float) (lineOrigin.y - cameraOrigin.y),
                        (float) (lineOrigin.z - cameraOrigin.z));
                    gl.glColor4f(lineColor.red * lineColor.alpha, lineColor.green * lineColor.alpha, lineColor.blue * lineColor.alpha, lineColor.alpha);
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    // Walls are always textured with the group's shape image.
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSource.getTexture(gl, groupOptions.shape));
                    // Draw
                    for (int v = 0; v < batch.wallVertices.size() / 3; v += maxBatch) {
                        int count = Math.min(maxBatch, batch.wallVertices.size() / 3 - v);
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.wallVertices.getFloatBuffer(v * 3, count * 3));
                        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.wallTexCoords.getFloatBuffer(v * 2, count * 2));
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
                    }
                }
                gl.glPopMatrix();

                // Sub
                options = groupOptions.label;
            }
            // Reached for a LabelOptions key or for the label of a group reached above.
            if (options instanceof LabelOptions) {
                LabelOptions labelOptions = (LabelOptions) options;

                // Build
                buildLines(batch, batch.items, labelOptions, camera);

                // Render
                Color4 lineColor = labelOptions.color;
                gl.glPushMatrix();
                {
                    Point3D lineOrigin = batch.lineOrigin;
                    Point3D cameraOrigin = camera.position;
                    gl.glTranslatef(
                        (float) (lineOrigin.x - cameraOrigin.x),
                        (float) (lineOrigin.y - cameraOrigin.y),
                        (float) (lineOrigin.z - cameraOrigin.z));
                    gl.glColor4f(lineColor.red * lineColor.alpha, lineColor.green * lineColor.alpha, lineColor.blue * lineColor.alpha, lineColor.alpha);
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureSource.getTexture(gl, labelOptions.labelImage));
                    // Draw
                    for (int v = 0; v < batch.lineVertices.size() / 3; v += maxBatch) {
                        int count = Math.min(maxBatch, batch.lineVertices.size() / 3 - v);
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, batch.lineVertices.getFloatBuffer(v * 3, count * 3));
                        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.lineTexCoords.getFloatBuffer(v * 2, count * 2));
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
                    }
                }
                gl.glPopMatrix();
            }
        }
        // Leaves the current color at opaque white and the coordinate array off, so the
        // premultiplied batch color does not carry into later drawing.
        gl.glColor4f(1, 1, 1, 1);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void dispose(GL10 gl) {
        // Drops all batches when the renderer is disposed. Geometry is rebuilt from the data
        // source on later calls: the version is forgotten, so the next update regroups.
        batches.clear();
        lastVersion = 0;
    }

    @Override
    public void update(GL10 gl) {
        long version = dataSource.getVersion();
        // An unchanged version keeps the groupings and any cached geometry.
        if (version == lastVersion) {
            return;
        }
        List<SimpleOverlay> sourceItems = dataSource.getItems();
        // A null item list is treated as empty.
        if (sourceItems == null) {
            sourceItems = emptyList;
        }
        // With no items, every batch goes and the loops below do nothing.
        if (sourceItems.isEmpty() && !batches.isEmpty()) {
            batches.clear();
        }
        // Existing batches are emptied rather than recreated, so their allocated buffers are
        // reused for options that still have items.
        for (RenderBatch batch : batches.values()) {
            batch.items.clear();
        }
        for (SimpleOverlay item : sourceItems) {
            BaseOptions id = item.getState().options;
            // Items without options belong to no batch and are never drawn.
            if (id == null) {
                continue;
            }
            RenderBatch subBatch = batches.get(id);
            if (subBatch == null) {
                subBatch = new RenderBatch();
                batches.put(id, subBatch);
            }
            subBatch.items.add(item);
        }
        for (Iterator<Map.Entry<BaseOptions, RenderBatch>> it = batches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BaseOptions, RenderBatch> entry = it.next();
            BaseOptions options = entry.getKey();
            RenderBatch batch = entry.getValue();
            // Options no longer used by any item lose their batch. Removal goes through the
            // iterator so the map can change during the loop.
            if (batch.items.isEmpty()) {
                it.remove();
                continue;
            }
            if (options instanceof OverlayOptions) {
                OverlayOptions overlayOptions = (OverlayOptions) options;
                int numVertices = 0;
                for (SimpleOverlay item : batch.items) {
                    final Polygon.PolygonState polygon = (Polygon.PolygonState) item.getState();
                    // Three floats per vertex in pos.
                    numVertices += polygon.pos.length / 3;
                }

                // build
                batch.spriteOrigin = null;
                // The null origin set above forces buildSprites to rebuild on the next draw;
                // capacity is the vertex count times three floats.
                batch.spriteVertices.ensureCapacity(numVertices * 3);

                // Following the chain lets a polygon batch also pre-size its group's walls and its
                // labels, in the same order draw uses.
                options = overlayOptions.group;
            }
            if (options instanceof GroupOptions) {
                GroupOptions groupOptions = (GroupOptions) options;
                int numVertices = 0;
                for (SimpleOverlay item : batch.items) {
                    PathOverlay.SegmentedGeometry geometry = (PathOverlay.SegmentedGeometry) item.getState();
                    for (PathOverlay.SegmentGroup group : geometry.segmentGroups) {
                        // Reserves six vertices per segment, plus three more per segment when
                        // joins are on. Caps and multi-step round joins are not counted here.
                        numVertices += group.segments.length * 6;
                        if (groupOptions.joinStyle != 0) {
                            numVertices += group.segments.length * 3;
                        }
                    }
                }

                // build
                batch.wallOrigin = null;
                batch.wallVertices.ensureCapacity(numVertices * 3);
                batch.wallTexCoords.ensureCapacity(numVertices * 2);

                options = groupOptions.label;
            }
            if (options instanceof LabelOptions) {
                int numVertices = 0;
                for (SimpleOverlay item : batch.items) {
                    final MeshBatch mesh = (MeshBatch) item.getState();
                    // Six vertices per mesh vertex, one quad each, as built by buildLines.
                    numVertices += mesh.vertices.length * 6;
                }

                // build
                batch.lineOrigin = null;
                batch.lineVertices.ensureCapacity(numVertices * 3);
                batch.lineTexCoords.ensureCapacity(numVertices * 2);
            }
        }
        // Recorded last, after every batch has been regrouped and sized.
        lastVersion = version;
    }
}
