/*
 * Item state carrying one Vertex3 array, stored without copying.
 */
package app.overlay;

public class MeshBatch extends SimpleOverlay.ItemState {
	public final Vertex3[] vertices;
	
	public MeshBatch(Vertex3[] vertices) {
		this.vertices = vertices;
	}
}
