package app.layer;

import app.geometry.MapModel;
import app.graphics.RenderConstants;
import app.projection2.Terrain;
import app.scene.MeshBuffers;
import app.scene.QuadNode;
import app.scene.TileKey;
import projection.Projection;

import java.util.List;

public abstract class VectorLayer extends MapLayer {
	protected boolean byteCaching = true;
	protected boolean persistentCaching = false;
	protected int revision = 0;

	protected final int minZoom;
	protected final int maxZoom;
	/** Added to a node id to form this layer's cache keys; each layer index owns nodeCount keys. */
	protected final long keyOffset;
	
	protected VectorLayer(Terrain projection, int minZoom, int maxZoom, int layerIndex){
		super(projection);
		
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.keyOffset = layerIndex * RenderConstants.nodeCount;
	}

	/**
	 * Sets the layer style and requests a redraw if it changed.
	 * @param newStyle the layer style.
	 */
	@Override
	public void setStyle(Projection newStyle){
		// The base setStyle only stores the value. Here a changed style also applies updates with
		// a null output list, so applyUpdates must accept null, and then asks for a redraw.
		if(newStyle != this.style){
			this.style = newStyle;
			this.applyUpdates(null);
			this.requestRedraw();
		}
	}

	public int getMaxZoom(){
		return maxZoom;
	}
	
	public int getMinZoom(){
		return minZoom;
	}	

	public abstract boolean isReady();
	
	public boolean isByteCaching(){
		return this.byteCaching;
	}
	
	public boolean isPersistentCaching(){
		return this.persistentCaching;
	}

	/**
	 * Whether loaded tiles are also kept in, and read back from, the map's persistent cache.
	 */
	public void setPersistentCaching(boolean enabled){
		this.persistentCaching = enabled;
	}

    public abstract boolean populate(QuadNode node, List<TileKey> missingTiles);

	public abstract void applyUpdates(List<MeshBuffers> outChangedTiles);

	/**
	 * Requests the layer to draw at the next frame.
	 */
	public void requestRedraw(){
        MapModel map = this.getMap();
        // A detached layer skips the request silently.
        if(map != null){
            map.renderer.onLayerChanged(this);
        }
    }
}
