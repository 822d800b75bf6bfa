/*
 * Abstract base for layer renderers; the projection argument is accepted but not stored.
 */
package app.map.billboard;

import projection.Projection;

public abstract class BaseLayer implements LayerRenderer {
    protected BaseLayer(Projection projection) {
    }
}
