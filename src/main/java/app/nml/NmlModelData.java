package app.nml;

/**
 * One part of an NML model: its triangle mesh in model space, three floats per vertex and three
 * indices per triangle, with optional normals (three floats a vertex), texture coordinates (two
 * floats a vertex) and the key of the model texture they map into.
 */
public class NmlModelData {

	public final float[] positions;
	public final short[] indices;
	public final float[] normals;
	public final float[] texCoords;
	public final String texture;

	public NmlModelData(float[] positions, short[] indices) {
		// A part without normals, texture coordinates or texture; those fields are null.
		this(positions, indices, null, null, null);
	}

	/**
	 * The arrays are kept as given, not copied, so later changes to them show in the part.
	 */
	public NmlModelData(float[] positions, short[] indices, float[] normals, float[] texCoords, String texture) {
		this.positions = positions;
		this.indices = indices;
		this.normals = normals;
		this.texCoords = texCoords;
		this.texture = texture;
	}
}
