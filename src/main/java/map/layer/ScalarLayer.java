package map.layer;

import app.overlay.NmlModel;
import app.projection2.Terrain;

/**
 * Layer type used to specialise {@link DataLayer}s as for the housekeeping of {@link NmlModel}.
 *
 */
public class ScalarLayer extends DataLayer<NmlModel> {
	/**
	 * Never assigned in this class, so getAlphaThreshold returns zero unless a subclass changes it.
	 */
	private float alphaThreshold = 0.f;
	
	public float getAlphaThreshold() {
		return this.alphaThreshold;
	}
	
	protected ScalarLayer() {
		super((Terrain) null);
	}
}
