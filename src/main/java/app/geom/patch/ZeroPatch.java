package app.geom.patch;

import f.d.a.b.i_2;

/**
 * Field that samples to zero everywhere and builds no geometry.
 */
public class ZeroPatch extends DistanceField {

  public ZeroPatch() {
    super(0, true);
  }

  @Override
  public void prepare(i_2 geom) {

    // Ignored.
  }

  @Override
  public double sample(double x, double y) {

    return 0;
  }
}
