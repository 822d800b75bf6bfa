/*
 * Holds triangle mesh data as flat arrays: double positions, float normals and texture
 * coordinates, and short triangle indices. The nested builder allocates each array from element
 * counts and fills it by appending through its own cursor. build() passes those same arrays to the
 * mesh, and its getters return the stored arrays directly.
 */
package app.graphics;

public class Mesh {
	
	public static class Builder {

		private double p[];
		private float n[];
		private float t[];
		private short i[];
			

		int pi = 0;
		int ni = 0;
		int ti = 0;
		int ii = 0;
		
		/**
		 * Counts are in elements, not slots: sizeP positions take sizeP*3 doubles, sizeT
		 * coordinates take sizeT*2 floats, and sizeI triangles take sizeI*3 shorts, so one add
		 * past a count throws ArrayIndexOutOfBoundsException.
		 */
		public Builder(int sizeP, int sizeN, int sizeT, int sizeI) {
			this.p = new double[ sizeP * 3 ];
			this.n = new float[ sizeN * 3 ];
			this.t = new float[ sizeT * 2 ];
			this.i = new short[ sizeI * 3 ];
		}
		
		public void addNormal(double x, double y, double z) {
			n[ni++] = (float) x;
			n[ni++] = (float) y;
			n[ni++] = (float) z;
		}
		
		public void addTexCoord(float x, float y) {
			t[ti++] = x;
			t[ti++] = y;
		}
		
		public void addIndex(int a, int b, int c) {
			// Indices are narrowed to short, so a value above 32767 wraps to a negative number.
			i[ii++] = (short) a;
			i[ii++] = (short) b;
			i[ii++] = (short) c;
		}
		
		public void addPosition(double x, double y, double z) {
			p[pi++] = x;
			p[pi++] = y;
			p[pi++] = z;
		}
		
		/**
		 * Arrays are passed whole, so any slot that was never filled stays zero.
		 */
		public Mesh build() {
			return new Mesh(p, t, n, i);
		}
	}
	
	public static Builder builder(int sizeP, int sizeN, int sizeT, int sizeI) {
		return new Builder(sizeP, sizeN, sizeT, sizeI);
	}
	

	private final double[] 	positions;
	private final float[] 	normals;
	private final float[] 	texCoords;
	private final short[] 	indices;
	
	/**
	 * Texture coordinates come before normals in this parameter list.
	 */
	public Mesh(double[] p, float[] t, float[] n, short[] i) {
		this.positions = p;
		this.normals = n;
		this.texCoords = t;
		this.indices = i;
	}


	public float[] getTexCoords() {
		return texCoords;
	}

	public float[] getNormals() {
		return normals;
	}

	public short[] getIndices() {
		return indices;
	}

	public double[] getPositions() {
		return positions;
	}
	
	
	
	
	
}
