package app.graphics;

import android.opengl.Matrix;

public class ArrayUtils {
    // Shared work area: [0..15] combined matrix, [16..19] input vector, [20..23] result vector, [32..47] second matrix
    private static final double[] scratch = new double[64];

    public static void copyDoubles(double[] dst, int dstOfs, double[] src, int srcOfs) {
        for (int i = 0; i < 16; ++i) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    public static void copyFloats(float[] dst, int dstOfs, float[] src, int srcOfs) {
        for (int i = 0; i < 16; ++i) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    /**
     * Each double is narrowed to float, so precision beyond float is lost.
     */
    public static void toFloats(float[] dst, int dstOfs, double[] src, int srcOfs) {
        for (int i = 0; i < 16; ++i) {
            dst[dstOfs + i] = (float) src[srcOfs + i];
        }
    }

    public static void toDoubles(double[] dst, int dstOfs, float[] src, int srcOfs) {
        for (int i = 0; i < 16; ++i) {
            dst[dstOfs + i] = src[srcOfs + i];
        }
    }

    // Only the non-constant entries are written
    public static void setFrustum(float[] m, double l, double r, double b, double t, double n, double f) {
        // fn is 1/(n-f), which is negative for n < f. With n=1, f=3, fn=-0.5, so m[10]=-2 and
        // m[14]=2*3*1*-0.5=-3; the entries left unwritten must already hold the values the caller
        // wants.
        double rl = 1 / (r - l);
        double tb = 1 / (t - b);
        double fn = 1 / (n - f);
        m[ 0] = (float) (2.0 * n * rl);
        m[ 5] = (float) (2.0 * n * tb);
        m[ 8] = (float) ((r + l) * rl);
        m[ 9] = (float) ((t + b) * tb);
        m[10] = (float) ((f + n) * fn);
        m[14] = (float) (2.0 * f * n * fn);
    }

    /**
     * Uses the cofactor method: o collects the cofactors of the transposed input, which form the
     * adjugate, and scaling it by 1/det gives the inverse. Returns true and writes 16 values at
     * dstOfs, or returns false when det is exactly 0.
     */
    public static boolean invertMatrix(double[] dst, int dstOfs, double[] src, int srcOfs) {
        // Work on the transpose; t holds pairwise products shared by the cofactors
        double[] mt = new double[16];
        transposeInto(mt, src, srcOfs);

        double[] t = new double[12];
        t[0] = mt[10] * mt[15];
        t[1] = mt[14] * mt[11];
        t[2] = mt[9] * mt[15];
        t[3] = mt[13] * mt[11];
        t[4] = mt[9] * mt[14]; 
        t[5] = mt[13] * mt[10]; 
        t[6] = mt[8] * mt[15];
        t[7] = mt[12] * mt[11]; 
        t[8] = mt[8] * mt[14]; 
        t[9] = mt[12] * mt[10]; 
        t[10] = mt[8] * mt[13]; 
        t[11] = mt[12] * mt[9]; 

        double[] o = new double[16];
        o[0] = t[0] * mt[5] + t[3] * mt[6] + t[4] * mt[7];
        o[0] -= t[1] * mt[5] + t[2] * mt[6] + t[5] * mt[7];
        o[1] = t[1] * mt[4] + t[6] * mt[6] + t[9] * mt[7];
        o[1] -= t[0] * mt[4] + t[7] * mt[6] + t[8] * mt[7];
        o[2] = t[2] * mt[4] + t[7] * mt[5] + t[10] * mt[7];
        o[2] -= t[3] * mt[4] + t[6] * mt[5] + t[11] * mt[7];
        o[3] = t[5] * mt[4] + t[8] * mt[5] + t[11] * mt[6];
        o[3] -= t[4] * mt[4] + t[9] * mt[5] + t[10] * mt[6];
        o[4] = t[1] * mt[1] + t[2] * mt[2] + t[5] * mt[3];
        o[4] -= t[0] * mt[1] + t[3] * mt[2] + t[4] * mt[3];
        o[5] = t[0] * mt[0] + t[7] * mt[2] + t[8] * mt[3];
        o[5] -= t[1] * mt[0] + t[6] * mt[2] + t[9] * mt[3];
        o[6] = t[3] * mt[0] + t[6] * mt[1] + t[11] * mt[3];
        o[6] -= t[2] * mt[0] + t[7] * mt[1] + t[10] * mt[3];
        o[7] = t[4] * mt[0] + t[9] * mt[1] + t[10] * mt[2];
        o[7] -= t[5] * mt[0] + t[8] * mt[1] + t[11] * mt[2];

        // t is reused here for products of the first two rows of mt, which the cofactors o[8..15]
        // need.
        t[0] = mt[2] * mt[7];
        t[1] = mt[3] * mt[6];
        t[2] = mt[1] * mt[7];
        t[3] = mt[3] * mt[5];
        t[4] = mt[1] * mt[6];
        t[5] = mt[2] * mt[5];
        t[6] = mt[0] * mt[7];
        t[7] = mt[3] * mt[4];
        t[8] = mt[0] * mt[6];
        t[9] = mt[2] * mt[4];
        t[10]= mt[0] * mt[5];
        t[11]= mt[1] * mt[4];

        o[8] = t[0] * mt[13] + t[3] * mt[14] + t[4] * mt[15];
        o[8] -= t[1] * mt[13] + t[2] * mt[14] + t[5] * mt[15];
        o[9] = t[1] * mt[12] + t[6] * mt[14] + t[9] * mt[15];
        o[9] -= t[0] * mt[12] + t[7] * mt[14] + t[8] * mt[15];
        o[10] = t[2] * mt[12] + t[7] * mt[13] + t[10] * mt[15];
        o[10]-= t[3] * mt[12] + t[6] * mt[13] + t[11] * mt[15];
        o[11] = t[5] * mt[12] + t[8] * mt[13] + t[11] * mt[14];
        o[11]-= t[4] * mt[12] + t[9] * mt[13] + t[10] * mt[14];
        o[12] = t[2] * mt[10] + t[5] * mt[11] + t[1] * mt[9];
        o[12]-= t[4] * mt[11] + t[0] * mt[9] + t[3] * mt[10];
        o[13] = t[8] * mt[11] + t[0] * mt[8] + t[7] * mt[10];
        o[13]-= t[6] * mt[10] + t[9] * mt[11] + t[1] * mt[8];
        o[14] = t[6] * mt[9] + t[11] * mt[11] + t[3] * mt[8];
        o[14]-= t[10] * mt[11] + t[2] * mt[8] + t[7] * mt[9];
        o[15] = t[10] * mt[10] + t[4] * mt[8] + t[9] * mt[9];
        o[15]-= t[8] * mt[9] + t[11] * mt[10] + t[5] * mt[8];

        // Laplace expansion of the determinant along row 0 of mt, reusing the cofactors o[0..3]
        // already computed.
        double det = mt[0] * o[0] + mt[1] * o[1] + mt[2] * o[2] + mt[3] * o[3];
        // A singular matrix has no inverse: dst is left as it is.
        if (det == 0) {
            return false;
        }
        det = 1.0 / det;

        // dst is written only after all reads of src are done, so dst and src may be the same
        // region.
        for (int i = 0; i < 16; ++i) {
            dst[dstOfs + i] = o[i] * det;
        }
        return (det != 0);
    }

    /**
     * Stores mt1 * mt2 at dstOfs. Entries are written while inputs are still being read, so the
     * dst region must not overlap either input.
     */
    public static void multiplyMatrices(double[] dst, int dstOfs, double[] mt1, int mt1Ofs, double[] mt2, int mt2Ofs) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                double sum = 0;
                for (int k = 0; k < 4; ++k) {
                    sum += mt1[k * 4 + i + mt1Ofs] * mt2[j * 4 + k + mt2Ofs];
                }
                dst[j * 4 + i + dstOfs] = sum;
            }
        }
    }

    /**
     * Computes mt * vec for a 4-component column vector; dst must not overlap vec for the same
     * reason as multiplyMatrices.
     */
    public static void multiplyVector(double[] dst, int dstOfs, double[] mt, int mtOfs, double[] vec, int vecOfs) {
        for (int j = 0; j < 4; ++j) {
            double sum = 0;
            for (int k = 0; k < 4; ++k) {
                sum += mt[k * 4 + j + mtOfs] * vec[k + vecOfs];
            }
            dst[j + dstOfs] = sum;
        }
    }

    /**
     * Float counterpart of multiplyVector, handed to Android's Matrix.multiplyMV.
     */
    public static void multiplyVectorFloat(float[] dst, int dstOfs, float[] mt, int mtOfs, float[] vec, int vecOfs) {
        Matrix.multiplyMV(dst, dstOfs, mt, mtOfs, vec, vecOfs);
    }

    /**
     * Writes all 16 entries. With l=-1, r=1, rl=0.5, so m[0]=1 and m[12]=0; with n=0, f=10,
     * fn=0.1, so m[10]=-0.2 and m[14]=-1.
     */
    public static void setOrtho(float[] m, double l, double r, double b, double t, double n, double f) {
        double rl = 1 / (r - l);
        double tb = 1 / (t - b);
        double fn = 1 / (f - n);
        m[ 0] = (float) (2.0 * rl);
        m[ 1] = 0;
        m[ 2] = 0;
        m[ 3] = 0;
        m[ 4] = 0;
        m[ 5] = (float) (2.0 * tb);
        m[ 6] = 0;
        m[ 7] = 0;
        m[ 8] = 0;
        m[ 9] = 0;
        m[10] = (float) (-2.0 * fn);
        m[11] = 0;
        m[12] = (float) (-(r + l) * rl);
        m[13] = (float) (-(t + b) * tb);
        m[14] = (float) (-(f + n) * fn);
        m[15] = 1;
    }

    /**
     * Returns false and leaves dest untouched when the clip-space w is 0; otherwise it writes
     * window x, y and a depth in 0..1 at dstOfs.
     */
    public static boolean projectToWindow(double x, double y, double z, double[] modelViewMtx, int mvmOfs, float[] projectionMtx, int pmOfs, int[] viewport, int vOfs, double[] dest, int dstOfs) {
        synchronized (scratch) {
            // The projection is widened into slot 32 so that the product P * MV can go to slot 0
            // without overlapping its inputs.
            toDoubles(scratch, 32, projectionMtx, pmOfs);
            multiplyMatrices(scratch, 0, scratch, 32, modelViewMtx, mvmOfs);

            scratch[16 +  0] = x;
            scratch[16 +  1] = y;
            scratch[16 +  2] = z;
            scratch[16 +  3] = 1;
            // Multiplies (x, y, z, 1) by P * MV; the clip coordinates land at scratch[20..23].
            multiplyVector(scratch, 16 + 4, scratch, 0, scratch, 16 + 0);
            double w = scratch[16 + 7];
            if (w != 0) {
                w = 1.0 / w;
            } else {
                return false;
            }

            // Divides by w, then maps -1..1 onto the viewport. With viewport (0, 0, 800, 600) and
            // normalized x = 0, x becomes 0 + 800 * 1 * 0.5 = 400.
            dest[dstOfs + 0] = viewport[vOfs + 0] + viewport[vOfs + 2] * (scratch[16 + 4] * w + 1) * 0.5;
            dest[dstOfs + 1] = viewport[vOfs + 1] + viewport[vOfs + 3] * (scratch[16 + 5] * w + 1) * 0.5;
            // Normalized depth -1..1 maps to 0..1, so -1 gives 0 and 1 gives 1.
            dest[dstOfs + 2] = (scratch[16 + 6] * w + 1) * 0.5;
            return true;
        }
    }

    /**
     * i%4 equals i/4 only for indices 0, 5, 10 and 15, the diagonal.
     */
    public static void setIdentity(double[] mt, int mtOfs) {
        for (int i = 0; i < 16; ++i) {
            mt[i + mtOfs] = ((i % 4) == (i / 4)) ? 1 : 0;
        }
    }

    /**
     * Builds a view matrix from the unit forward vector f, the side vector s = f x up normalized,
     * and u = s x f. s, u and -f fill rows 0..2 of the rotation, which is stored by column.
     */
    public static void setLookAt(double[] m, double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ, double upX, double upY, double upZ) {
        // If eye equals center, the length is 0, s0 becomes infinite and the matrix fills with
        // NaN; the same happens at s1 when up is parallel to the forward direction.
        double s0 = 1.0 / Math.sqrt((centerX - eyeX) * (centerX - eyeX) + (centerY - eyeY) * (centerY - eyeY) + (centerZ - eyeZ) * (centerZ - eyeZ));
        double fx = (centerX - eyeX) * s0;
        double fy = (centerY - eyeY) * s0;
        double fz = (centerZ - eyeZ) * s0;
        double sx = fy * upZ - fz * upY;
        double sy = fz * upX - fx * upZ;
        double sz = fx * upY - fy * upX;
        double s1 = 1.0 / Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx *= s1;
        sy *= s1;
        sz *= s1;
        double ux = sy * fz - sz * fy;
        double uy = sz * fx - sx * fz;
        double uz = sx * fy - sy * fx;
        m[ 0] = sx;
        m[ 1] = ux;
        m[ 2] = -fx;
        m[ 3] = 0;
        m[ 4] = sy;
        m[ 5] = uy;
        m[ 6] = -fy;
        m[ 7] = 0;
        m[ 8] = sz;
        m[ 9] = uz;
        m[10] = -fz;
        m[11] = 0;
        // Column 3 holds minus the rotated eye position, so the eye maps to the origin.
        m[12] = -m[0] * eyeX - m[4] * eyeY - m[ 8] * eyeZ;
        m[13] = -m[1] * eyeX - m[5] * eyeY - m[ 9] * eyeZ;
        m[14] = -m[2] * eyeX - m[6] * eyeY - m[10] * eyeZ;
        m[15] = 1;
    }

    /**
     * Axis-angle rotation with the angle in degrees. The axis is not normalized here, so it must
     * be unit length to give a pure rotation.
     */
    public static void setRotation(double[] m, double x, double y, double z, double angle) {
        angle *= 0.01745329238474369; // degrees to radians, float-precision factor
        double s = Math.sin(angle / 2.0);
        double c = Math.cos(angle / 2.0);
        // (x, y, z) scaled by sin(angle/2), together with c = cos(angle/2), forms a quaternion
        // that the entries below expand.
        x*= s;
        y*= s;
        z*= s;
        m[ 0] = 1.0 - 2.0 * y * y - 2.0 * z * z;
        m[ 1] = 2.0 * x * y - 2.0 * z * c;
        m[ 2] = 2.0 * x * z + 2.0 * y * c;
        m[ 3] = 0;
        m[ 4] = 2.0 * x * y + 2.0 * z * c;
        m[ 5] = 1.0 - 2.0 * x * x - 2.0 * z * z;
        m[ 6] = 2.0 * y * z - 2.0 * x * c;
        m[ 7] = 0;
        m[ 8] = 2.0 * x * z - 2.0 * y * c;
        m[ 9] = 2.0 * y * z + 2.0 * x * c;
        m[10] = 1.0 - 2.0 * x * x - 2.0 * y * y;
        m[11] = 0;
        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
    }

    public static void setScale(double[] m, double x, double y, double z) {
        m[ 0] = x;
        m[ 1] = 0;
        m[ 2] = 0;
        m[ 3] = 0;
        m[ 4] = 0;
        m[ 5] = y;
        m[ 6] = 0;
        m[ 7] = 0;
        m[ 8] = 0;
        m[ 9] = 0;
        m[10] = z;
        m[11] = 0;
        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
    }

    /**
     * The offset lands in column 3, m[12..14], so it is applied after the upper 3x3 part.
     */
    public static void setTranslation(double[] m, double x, double y, double z) {
        m[ 0] = 1;
        m[ 1] = 0;
        m[ 2] = 0;
        m[ 3] = 0;
        m[ 4] = 0;
        m[ 5] = 1;
        m[ 6] = 0;
        m[ 7] = 0;
        m[ 8] = 0;
        m[ 9] = 0;
        m[10] = 1;
        m[11] = 0;
        m[12] = x;
        m[13] = y;
        m[14] = z;
        m[15] = 1;
    }

    /**
     * dst is written from index 0 with no offset. The output rows are the input columns, so dst
     * must be a different array from src.
     */
    public static void transposeInto(double[] dst, double[] src, int srcOfs) {
        for (int i = 0; i < 4; ++i) {
            dst[i + 0] = src[srcOfs + i * 4];
            dst[i + 4] = src[srcOfs + i * 4 + 1];
            dst[i + 8] = src[srcOfs + i * 4 + 2];
            dst[i + 12]= src[srcOfs + i * 4 + 3];
        }
    }

    /**
     * Reads the viewport from its first four entries. Returns false, leaving dst untouched, when P
     * * MV is singular or the resulting w is 0.
     */
    public static boolean unprojectToWorld(double x, double y, double z, double[] modelViewMtx, int mvmOfs, float[] projectionMtx, int pmOfs, int[] viewport, double[] dst, int dstOfs) {
        synchronized (scratch) {
            toDoubles(scratch, 32, projectionMtx, pmOfs);
            multiplyMatrices(scratch, 0, scratch, 32, modelViewMtx, mvmOfs);
            // The inverse goes to slot 32, reusing the space that held the widened projection,
            // which is no longer needed.
            if (!invertMatrix(scratch, 32, scratch, 0)) {
                return false;
            }

            // Window to normalized coordinates, the reverse of projectToWindow. With viewport (0,
            // 0, 800, 600), x=400 gives 400/800*2-1=0, and depth z=0.5 gives 0.
            scratch[16 + 0] = (x - viewport[0]) / viewport[2] * 2 - 1;
            scratch[16 + 1] = (y - viewport[1]) / viewport[3] * 2 - 1;
            scratch[16 + 2] = 2 * z - 1;
            scratch[16 + 3] = 1;
            multiplyVector(scratch, 16 + 4, scratch, 32, scratch, 16 + 0);
            double w = scratch[16 + 7];
            if (w != 0) {
                w = 1.0 / w;
            } else {
                return false;
            }

            // The homogeneous result is divided by w to give world-space x, y and z.
            dst[dstOfs + 0] = scratch[16 + 4] * w;
            dst[dstOfs + 1] = scratch[16 + 5] * w;
            dst[dstOfs + 2] = scratch[16 + 6] * w;
            return true;
        }
    }
}
