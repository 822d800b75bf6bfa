/*
 * Immutable double vector with an optional third component. The 2D methods read only x and y, and
 * lerp, subtract and normalized2D return results with z set to 0.
 */
package app.geometry;

public class Vector2D
{
    public final double x;

    public final double y;

    public final double z;

    public Vector2D()
    {
        this(0.0,0.0,0.0);
    }
    
    public Vector2D(double x, double y)
    {
        this(x, y, 0.0);
    }

    public Vector2D(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceTo(Vector2D other)
    {
        double dx = other.x - x;
        double dy = other.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double length2D()
    {
        return Math.sqrt(x * x + y * y);
    }

    public double length()
    {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vector2D normalized2D()
    {
        // A zero-length vector yields NaN components, since 0 / 0 is NaN.
        double len = length2D();
        return new Vector2D(x / len, y / len);
    }

    public Vector2D normalized()
    {
        double len = length();
        return new Vector2D(x / len, y / len, z / len);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
        {
            return false;
        }
        if(Vector2D.class != obj.getClass())
        {
            return false;
        }
        Vector2D other = (Vector2D) obj;
        // Compares all three components exactly, so values that differ only by rounding are
        // unequal.
        return this.x == other.x && this.y == other.y && this.z == other.z;
    }

    public Vector2D lerp(Vector2D other, float fraction)
    {
    	// Example: from (0, 0) toward (10, 4) with fraction 0.25 gives (2.5, 1).
    	return new Vector2D(x + fraction * (other.x - x), y + fraction * (other.y - y));
    }
    
    public Vector2D subtract(Vector2D other)
    {
        return new Vector2D(x - other.x, y - other.y);
    }

 @Override
 public int hashCode()
 {
  // Hashes the same text that toString prints, so the hash depends on all three components.
  return toString().hashCode();
 }

 @Override
 public String toString()
 {
  return "Vector [x=" + x + ", y=" + y + ", z=" + z + "]";
 }
}
