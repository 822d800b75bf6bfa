/*
 * A patch whose field is zero everywhere, with scale 0 and no prepared state.
 */
package app.geom.patch;

import org.locationtech.jts.geom.Geometry;

public class ZeroPatch extends DistanceField {

  public ZeroPatch() {
    super(0, true);
  }

  @Override
  public void prepare(Geometry geom) {

    // Ignored.
  }

  @Override
  public double sample(double x, double y) {

    return 0;
  }
}
