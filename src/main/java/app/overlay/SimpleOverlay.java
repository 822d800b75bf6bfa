/*
 * Feature base whose state is an empty ItemState; getState casts the shared state field, so
 * subclasses must store ItemState instances there.
 */
package app.overlay;

import app.marker.ZoomLevels;
import app.view.MapView;

public abstract class SimpleOverlay extends MapFeature
{
    public static class ItemState extends MapFeature.State
    {
        
    }
    
    public SimpleOverlay(MapView mapView, ZoomLevels<?> zoomLevels, Object userData)
    {
        super(mapView, zoomLevels, userData);
    }
    
    @Override
    public ItemState getState()
    {
        return (ItemState) state;
    }
}
