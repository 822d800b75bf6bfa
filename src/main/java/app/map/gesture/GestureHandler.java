/*
 * Turns Android touch events into camera moves on a MapController, driven by one mode field that
 * onTouchEvent switches on. Down events set the starting mode, each move event goes to the handler
 * for the current mode, and handleTwoFingerMove promotes the undecided two-finger mode to tilt,
 * rotate, zoom or combined rotate-zoom. Each camera handler reads eye, focus and up under the
 * controller lock, transforms them from the fingers' change since the previous event, and pushes
 * the result with updateCamera. The pan, rotate and zoom handlers then re-pick the map anchors,
 * while tilt rolls firstStart forward. While idle, move and release events go to a FlingThread
 * when it is tracking.
 */
package app.map.gesture;

import android.view.MotionEvent;

import app.geometry.GestureConfig;
import app.geometry.MapModel;
import app.geometry.Vec2;
import app.geometry.Point3D;
import app.geometry.Vector2D;
import app.geometry.Vector3D;
import app.geometry.ZoomRange;
import app.map.gesture.fling.FlingThread;
import app.graphics.ArrayUtils;
import app.graphics.MathUtils;
import app.graphics.PolygonUtils;
import app.map.render.MapController;
import app.projection.Projection;

/**
 * Translates touch events into panning, tilting, rotating and zooming of the map camera.
 */
public class GestureHandler implements GestureListener {
  private final MapController mapController;
  /**
   * Map state and its projection are cached here and refreshed by resetState; the projection
   * supplies normals, local frames, distances and view rotations.
   */
  private Projection mapState;
  private projection.Projection projection;
  /**
   * settings and config refer to the same options object, both taken from model.options in the
   * constructor.
   */
  private GestureConfig settings;
  private GestureConfig config;

  /**
   * Screen positions where each finger's current step began; handleTwoFingerMove measures deltas
   * from them and resets them while undecided, and handleTilt uses firstStart.y as the previous
   * finger height.
   */
  private Vec2 firstStart = new Vec2();
  private Vec2 secondStart = new Vec2();
  /**
   * Map points under the first and second finger at the previous event; handlers compare fresh
   * picks against them and then overwrite them, so each move applies only the change since the
   * last event.
   */
  private Point3D firstPoint;
  private Point3D secondPoint;
  /**
   * Map point under the midpoint of the two fingers, picked when rotate or zoom is chosen and used
   * as the pivot for both.
   */
  private Point3D midPoint;
  /**
   * Screen vector from first to second finger at the previous rotate or zoom event, fed to
   * skewRatio to switch between those two modes.
   */
  private Vec2 lastDelta = new Vec2();
  /**
   * Running totals per finger: x and y add up signed movement and z adds up path length, used to
   * classify a two-finger gesture.
   */
  private Vec2 firstOffset = new Vec2();
  private Vec2 secondOffset = new Vec2();
  public FlingThread flingThread;
  // 0 pan, 1 two fingers undecided, 2 tilt, 3 rotate, 4 zoom, 5 rotate and zoom, 6 idle
  private int mode = 6;
  private boolean flingOnRelease = false;

  public GestureHandler(MapController mapController, MapModel model) {
    this.mapController = mapController;
    this.mapState = mapController.getMapState();
    this.projection = mapState.getProjection();
    this.settings = model.options;
    this.config = model.options;
    // The fling thread is created here; ensureFlingThread replaces it once it is no longer alive.
    flingThread = new FlingThread(this, config);
  }

  /**
   * Compares the angle between two finger vectors with their change in length;
   * larger values mean more rotation than scaling.
   */
  private float skewRatio(double ax, double ay, double bx, double by) {
    // A zero vector would divide by zero below, so it returns 1 instead.
    if ((ax == 0 && ay == 0) || (bx == 0 && by == 0)) return 1;
    // current is the dot product over a's squared length, i.e. how much b scales a along a's
    // direction.
    double current = Math.abs(ax * bx + ay * by) / (ax * ax + ay * ay);
    // The sine of the angle between the vectors is divided by how far the scale departs from 1
    // either way. Example: a=(100,0), b=(110,0) gives current 1.1, gap 0.1 and sine 0, so 0 (pure
    // scaling); b=(100,10) gives current 1 and gap 0, so the sine 0.0995 over 0 gives positive
    // infinity.
    double dominantGap = Math.abs(
        (ay * bx - ax * by) / Math.sqrt(ax * ax + ay * ay) / Math.sqrt(bx * bx + by * by)) / Math.max(1 / current - 1, current - 1);
    return (float) dominantGap;
  }

  /**
   * Builds a 4x4 matrix that rotates by degrees about the surface normal at pivot, keeping the
   * pivot (converted by toCenter) fixed: translate to origin, rotate, then add the pivot back into
   * elements 12 to 14, the translation part.
   */
  private double[] rotationAroundPoint(Point3D pivot, float degrees) {
    Point3D focus = mapState.toCenter(pivot);
    double[] toOrigin = new double[16];
    ArrayUtils.setTranslation(toOrigin, -focus.x, -focus.y, -focus.z);
    Vector3D surfaceNormal = projection.getNormal(pivot);
    double[] rotation = new double[16];
    ArrayUtils.setRotation(rotation, surfaceNormal.x, surfaceNormal.y, surfaceNormal.z, degrees);
    double[] result = new double[16];
    ArrayUtils.multiplyMatrices(result, 0, rotation, 0, toOrigin, 0);
    result[12] += focus.x;
    result[13] += focus.y;
    result[14] += focus.z;
    return result;
  }

  /**
   * Same construction with an explicit axis, normalised here, and the pivot used as given; a
   * zero-length axis returns identity so no division by zero occurs.
   */
  private double[] axisRotationMatrix(Point3D pivot, Vector3D axis, float degrees) {
    double length = axis.length();
    if (length == 0) {
      double[] identity = new double[16];
      ArrayUtils.setIdentity(identity, 0);
      return identity;
    }
    double[] toOrigin = new double[16];
    ArrayUtils.setTranslation(toOrigin, -pivot.x, -pivot.y, -pivot.z);
    double[] rotation = new double[16];
    ArrayUtils.setRotation(rotation, axis.x / length, axis.y / length, axis.z / length, degrees);
    double[] result = new double[16];
    ArrayUtils.multiplyMatrices(result, 0, rotation, 0, toOrigin, 0);
    result[12] += pivot.x;
    result[13] += pivot.y;
    result[14] += pivot.z;
    return result;
  }

  /**
   * Returns the projection's rotation moving from toward to by amount; pan passes 1.0 to move
   * fully, zoom passes 1 - zoomFactor.
   */
  private double[] interpolateView(Point3D from, Point3D to, double amount) {
    return projection.getRotation(from, to, amount);
  }

  /**
   * Clamps the index to the last pointer, so with one finger down index 1 reads pointer 0 instead
   * of throwing.
   */
  private static float pointerX(MotionEvent event, int index) {
    return event.getX(Math.min(index, event.getPointerCount() - 1));
  }

  private static float pointerY(MotionEvent event, int index) {
    return event.getY(Math.min(index, event.getPointerCount() - 1));
  }

  /**
   * Applies pan, then rotation about firstPoint, then zoom toward firstPoint in one camera update,
   * from both fingers' movement since the previous event.
   */
  private void handlePinchRotateZoom(float x1, float y1, float x2, float y2) {
    Point3D target;
    Point3D eye;
    Vector3D up;
    float resolution;
    // The lock makes the camera values read together; finally releases it even if a getter throws.
    mapController.setLocked(true);
    try {
      eye = mapController.getCameraPosition();
      target = mapController.getFocusPoint();
      up = mapController.getUpVector();
      resolution = mapController.getGroundResolution();
    } finally {
      mapController.setLocked(false);
    }

    Point3D selected1 = pickPoint(x1, y1, 0.45f);
    Point3D selected2 = pickPoint(x2, y2, 0.45f);
    // The camera changes only when both fingers hit the map now and at the previous event;
    // otherwise only the anchors are refreshed below.
    if (selected1 != null && selected2 != null && firstPoint != null && secondPoint != null) {
      // Moves the view so the point now under the first finger goes back to where it was, i.e. the
      // map follows the finger.
      double[] transform = interpolateView(selected1, firstPoint, 1.0);
      target = PolygonUtils.transformPoint(target, transform);
      eye = PolygonUtils.transformPoint(eye, transform);
      up = PolygonUtils.transformVector(up, transform);

      if (settings.isRotationEnabled()) {
        Vector3D currentSegment = new Vector3D(selected1, selected2);
        Vector3D previousSegment = new Vector3D(firstPoint, secondPoint);
        double lengthProduct = currentSegment.length() * previousSegment.length();
        if (lengthProduct > 0) {
          // acos gives only 0 to pi, so the sign comes from whether the cross product of the
          // segments points along the local normal at firstPoint.
          Vector3D planeNormal = PolygonUtils.transformVector(new Vector3D(0, 0, 1), projection.getLocalFrame(firstPoint));
          Vector3D shortestRotation = Vector3D.cross(currentSegment, previousSegment);
          // Clamping keeps acos from returning NaN when rounding pushes the cosine just past 1.
          double rotation = Math.acos(MathUtils.clamp(
              (currentSegment.x * previousSegment.x + currentSegment.y * previousSegment.y + currentSegment.z * previousSegment.z) / lengthProduct,
              -1, 1));
          rotation *= -Math.signum(Vector3D.dot(planeNormal, shortestRotation));
          // Radians are converted to degrees, which rotationAroundPoint takes.
          transform = rotationAroundPoint(firstPoint, (float) rotation * (float) (180.0 / Math.PI));
          target = PolygonUtils.transformPoint(target, transform);
          eye = PolygonUtils.transformPoint(eye, transform);
          up = PolygonUtils.transformVector(up, transform);
        }
      }

      double currentDistance = projection.distance(selected1, selected2);
      double previousDistance = projection.distance(firstPoint, secondPoint);
      double currentZoom = new Vector2D(eye.x - target.x, eye.y - target.y, eye.z - target.z).length();
      if (currentZoom > 0 && currentDistance > 0 && previousDistance > 0) {
        // Spreading the fingers makes currentDistance larger, so a factor below 1 shortens the
        // eye-to-target distance. Example: previous 200, current 400 gives 0.5.
        double zoomFactor = previousDistance / currentDistance;
        ZoomRange zoomRange = settings.getZoomRange();
        // Allowed eye distances come from resolution divided by powers of two of the zoom range;
        // zoomRange.min gives the largest. Example: resolution 1000 and min 2 give 250, so a
        // scaled distance of 300 is cut to exactly 250.
        float maximumResolution = resolution / (float) Math.pow(2, zoomRange.min);
        double scaledZoom = currentZoom * zoomFactor;
        if (scaledZoom > maximumResolution) zoomFactor = maximumResolution / currentZoom;
        else {
          float minimumResolution = resolution / (float) Math.pow(2, zoomRange.max);
          if (scaledZoom < minimumResolution) zoomFactor = minimumResolution / currentZoom;
        }

        // Moves the target toward firstPoint by 1 - zoomFactor so the zoom centres on the finger,
        // then scales the eye offset from the target by zoomFactor.
        transform = interpolateView(target, firstPoint, 1.0 - zoomFactor);
        target = PolygonUtils.transformPoint(target, transform);
        eye = PolygonUtils.transformPoint(eye, transform);
        up = PolygonUtils.transformVector(up, transform);
        eye = new Point3D(target.x + (eye.x - target.x) * zoomFactor,
            target.y + (eye.y - target.y) * zoomFactor,
            target.z + (eye.z - target.z) * zoomFactor);
      }
      mapController.updateCamera(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, true, true, true);
    }

    // Anchors are re-picked after the camera moved, so the next event measures from the new view.
    firstPoint = pickPoint(x1, y1, 0.45f);
    secondPoint = pickPoint(x2, y2, 0.45f);
  }

  /**
   * Classifies the undecided two-finger gesture, and once decided stores the anchors the chosen
   * handler needs.
   */
  private void handleTwoFingerMove(float x1, float y1, float x2, float y2) {
    // Fingers more than 360 pixels apart vertically go straight to combined mode; tilt needs them
    // roughly level.
    if (Math.abs(y1 - y2) > 360.0f) mode = 5;
    else {
      double firstDx = x1 - firstStart.x;
      double firstDy = y1 - firstStart.y;
      // Totals grow per event because the default branch below resets firstStart after each
      // undecided move.
      firstOffset.set(firstOffset.x + firstDx, firstOffset.y + firstDy, firstOffset.z + Math.sqrt(firstDx * firstDx + firstDy * firstDy));

      double secondDx = x2 - secondStart.x;
      double secondDy = y2 - secondStart.y;
      secondOffset.set(secondOffset.x + secondDx, secondOffset.y + secondDy,
          secondOffset.z + Math.sqrt(secondDx * secondDx + secondDy * secondDy));

      // Vertical totals of opposite sign, or one of them zero, after 10 pixels of travel mean a
      // pinch or twist, not a tilt.
      if ((firstOffset.z > 10 || secondOffset.z > 10) && firstOffset.y * secondOffset.y <= 0) {
        mode = 5;
      }

      // After 30 pixels, if either finger moved more sideways than up or down (cosine over 0.707,
      // about 45 degrees), choose combined; otherwise both move vertically together and it is a
      // tilt.
      if (mode == 1 && (firstOffset.z > 30 || secondOffset.z > 30)) {
        float firstMagnitude = (float) (firstOffset.x / Math.sqrt(firstOffset.x * firstOffset.x + firstOffset.y * firstOffset.y));
        float secondMagnitude = (float) (secondOffset.x / Math.sqrt(secondOffset.x * secondOffset.x + secondOffset.y * secondOffset.y));
        if (Math.abs(firstMagnitude) > 0.707f || Math.abs(secondMagnitude) > 0.707f) mode = 5;
        else mode = 2;
      }
    }

    // With combined pinch off, combined is split into rotate or zoom by comparing the skew of the
    // start and current finger vectors with 2^rotationBias * 0.75; bias 0 gives 0.75.
    if (mode == 5 && !config.isCombinedPinchEnabled()) {
      float skew = skewRatio(firstStart.x - secondStart.x, firstStart.y - secondStart.y,
          x2 - x1, y2 - y1);
      double threshold = Math.pow(2, config.getRotationBias()) * 0.75;
      if (skew > threshold) mode = 3;
      else mode = 4;
    }

    // Rotate and zoom need both anchors, the midpoint pivot and lastDelta; combined needs only the
    // anchors; undecided and tilt reset the start positions so deltas stay per event.
    switch (mode) {
      case 3:
      case 4:
        firstPoint = pickPoint(x1, y1, 0.45f);
        secondPoint = pickPoint(x2, y2, 0.45f);
        midPoint = pickPoint(0.5 * (x1 + x2), 0.5 * (y1 + y2), 0.45f);
        lastDelta.set(x2 - x1, y2 - y1);
        break;
      case 5:
        firstPoint = pickPoint(x1, y1, 0.45f);
        secondPoint = pickPoint(x2, y2, 0.45f);
        break;
      default:
        firstStart.set(x1, y1);
        secondStart.set(x2, y2);
        break;
    }
  }

  /**
   * Rotates about midPoint by the angle the finger segment turned since the last event, leaving
   * the camera distance alone.
   */
  private void handlePinchRotate(float x1, float y1, float x2, float y2) {
    float skew = skewRatio(lastDelta.x, lastDelta.y, x2 - x1, y2 - y1);
    double threshold = Math.pow(2, config.getRotationBias() * 0.5f) * 0.25;
    // Below 2^(bias/2)*0.25 it hands off to zoom, and zoom hands back only above 2^(bias/2)*3, so
    // the gap keeps the mode from flipping each event; with bias 0 these are 0.25 and 3.
    if (skew < threshold) {
      mode = 4;
      handlePinchZoom(x1, y1, x2, y2);
      return;
    }

    Point3D target, eye;
    Vector3D up;

    mapController.setLocked(true);
    try {
      eye = mapController.getCameraPosition();
      target = mapController.getFocusPoint();
      up = mapController.getUpVector();
    } finally {
      mapController.setLocked(false);
    }

    Point3D selected1 = pickPoint(x1, y1, 0.45f);
    Point3D selected2 = pickPoint(x2, y2, 0.45f);
    // When rotation is disabled or any pick misses, the camera stays put but anchors and lastDelta
    // are still refreshed.
    if (selected1 != null && selected2 != null && firstPoint != null && secondPoint != null && midPoint != null
        && settings.isRotationEnabled()) {
      Vector3D currentSegment = new Vector3D(selected1, selected2);
      Vector3D previousSegment = new Vector3D(firstPoint, secondPoint);
      double lengthProduct = currentSegment.length() * previousSegment.length();
      if (lengthProduct > 0) {
        // The normal is taken at midPoint, the same point the rotation pivots on.
        Vector3D planeNormal = PolygonUtils.transformVector(new Vector3D(0, 0, 1), projection.getLocalFrame(midPoint));
        Vector3D shortestRotation = Vector3D.cross(currentSegment, previousSegment);
        double rotation = Math.acos(MathUtils.clamp(
            (currentSegment.x * previousSegment.x + currentSegment.y * previousSegment.y + currentSegment.z * previousSegment.z) / lengthProduct,
            -1, 1));
        rotation *= -Math.signum(Vector3D.dot(planeNormal, shortestRotation));
        double[] transform = rotationAroundPoint(midPoint, (float) rotation * (float) (180.0 / Math.PI));
        target = PolygonUtils.transformPoint(target, transform);
        eye = PolygonUtils.transformPoint(eye, transform);
        up = PolygonUtils.transformVector(up, transform);
        mapController.updateCamera(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, true, false, false);
      }
    }

    firstPoint = pickPoint(x1, y1, 0.45f);
    secondPoint = pickPoint(x2, y2, 0.45f);
    // lastDelta is updated so the next skew check compares against this event only.
    lastDelta.set(x2 - x1, y2 - y1);
  }

  /**
   * Zooms toward midPoint by the ratio of old to new finger distance on the map, clamped to the
   * zoom range, with no pan or rotation.
   */
  private void handlePinchZoom(float x1, float y1, float x2, float y2) {
    float skew = skewRatio(lastDelta.x, lastDelta.y, x2 - x1, y2 - y1);
    double threshold = Math.pow(2, config.getRotationBias() * 0.5f) * 3.0;
    // The handoff cannot loop: with the same skew and lastDelta, rotate calls zoom only below 0.25
    // times the factor and zoom calls rotate only above 3 times it.
    if (skew > threshold) {
      mode = 3;
      handlePinchRotate(x1, y1, x2, y2);
      return;
    }

    Point3D target, eye;
    Vector3D up;

    float resolution;
    mapController.setLocked(true);
    try {
      eye = mapController.getCameraPosition();
      target = mapController.getFocusPoint();
      up = mapController.getUpVector();
      resolution = mapController.getGroundResolution();
    } finally {
      mapController.setLocked(false);
    }

    Point3D selected1 = pickPoint(x1, y1, 0.45f);
    Point3D selected2 = pickPoint(x2, y2, 0.45f);
    if (selected1 != null && selected2 != null && firstPoint != null && secondPoint != null && midPoint != null) {
      double currentDistance = projection.distance(selected1, selected2);
      double previousDistance = projection.distance(firstPoint, secondPoint);
      double currentZoom = new Vector2D(eye.x - target.x, eye.y - target.y, eye.z - target.z).length();
      if (currentZoom > 0 && currentDistance > 0 && previousDistance > 0) {
        double zoomFactor = previousDistance / currentDistance;
        ZoomRange zoomRange = settings.getZoomRange();
        float maximumResolution = resolution / (float) Math.pow(2, zoomRange.min);
        double scaledZoom = currentZoom * zoomFactor;
        if (scaledZoom > maximumResolution) zoomFactor = maximumResolution / currentZoom;
        else {
          float minimumResolution = resolution / (float) Math.pow(2, zoomRange.max);
          if (scaledZoom < minimumResolution) zoomFactor = minimumResolution / currentZoom;
        }

        // Here the zoom centres on midPoint, picked when the mode was chosen, rather than on the
        // first finger.
        double[] transform = interpolateView(target, midPoint, 1.0 - zoomFactor);
        target = PolygonUtils.transformPoint(target, transform);
        eye = PolygonUtils.transformPoint(eye, transform);
        up = PolygonUtils.transformVector(up, transform);
        eye = new Point3D(target.x + (eye.x - target.x) * zoomFactor,
            target.y + (eye.y - target.y) * zoomFactor,
            target.z + (eye.z - target.z) * zoomFactor);
        mapController.updateCamera(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, false, false, true);
      }
    }

    firstPoint = pickPoint(x1, y1, 0.45f);
    secondPoint = pickPoint(x2, y2, 0.45f);
    lastDelta.set(x2 - x1, y2 - y1);
  }

  /**
   * Tilts the camera about the target around the axis across the view direction and up vector, by
   * the vertical movement since the last event.
   */
  private void handleTilt(float x, float y) {
    Point3D target, eye;
    Vector3D up;
    float currentTilt;
    mapController.setLocked(true);
    try {
      eye = mapController.getCameraPosition();
      target = mapController.getFocusPoint();
      up = mapController.getUpVector();
      currentTilt = mapController.getTilt();
    } finally {
      mapController.setLocked(false);
    }

    Vector3D rotationAxis = Vector3D.cross(new Vector3D(eye, target), up);
    ZoomRange tiltRange = settings.getTiltRange();
    // 0.2 degrees of tilt per pixel of vertical movement
    float unclampedTilt = (float) ((y - firstStart.y) * 0.003490658476948738 * 57.295780181884766) + currentTilt;
    // The absolute tilt is clamped and only the difference applied, so moving past a limit turns
    // by zero. Example: current 50, max 60, unclamped 65 gives a 10-degree turn.
    float clampedTilt = MathUtils.clampFloat(unclampedTilt, tiltRange.min, tiltRange.max);
    double[] transform = axisRotationMatrix(target, rotationAxis, clampedTilt - currentTilt);
    target = PolygonUtils.transformPoint(target, transform);
    eye = PolygonUtils.transformPoint(eye, transform);
    up = PolygonUtils.transformVector(up, transform);
    mapController.updateCamera(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, false, true, true);
    // firstStart becomes the new reference so the next event adds only its own movement.
    firstStart.set(x, y);
  }

  /**
   * Keeps the map point picked at the previous event under the finger by rotating the view from
   * the new pick to the old one.
   */
  private void handlePan(float x, float y) {
    Point3D target, eye;
    Vector3D up;
    mapController.setLocked(true);
    try {
      eye = mapController.getCameraPosition();
      target = mapController.getFocusPoint();
      up = mapController.getUpVector();
    } finally {
      mapController.setLocked(false);
    }

    Point3D selected = pickPoint(x, y, 0.45f);
    if (selected != null && firstPoint != null) {
      double[] transform = interpolateView(selected, firstPoint, 1.0);
      target = PolygonUtils.transformPoint(target, transform);
      eye = PolygonUtils.transformPoint(eye, transform);
      up = PolygonUtils.transformVector(up, transform);
      mapController.updateCamera(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, true, false, false);
    }

    firstPoint = pickPoint(x, y, 0.45f);
  }

  /**
   * Converts a screen position to the map point under it through the controller; the camera
   * handlers treat a null result as a miss and skip the move.
   */
  private Point3D pickPoint(double x, double y, float yCenter) {
    return mapController.screenToMapPoint(x, y, false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Thread.currentThread().setPriority(7);
    // x and y are pointer 0; second-finger coordinates are read through pointerX and pointerY at
    // index 1.
    float x = event.getX();
    float y = event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        switch (mode) {
          case 0:
            handlePan(x, y);
            break;
          case 1:
            handleTwoFingerMove(x, y, pointerX(event, 1), pointerY(event, 1));
            break;
          case 2:
            handleTilt(x, y);
            break;
          case 3:
            handlePinchRotate(x, y, pointerX(event, 1), pointerY(event, 1));
            break;
          case 4:
            handlePinchZoom(x, y, pointerX(event, 1), pointerY(event, 1));
            break;
          case 5:
            handlePinchRotateZoom(x, y, pointerX(event, 1), pointerY(event, 1));
            break;
          case 6:
            if (flingThread.isTracking()) flingThread.onMove(x, y);
            break;
        }
        break;
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        // A new finger while panning starts two-finger classification; secondStart is zeroed here,
        // unlike the pointer-2 path, which records the second finger.
        if (mode == 0) {
          firstOffset.set(0, 0, 0);
          secondOffset.set(0, 0, 0);
          firstStart.set(x, y, 0);
          secondStart.set(0, 0, 0);
          mode = 1;
        } else if (mode == 6) {
          // Marks that this touch began from idle, so the fling starts on release only for these
          // touches.
          flingOnRelease = true;
          mapController.stopFling();
          mapController.stopRotation();
          if (!flingThread.isTracking()) flingThread.startTracking();
          flingThread.onDown(x, y);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // Release while panning returns to idle; release in a two-finger mode falls back to pan
        // anchored under pointer index 1, or 0 if only one remains, then starts rotation on the
        // controller.
        switch (mode) {
          case 0:
            if (flingOnRelease) mapController.startFling();
            mode = 6;
            break;
          case 1:
          case 2:
          case 3:
          case 4:
            firstPoint = pickPoint(pointerX(event, 1), pointerY(event, 1), 0.45f);
            mode = 0;
            mapController.startRotation();
            break;
          case 5:
            // Combined mode reuses its last second-finger anchor as the pan anchor instead of
            // picking again.
            firstPoint = secondPoint;
            mode = 0;
            mapController.startRotation();
            break;
          case 6:
            if (flingThread.isTracking()) flingThread.onUp();
            break;
        }
        break;
      // Cancel works like release, but does not call endGesture. It ends every finger, so a
      // two-finger gesture goes back to idle, not to pan.
      case MotionEvent.ACTION_CANCEL:
        switch (mode) {
          case 0:
            if (flingOnRelease) mapController.startFling();
            mode = 6;
            break;
          case 1:
          case 2:
          case 3:
          case 4:
            firstPoint = pickPoint(pointerX(event, 1), pointerY(event, 1), 0.45f);
            mode = 6;
            break;
          case 5:
            firstPoint = secondPoint;
            mode = 6;
            break;
          case 6:
            if (flingThread.isTracking()) flingThread.onUp();
            break;
        }
        break;
      // Second finger down: from pan it records both starts and enters classification; from idle
      // it goes to a tracking fling thread or starts a two-finger gesture.
      case MotionEvent.ACTION_POINTER_2_DOWN: {
        float secondX = pointerX(event, 1);
        float secondY = pointerY(event, 1);
        // A second finger means this is not a single-finger pan, so no fling starts when it
        // lifts.
        flingOnRelease = false;
        mapController.stopRotation();
        switch (mode) {
          case 0:
            firstOffset.set(0, 0, 0);
            secondOffset.set(0, 0, 0);
            firstStart.set(x, y, 0);
            secondStart.set(secondX, secondY, 0);
            mode = 1;
            break;
          case 6:
            if (flingThread.isTracking()) flingThread.onPointerDown(secondX, secondY);
            else startTwoFingerGesture(x, y, secondX, secondY);
            break;
        }
        break;
      }
      // Second finger up: the remaining finger keeps panning, anchored at pointer 0, except in
      // combined mode, which keeps firstPoint from the last event.
      case MotionEvent.ACTION_POINTER_2_UP:
        switch (mode) {
          case 1:
          case 2:
          case 3:
          case 4:
            firstPoint = pickPoint(x, y, 0.45f);
            mode = 0;
            mapController.startRotation();
            break;
          case 5:
            mode = 0;
            mapController.startRotation();
            break;
          case 6:
            if (flingThread.isTracking()) flingThread.onPointerUp();
            break;
        }
        break;
    }
    return true;
  }

  @Override
  public void resetState() {
    // Re-reads map state and projection so a projection change on the controller takes effect, and
    // returns to idle with fling-on-release cleared.
    this.mapState = mapController.getMapState();
    this.projection = mapState.getProjection();
    this.mode = 6;
    this.flingOnRelease = false;
  }

  @Override
  public void cancelAnimation() {
    // ensureFlingThread creates a new thread once this one is no longer alive.
    flingThread.cancelFling();
    flingThread.quit();
  }

  @Override
  public void onLongPress(float x, float y) {
    mapController.onLongPress(x, y);
    // After the controller handles the long press, the handler enters pan anchored at the pressed
    // point, so a following move drags the map.
    setPanAnchor(x, y);
  }

  @Override
  public void ensureFlingThread() {
    if (!flingThread.isAlive()) flingThread = new FlingThread(this, config);
  }

  @Override
  public void onClick(float x, float y) {
    mapController.onClick(x, y);
  }

  @Override
  public void zoomOut() {
    if (config.isZoomOutEnabled()) mapController.zoomBy(-1, 300);
  }

  @Override
  public void zoomInAt(float x, float y) {
    if (!config.isZoomInEnabled()) return;
    // With no map point under the tap nothing happens; otherwise it zooms in one step and animates
    // the focus to the tapped point with the same duration argument.
    Point3D center = mapController.screenToMapPoint(x, y, false);
    if (center == null) return;

    mapController.zoomBy(1, 300);
    mapController.animateFocus(center.x, center.y, center.z, 300, false);
  }

  @Override
  public void startTwoFingerGesture(float x1, float y1, float x2, float y2) {
    // Same reset as the pointer-2-down path from pan: clears the offsets, records both starts and
    // enters undecided mode.
    firstOffset.set(0, 0, 0);
    secondOffset.set(0, 0, 0);
    firstStart.set(x1, y1, 0);
    secondStart.set(x2, y2, 0);
    mode = 1;
  }

  @Override
  public void setPanAnchor(float x, float y) {
    // A miss leaves firstPoint null, in which case handlePan only re-picks on the next move.
    firstPoint = pickPoint(x, y, 0.45f);
    mode = 0;
  }

}
