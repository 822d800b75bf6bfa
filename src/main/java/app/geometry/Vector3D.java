/*
 * Immutable 3D double vector. It can be built from coordinates, from another object's x, y and z,
 * or as the difference between two points, and it offers cross and dot products.
 */
package app.geometry;

public class Vector3D
{
    public final double x;

    public final double y;

    public final double z;

    public Vector3D()
    {
        this(0.0,0.0,0.0);
    }

    public Vector3D(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // cast
    public Vector3D(Vec2 coords)
    {
        x = coords.x;
        y = coords.y;
        z = coords.z;
    }

    /**
     * Points from p1 to p2: p1 (1, 1, 0) and p2 (4, 5, 0) give (3, 4, 0), whose length is 5.
     */
    public Vector3D(Point3D p1, Point3D p2)
    {
        x = p2.x - p1.x;
        y = p2.y - p1.y;
        z = p2.z - p1.z;
    }

    public Vector3D(Vector3D vector)
    {
        x = vector.x;
        y = vector.y;
        z = vector.z;
    }

    public static Vector3D cross(Vector3D a, Vector3D b)
    {
        // Right-handed cross product; for example (1, 0, 0) × (0, 1, 0) gives (0, 0, 1).
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public static double dot(Vector3D a, Vector3D b)
    {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public double length()
    {
        return Math.sqrt(x * x + y * y + z * z); 
    }

    public Vector3D normalized()
    {
        // A zero length makes every component NaN.
        double len = length();
        return new Vector3D(x / len, y / len, z / len);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
        {
            return false;
        }
        if(Vector3D.class != obj.getClass())
        {
            return false;
        }
        Vector3D other = (Vector3D) obj;
        return this.x == other.x && this.y == other.y && this.z == other.z;
    }
     
    @Override
    public int hashCode()
    {
        // Derived from the toString text, which covers all three components.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return "Vector3D [x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
