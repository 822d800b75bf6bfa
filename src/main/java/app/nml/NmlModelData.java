package app.nml;

/**
 * One part of an NML model: its triangle mesh in model space, three floats per vertex and three
 * indices per triangle.
 */
public class NmlModelData {

	public final float[] positions;
	public final short[] indices;

	public NmlModelData(float[] positions, short[] indices) {
		this.positions = positions;
		this.indices = indices;
	}
}
