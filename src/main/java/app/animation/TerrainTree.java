/*
 * Builds a camera-dependent quadtree of terrain tiles each frame and turns chosen tiles into mesh
 * buffers. update runs the steps in order. setupFrame stores the camera matrices, position, target
 * and a level cap in fields. collectRoots then splits root tiles by frustum visibility and
 * projected size, sorting the final nodes into visible and invisible lists. Grid resolutions are
 * then set per node, raised to match tiles they span, and copied to children and ancestors.
 * buildMesh samples a node's grid into positions, normals, texture coordinates and triangle
 * indices, with bounds of coarse tiles kept across frames in per-copy caches.
 */
package app.animation;

import app.geometry.Bounds;
import app.geometry.Camera2;
import app.geometry.Vec2;
import app.geometry.GestureConfig;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.geometry.Vector3D;
import app.graphics.ChainedTable;
import app.graphics.Frustum;
import app.graphics.MathUtils;
import app.graphics.Mesh;
import app.graphics.RenderConstants;
import projection.Projection;
import app.scene.MeshBuffers;
import app.scene.QuadNode;
import app.scene.SpotBounds;
import app.scene.TileKey;
import app.projection2.Terrain;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class TerrainTree {

    private final Terrain rootView;
    private final Terrain currentView;
    private final int baseLevel;
    private final int lowLevel;
    private final app.projection.Projection terrainConfig;
    private final Projection projection;
    private final boolean scaleFrustum;
    private final GestureConfig options;
    /**
     * log2 of how much smaller the current view is than the root view; subtracting it from a node
     * level lets a sub-view split as if it were the root.
     */
    private final float levelOffset;
    /**
     * Bounds of coarse tiles keyed by node id. Wrapped copies reuse the same ids, so the centre,
     * left and right copies each need their own table.
     */
    private ChainedTable<SpotBounds> centerCache = new ChainedTable<SpotBounds>();
    private ChainedTable<SpotBounds> leftCache = new ChainedTable<SpotBounds>();
    private ChainedTable<SpotBounds> rightCache = new ChainedTable<SpotBounds>();
    /**
     * Scratch vectors reused by subdivide and setupFrame, so one tree must not run two updates at
     * once.
     */
    private Vec2 worldPoint = new Vec2();
    private Vec2 transformedPoint = new Vec2();
    private Vec2 targetPoint = new Vec2();
    private Vec2 screenTarget = new Vec2();
    /**
     * Per-frame camera state written by setupFrame; subdivide reads it, so update must call
     * setupFrame first.
     */
    private double[] viewProjection;
    private Frustum viewFrustum;
    private Frustum cullFrustum;
    private Point3D cameraPos;
    private Point3D centerPoint;
    /**
     * Deepest level this frame may reach, derived from camera zoom in setupFrame.
     */
    private int highLevel;

    public TerrainTree(Terrain root, Terrain current, int base, int low,
                       app.projection.Projection config, boolean frustumScale,
                       GestureConfig mapOptions) {
        rootView = root;
        currentView = current;
        baseLevel = base;
        lowLevel = low;
        terrainConfig = config;
        projection = config.getProjection();
        scaleFrustum = frustumScale;
        options = mapOptions;
        if (current.equals(root)) {
            levelOffset = 0;
        } else {
            Point2D currentUpper = current.unprojectPoint3(new Point2D(current
                    .getBounds().minX, current.getBounds().maxY));
            Point2D currentLower = current.unprojectPoint3(new Point2D(current
                    .getBounds().maxX, current.getBounds().minY));
            Point2D rootUpper = root.unprojectPoint3(new Point2D(root.getBounds().minX,
                    root.getBounds().maxY));
            Point2D rootLower = root.unprojectPoint3(new Point2D(root.getBounds().maxX,
                    root.getBounds().minY));
            double currentSizeWidth = currentUpper.x - currentLower.x;
            double currentSizeHeight = currentUpper.y - currentLower.y;
            double rootSizeWidth = rootUpper.x - rootLower.x;
            double rootSizeHeight = rootUpper.y - rootLower.y;
            // The smaller of the width and height ratios is used. Example: a current view half the
            // root's width and a third of its height gives 1/3, so levelOffset = log2(1/3) ≈
            // -1.58.
            double scaleFactor = Math.min(
                    Math.abs(currentSizeWidth / rootSizeWidth),
                    Math.abs(currentSizeHeight / rootSizeHeight));

            levelOffset = (float) (Math.log(scaleFactor) / Math.log(2));
        }
    }

    /**
     * Samples a (cols+1) by (rows+1) grid over the node's extent in world space to get an
     * axis-aligned box. It also finds the smallest dot product between the normal at the node
     * centre and every sample normal.
     */
    private SpotBounds buildTile(QuadNode node) {
        int cols = terrainConfig.getTileCount(currentView, node.level,
                0);
        int rows = terrainConfig.getTileCount(currentView, node.level,
                1);
        Projection.Transformer transf = projection.createTransform(currentView);
        Vec2 point = new Vec2();
        Vec2 tempDirection = new Vec2();
        transf.fromTerrain(node.centerX, node.centerY, 0, point);
        projection.computeNormal(point.x, point.y, point.z,
                tempDirection);
        Vec2 tempPoint = new Vec2();
        Vec2 tempNormal = new Vec2();

        // Starts at 1, the dot of two equal unit normals; each sample can only lower it.
        double angle = 1;
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int row = 0; row <= rows; ++row) {
            double latitude = (double) row
                    / (double) rows * (node.maxY - node.minY) + node.minY;
            for (int col = 0; col <= cols; ++col) {
                double longitude = node.minX + (double) col
                        / (double) cols * (node.maxX - node.minX);
                transf.fromTerrain(longitude, latitude, 0, tempPoint);
                projection.computeNormal(tempPoint.x, tempPoint.y,
                        tempPoint.z, tempNormal);

                double dot = tempDirection.x * tempNormal.x + tempDirection.y
                        * tempNormal.y + tempDirection.z
                        * tempNormal.z;

                angle = Math.min(angle, dot);

                minX = Math.min(tempPoint.x, minX);
                minY = Math.min(tempPoint.y, minY);
                minZ = Math.min(tempPoint.z, minZ);
                maxX = Math.max(tempPoint.x, maxX);
                maxY = Math.max(tempPoint.y, maxY);
                maxZ = Math.max(tempPoint.z, maxZ);
            }
        }

        // widest angle between the tile's reference normal and its surface normals
        float throttle = Math.min((angle > 0.9999 ? 0.0F : (float) Math.acos(MathUtils.clamp(angle,
                -1, 1))) * 1.1F, 3.1415927F);

        return new SpotBounds(minX, minY, minZ, maxX, maxY, maxZ,
                new Point3D(point), new Vector3D(tempDirection), throttle);
    }

    private void computeTileSizes(List<QuadNode> scene) {
        for (QuadNode node : scene) {
            node.columns = terrainConfig.getTileCount(currentView, node.level, 0);
            node.rows = terrainConfig.getTileCount(currentView, node.level, 1);
        }
    }

    /**
     * Recursively decides whether a node splits into four children. Non-splitting nodes go into
     * leafs if they pass the view frustum, else into invis, each with a score. Children are built
     * even when not splitting, because propagateSizes later writes sizes into a leaf's children.
     */
    private void subdivide(ChainedTable<SpotBounds> cache, QuadNode node,
                           List<QuadNode> leafs, List<QuadNode> invis) {
        if (node.level > 24)
            return;
        // cullFrustum may be a widened copy of the view frustum, so tiles just off screen are
        // still kept and subdivided. The stricter viewFrustum test below sorts them into leafs or
        // invis.
        if (!node.bounds.isVisibleFrom(cullFrustum,
                cameraPos))
            return;

        // Clamping the view target into the node's extent gives the node's point nearest the
        // target; its world position drives both the size estimate and the score.
        double x = MathUtils.clamp(screenTarget.x,
                node.minX, node.maxX);
        double y = MathUtils.clamp(screenTarget.y,
                node.minY, node.maxY);

        currentView.unprojectInto(x, y, 0, worldPoint);
        projection.projectGeo(worldPoint.x, worldPoint.y, 0,
                transformedPoint);

        boolean visible = node.bounds.isVisibleFrom(viewFrustum,
                cameraPos);

        // Example: level 3 with levelOffset 0 and zoom bias 0 gives step = 8; each level deeper
        // doubles it.
        double step = Math.pow(2, node.level - levelOffset
                - options.getZoomBias());

        double x1 = transformedPoint.x;
        double y1 = transformedPoint.y;
        double z = transformedPoint.z;
        // Dots the point with entries 3, 7, 11 and 15 of the view-projection matrix, which is the
        // clip w row for a column-major matrix, and scales it by step. The result grows with
        // distance and with level.
        double size = (viewProjection[3] * x1 + viewProjection[7] * y1 + viewProjection[11] * z + viewProjection[15])
                * step;

        if (!visible) {
            // Nodes outside the view frustum use plain camera distance instead, doubled, so nodes
            // behind the camera still get a positive size.
            double dx = x1 - cameraPos.x;
            double dy = y1 - cameraPos.y;
            double dz = z - cameraPos.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            size = 2 * step * distance;
        }

        // split further while the projected size is below the detail threshold
        int split = (size < terrainConfig.getScaleFactor() *
                1.0E6F * Math.sqrt(2)) ? 1 : 0;

        // Below baseLevel a node always splits. At or beyond lowLevel or the frame's highLevel it
        // never does. Only between those bounds does the size test decide.
        split = (baseLevel > node.level) ? 1
                : (lowLevel <= node.level || highLevel <= node.level) ? 0 : split;

        QuadNode q0 = new QuadNode(this, node, 0);
        node.child0 = q0;
        node.child0.bounds = getTile(cache, node.child0);
        QuadNode q1 = new QuadNode(this, node, 1);
        node.child1 = q1;
        node.child1.bounds = getTile(cache, node.child1);
        QuadNode q2 = new QuadNode(this, node, 2);
        node.child2 = q2;
        node.child2.bounds = getTile(cache, node.child2);
        QuadNode q3 = new QuadNode(this, node, 3);
        node.child3 = q3;
        node.child3.bounds = getTile(cache, node.child3);
        if (split != 0) {
            subdivide(cache, node.child0, leafs, invis);
            subdivide(cache, node.child1, leafs, invis);
            subdivide(cache, node.child2, leafs, invis);
            subdivide(cache, node.child3, leafs, invis);
        } else {
            // contains guards against adding the same node twice; each check is a linear scan of
            // the list.
            if (!leafs.contains(node)) {
                double dx = worldPoint.x - targetPoint.x;
                double dy = worldPoint.y - targetPoint.y;
                // Score is the planar distance between the node's nearest point and the view
                // target in unprojected coordinates.
                node.score = (float) Math.sqrt(dx * dx + dy * dy);
                if (visible) {
                    leafs.add(node);
                } else {
                    invis.add(node);
                }

            }
        }
    }

    private void collectRoots(List<QuadNode> leafs, List<QuadNode> invis) {
        Point2D origin = new Point2D(0, 0);
        List<QuadNode> roots = createRootTiles(centerCache,
                origin);

        for (QuadNode root : roots) {
            subdivide(centerCache, root, leafs, invis);
        }

        // Left and right copies are shifted by one full view width. They are only added when the
        // projection wraps and the tree shows its root view.
        if (terrainConfig.isWrapping()
                && currentView == rootView) {
            Point2D offset1 = new Point2D(-currentView
                    .getBounds().width(), 0);
            roots = createRootTiles(leftCache, offset1);
            for (QuadNode root : roots) {
                subdivide(leftCache, root, leafs, invis);
            }
            Point2D offset2 = new Point2D(currentView
                    .getBounds().width(), 0);
            roots = createRootTiles(rightCache, offset2);
            for (QuadNode root : roots) {
                subdivide(rightCache, root, leafs, invis);
            }
        }

    }

    private List<QuadNode> createRootTiles(
            ChainedTable<SpotBounds> cache, Point2D offset) {
        List<QuadNode> roots = new ArrayList<QuadNode>();

        Bounds dim = currentView.getBounds();
        // One of cols and rows is always 1. A view twice as wide as high gives 2 columns and 1
        // row; a square view gives one root.
        int cols = Math.max(1,
                (int) Math.round(dim.width() / dim.height()));
        int rows = Math.max(1,
                (int) Math.round(dim.height() / dim.width()));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Bounds bounds = computeTileRect(col, row, 0);
                // Ids start at rows*cols - 1. Example: with 2 columns and 1 row the roots get ids
                // 1 and 2.
                int id = rows * cols - 1 + (row * cols + col);
                QuadNode root = new QuadNode(this, offset,
                        bounds, col, row, id);
                root.bounds = getTile(cache, root);
                roots.add(root);
            }
        }

        return roots;
    }

    /**
     * For every pair where a node's x range covers a candidate's, the node's column count rises to
     * the candidate's times their width ratio; rows are handled the same way on y. Example: a node
     * four times a candidate's width with a candidate of 16 columns gets at least 64. A node
     * compared with itself has ratio 1 and stays unchanged.
     */
    private void linkNeighbours(List<QuadNode> leafs) {
        for (QuadNode node : leafs) {
            for (QuadNode candidate : leafs) {
                if (node.minX <= candidate.minX
                        && node.maxX >= candidate.maxX) {
                    int factor = (int) Math.round((node.maxX - node.minX)
                            / (candidate.maxX - candidate.minX));
                    node.columns = Math.max(node.columns, factor
                            * candidate.columns);
                }
                if (node.minY <= candidate.minY
                        && node.maxY >= candidate.maxY) {
                    int factor = (int) Math.round((node.maxY - node.minY)
                            / (candidate.maxY - candidate.minY));
                    node.rows = Math.max(node.rows, factor
                            * candidate.rows);
                }
            }
        }

        // The cap keeps a grid at no more than 129 * 129 = 16641 vertices, so buildMesh's 16-bit
        // indices stay in range.
        for (QuadNode node : leafs) {
            node.columns = Math.min(node.columns, 128);
            node.rows = Math.min(node.rows, 128);
        }
    }

    private SpotBounds getTile(
            ChainedTable<SpotBounds> cache, QuadNode node) {
        SpotBounds bounds;
        // only the coarse levels are cached
        if (node.level < 5) {
            bounds = cache.get(node.id);
            if (bounds == null) {
                bounds = buildTile(node);
                cache.put(node.id, bounds);
            }
        } else {
            bounds = buildTile(node);
        }
        return bounds;
    }

    /**
     * Each leaf's children get half its grid, at least 1 (64 columns become 32). Each ancestor is
     * overwritten with the leaf's own size, so the last leaf processed under an ancestor sets its
     * values.
     */
    private void propagateSizes(List<QuadNode> leafs) {
        for (QuadNode node : leafs) {
            int columns = Math.max(1, node.columns >> 1);
            int rows = Math.max(1, node.rows >> 1);

            node.child3.columns = columns;
            node.child3.rows = rows;
            node.child2.columns = columns;
            node.child2.rows = rows;
            node.child0.columns = columns;
            node.child0.rows = rows;
            node.child1.columns = columns;
            node.child1.rows = rows;
            while (node.parent != null) {
                node.parent.columns = node.columns;
                node.parent.rows = node.rows;
                node = node.parent;
            }
        }

    }

    private void setupFrame(Camera2 cam) {
        viewProjection = cam.viewProjection;
        cameraPos = cam.position;
        centerPoint = cam.target;
        // The 0.001 stops float error from dropping a level when the int cast truncates: 2.9995
        // becomes 3.0005, which gives 3.
        highLevel = (int) (cam.zoom
                + levelOffset + options.getZoomBias() + 0.001F);
        projection.unproject(centerPoint.x,
                centerPoint.y, centerPoint.z, targetPoint);

        // screenTarget is in the current view's coordinates, the same space as node extents, so
        // subdivide can clamp it against them.
        currentView.projectInto(targetPoint.x, targetPoint.y, 0,
                screenTarget);
        viewFrustum = new Frustum(cam.projectionMatrix,
                cam.viewMatrix);
        if (!scaleFrustum) {
            cullFrustum = viewFrustum;
        } else {
            // The clone leaves the camera's own matrix untouched.
            float[] frustum = cam.projectionMatrix.clone();
            float scale = options.getViewportSize()
                    / RenderConstants.REFERENCE_VIEWPORT_SIZE;
            // Scale is held at 1 or more, so the cull frustum is never narrower than the view
            // frustum.
            scale = Math.max(1, scale);
            // Dividing entries 0, 5, 8 and 9 widens the frustum. Example: a viewport twice the
            // reference size halves them, so the cull volume is roughly twice as wide and high.
            frustum[0] /= scale;
            frustum[5] /= scale;
            frustum[8] /= scale;
            frustum[9] /= scale;
            this.cullFrustum = new Frustum(frustum, cam.viewMatrix);
        }
    }

    /**
     * Builds a grid of (columns+1) * (rows+1) vertices over the node's extent, two triangles per
     * cell. Texture coordinates span key.scale starting at the key's offsets.
     */
    public MeshBuffers buildMesh(TileKey key) {
        QuadNode node = key.node;
        int m = node.columns;
        int n = node.rows;
        int vertices = (m + 1) * (n + 1);
        Mesh.Builder builder = Mesh
                .builder(vertices, vertices, vertices, m * 2 * n);
        Projection.Transformer transf = projection.createTransform(currentView);
        Vec2 vec = new Vec2();
        Vec2 normal = new Vec2();

        for (int y = 0; y <= node.rows; y++) {
            float ty = y / (float) node.rows;
            // v runs from offsetY + scale at the node's minY edge down to offsetY at maxY, so the
            // texture's top row lands on the maxY edge.
            float v = key.offsetY + key.scale * (1 - ty);
            double latitude = (1 - ty) * node.minY + ty
                    * node.maxY;
            for (int x = 0; x <= node.columns; x++) {
                float tx = x / (float) node.columns;
                float u = key.offsetX + key.scale * tx;
                double longitude = (1 - tx) * node.minX + tx
                        * node.maxX;
                transf.fromTerrain(longitude, latitude, 0, vec);
                projection.computeNormal(vec.x, vec.y, vec.z,
                        normal);
                builder.addPosition(vec.x, vec.y, vec.z);
                builder.addNormal(normal.x, normal.y,
                        normal.z);
                builder.addTexCoord(u, v);
            }
        }

        for (int y = 0; y < node.rows; y++) {
            for (int x = 0; x < node.columns; x++) {
                // Vertices are stored row by row with stride columns+1. Example: with 2 columns,
                // the cell at x=1, y=1 has its top-left at index 4 and bottom-right at 8.
                int tl = x + 0 + (y + 0) * (node.columns + 1);
                int tr = x + 1 + (y + 0) * (node.columns + 1);
                int bl = x + 0 + (y + 1) * (node.columns + 1);
                int br = x + 1 + (y + 1) * (node.columns + 1);
                builder.addIndex(tl, tr, bl);
                builder.addIndex(tr, br, bl);
            }
        }
        Mesh data = builder.build();

        FloatBuffer texCoordBuffer = ByteBuffer
                .allocateDirect(data.getTexCoords().length * 32 / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(data.getTexCoords());
        ((Buffer) texCoordBuffer).position(0);

        ShortBuffer indexBuffer = ByteBuffer
                .allocateDirect(data.getIndices().length * 16 / 8)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(data.getIndices());
        ((Buffer) indexBuffer).position(0);

        return new MeshBuffers(key, data.getPositions(),
                data.getNormals(), texCoordBuffer, indexBuffer);
    }

    /**
     * Appends to the caller's lists rather than clearing them. Only visible nodes get the
     * neighbour matching and the 128 cap; invisible ones keep their configured tile counts.
     */
    public void update(Camera2 cam,
                       List<QuadNode> leafs, List<QuadNode> invis) {

        setupFrame(cam);
        collectRoots(leafs, invis);

        computeTileSizes(leafs);
        linkNeighbours(leafs);
        propagateSizes(leafs);
        computeTileSizes(invis);
        propagateSizes(invis);
    }

    public Terrain getRootView() {
        return rootView;
    }

    /**
     * Returns a tile's extent at a given level of detail, with 2^lod times as many columns and
     * rows as the roots. Example: a view from x 0 to 360 and y -90 to 90 at lod 0 has 2 columns
     * and 1 row. Tile (1, 0) is then Bounds(180, 90, 360, -90), top edge first.
     */
    public Bounds computeTileRect(int x, int y, int lod) {
        Bounds dim = currentView.getBounds();
        int scols = Math.max(1,
                (int) Math.round(dim.width() / dim.height()));
        int lods = 1 << lod;
        int rows = lods * Math.max(1,
                (int) Math.round(dim.height() / dim.width()));
        double lx = x + 0;
        double ly = y + 0;
        // Row 0 is at the top: y runs down from dim.minY + height. At each lod, the number of
        // columns and rows is multiplied by 2^lod.
        lx = dim.minX
                + dim.width() * (lx / (scols * lods));
        ly = dim.minY
                + dim.height() * (1 - ly / rows);
        double hx = x + 1;
        double hy = y + 1;
        hx = dim.minX
                + dim.width() * (hx / (scols * lods));
        hy = dim.minY
                + dim.height() * (1 - hy / rows);
        return new Bounds(lx, ly, hx, hy);
    }

}
