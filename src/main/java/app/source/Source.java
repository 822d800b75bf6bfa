/*
 * Contract for a projected set of map features that can be queried for a view and that notifies
 * listeners of single-feature changes or full resets.
 */
package app.source;

import app.geometry.ViewState;
import app.overlay.MapFeature;
import app.projection2.Terrain;

import java.util.Collection;

public interface Source<T extends MapFeature> {

	public interface Listener {
		void onReset();
		void onChanged(MapFeature feature);
	}
	
	Collection<T> query(ViewState vs);
	Terrain getProjection();
	void removeListener(Source.Listener listener);
	void addListener(Source.Listener listener);
	void update(MapFeature mapFeature);
	
}
