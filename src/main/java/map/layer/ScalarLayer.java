package map.layer;

import app.overlay.NmlModel;
import app.projection2.Terrain;

/**
 * Layer type used to specialise {@link DataLayer}s as for the housekeeping of {@link NmlModel}.
 *
 */
public class ScalarLayer extends DataLayer<NmlModel> {
	/**
	 * Never assigned in this class, so getScale returns zero unless a subclass changes it.
	 */
	private float scale = 0.f;
	
	public float getScale() {
		return this.scale;
	}
	
	protected ScalarLayer() {
		super((Terrain) null);
	}
}
