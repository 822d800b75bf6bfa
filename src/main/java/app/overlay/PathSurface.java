/*
 * Places a text label at a map anchor and builds the bitmap and texture coordinates that draw it.
 * The font comes from per-zoom options. update and placeAt project the anchor through the layer's
 * projection and store a TextState holding measured PathTexels. setZoomLevel swaps the font under
 * the lock and remeasures only when colour, typeface, size or text changed. PathTexels measures
 * the text with Android Paint and widens the image for an optional icon and background; render
 * draws these into a power-of-two bitmap, and getGlyphSpacing scans the drawn text for empty
 * columns.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.geometry.Geometry;
import app.geometry.OverlayImage;
import app.geometry.Point2D;
import app.geometry.Point3D;
import app.graphics.MathUtils;
import app.marker.TextOptions;
import app.marker.ZoomLevels;
import projection.Projection;
import app.projection2.Terrain;
import app.view.MapView;

import java.util.Objects;

/**
 * The inherited options field holds ZoomLevels of TextOptions, and getFont and setZoomLevel cast
 * it back, so options set through the base class must be of that type.
 */
public class PathSurface extends AbstractOverlay {
	/**
	 * Compared by reference in setZoomLevel and by equals in placeAt to decide whether cached
	 * metrics still match.
	 */
	private String text;
	public ZoomLevels<TextOptions> getFont() {
		return (ZoomLevels<TextOptions>) options;
	}
	public void setFont(ZoomLevels<TextOptions> font) {
		// Equal levels cause no work; otherwise the new levels are stored and invalidate asks the
		// attached layer and source to refresh this item.
		if (font.equals(this.options))
			return;
		this.options = font;
		invalidate();
	}

	@Override
	public void update() {
		Terrain terrain = getTerrain();
		Projection projection = getProjection();
		if (renderer != null)
			renderer.updateGeometry(terrain, projection);
		// Needs an attached layer with a style, because that style is the projection; the anchor
		// is first unprojected through the terrain and then projected through that style.
		Point3D point = projection.projectPoint(terrain.unprojectPoint3(anchor));
		double[] localFrame = projection.getLocalFrame(point);
		// Measures with the font already resolved for the current zoom; before any state exists
		// that font is null and the metrics get zero size.
		State cached = getState();
		TextOptions cachedFont = cached != null ? (TextOptions) cached.options : null;
		PathTexels metrics = new PathSurface.PathTexels(text, cachedFont);
		applyState(new PathSurface.TextState(metrics, point, localFrame, rotation));
	}
	@Override
	public Geometry getGeometry() {
		Terrain terrain = getTerrain();
		Projection projection = getProjection();
		// With a renderer the geometry comes from it; otherwise it is the single unprojected
		// anchor point.
		if (renderer != null)
			return renderer.buildGeometry(terrain, projection);
		else {
			Point2D point = terrain.unprojectPoint3(anchor);
			return new Geometry(point.x, point.y);
		}
	}
	@Override
	public synchronized void setZoomLevel(int level) {
		TextState state = getState();
		if (state == null) return;

		TextOptions oldFont = (TextOptions) state.options;
		// A hidden label gets a null font, which also clears its placement.
		TextOptions newFont = visible ? (TextOptions) options.valueAt(level) : null;
		state.zoom = level;
		state.options = newFont;
		// Only the null-font branch clears placed; with a font, placed is set when the font is
		// visible and no renderer exists, and otherwise keeps its earlier value.
		if (newFont == null) {
			state.placed = false;
		} else {
			// Metrics depend only on colour, typeface and size, so only those fields force
			// remeasuring; the first font after a null one always does.
			boolean updateMetrics = oldFont == null || !newFont.color.equals(oldFont.color)
				|| !Objects.equals(newFont.typeface, oldFont.typeface) || newFont.textSize != oldFont.textSize;
			// The text check is by reference, so a different String with equal content also forces
			// new metrics, as do missing metrics.
			if ((state.metrics == null || state.metrics.text != text) || updateMetrics)
				state.metrics = new PathSurface.PathTexels(text, newFont);
			// Auto-placement applies only when no renderer is set.
			if (newFont.visible && renderer == null)
				state.placed = true;
		}
	}
	@Override public String toString() {
		return "Text [mapPos=" + anchor + ", \"" + text + "\"]";
	}
	@Override
	public synchronized void placeAt(Point3D point, float rotation) {
		Projection projection = getProjection();
		// Without a layer style there is no projection, and the call changes nothing.
		if (projection == null) return;
		double[] localFrame = projection.getLocalFrame(point);

		TextState state = getState();
		// Metrics are reused only when their text equals the current text; with no state yet they
		// are built without a font, so width and height are zero.
		PathTexels metrics = null;
		if (state == null)
			metrics = new PathSurface.PathTexels(text, null);
		else if (state.metrics.text.equals(text))
			metrics = state.metrics;
		else 
			metrics = new PathSurface.PathTexels(text, (TextOptions) state.options);
		applyState(new PathSurface.TextState(metrics, point, localFrame, rotation));
	}
	@Override
	public TextState getState() { return (TextState) state; }

	protected PathSurface() {
		super(null, null, null, null);
	}

	public PathSurface(Point2D anchor, MapView mapView, ZoomLevels<TextOptions> font, String text, Object userData) {
		super(mapView, anchor, font, userData);
		this.text = text;
	}

	public static class TextState extends RenderState {
		public PathTexels metrics;
		public TextState(PathTexels metrics, Point3D mapPos, double[] localFrame, float rotation) {
			super(mapPos, localFrame, rotation);
			this.metrics = metrics;
		}
		/**
		 * A state without metrics reports zero width and height.
		 */
		@Override public float getPixelWidth() { return metrics != null ? metrics.boundsWidth : 0; }
		@Override public float getPixelHeight() { return metrics != null ? metrics.boundsHeight : 0; }
	}

	/**
	 * One text measured under one font. Sizes are image pixels except the two bounds, and the
	 * column scan is cached on first use.
	 */
	public static class PathTexels {
		public final String text;
		public final TextOptions style;
		/**
		 * Top-left of the text box inside the image; imageX and imageY hold the background's
		 * offset.
		 */
		public final float originX;
		public final float originY;
		public final float imageX;
		public final float imageY;
		public final float textWidth;
		public final float textHeight;
		public final float boundsWidth;
		public final float boundsHeight;

		public PathTexels(String text, TextOptions style) {
			this.text = text;
			this.style = style;

			// Without a font every size is zero and no Paint is used.
			if (style == null) {
				this.originX = 0;
				this.originY = 0;
				this.imageX = 0;
				this.imageY = 0;
				this.textWidth = 0;
				this.textHeight = 0;
				this.boundsWidth = 0;
				this.boundsHeight = 0;
				return;
			}

			Paint textFont = new Paint(Paint.ANTI_ALIAS_FLAG);
			textFont.setTextAlign(Paint.Align.LEFT);
			textFont.setTypeface(style.typeface);
			textFont.setTextSize(style.textSize);
			Paint.FontMetrics metrics = textFont.getFontMetrics();

			// Ascent is negative in Android font metrics, so -ascent + descent is the line height;
			// for example ascent -20 and descent 5 give 25, plus 4 makes 29.
			float textWidth = textFont.measureText(text) + 4.0f;
			float textHeight = -metrics.ascent + metrics.descent + 4.0f;
			float imageWidth = textWidth;
			float imageHeight = textHeight;
			float originX = 0;
			float originY = 0;
			// The image grows to hold the icon, and the text is centred in the space left over.
			// With textWidth 104, paddingLeft 8, paddingRight 8 and an icon 200 wide: imageWidth 200,
			// originX = 8 + (200 - 104 - 16) / 2 = 48.
			if (style != null && style.icon != null) {
				float layoutWidth = style.paddingLeft + style.paddingRight;
				float layoutHeight = style.paddingTop + style.paddingBottom;
				imageWidth = Math.max(textWidth + layoutWidth, style.icon.getWidth());
				imageHeight = Math.max(textHeight + layoutHeight, style.icon.getHeight());
				originX = style.paddingLeft + (imageWidth - textWidth - layoutWidth) / 2;
				originY = style.paddingTop + (imageHeight - textHeight - layoutHeight) / 2;
			}

			float backgroundX = 0;
			float backgroundY = 0;
			if (style != null && style.background != null) {
				float backgroundWidth = style.background.getWidth();
				float backgroundHeight = style.background.getHeight();

				// With labelOffsetX 0, imageWidth 100 and a background 60 wide, baseX = 50 - 30 =
				// 20, centring it. With labelOffsetX 1, baseX = 0 - 60 = -60.
				float baseX = (1 - style.labelOffsetX) * imageWidth * 0.5f
						+ (-1 - style.labelOffsetX) * backgroundWidth * 0.5f;
				float baseY = (1 + style.labelOffsetY) * imageHeight * 0.5f 
						+ (-1 + style.labelOffsetY) * backgroundHeight * 0.5f;
				// A negative offset widens the image by that amount and shifts the text along, so
				// the background starts at 0; in the -60 case imageWidth becomes 160 and originX
				// grows by 60.
				if (baseX < 0) {
					imageWidth -= baseX;
					originX -= baseX;
					baseX = 0;
				}
				if (baseY < 0) {
					imageHeight -= baseY;
					originY -= baseY;
					baseY = 0;
				} else
					backgroundY = baseY;
				// Grows the image so the background fits at its final offset.
				imageWidth = Math.max(imageWidth, backgroundWidth + baseX);
				imageHeight = Math.max(imageHeight, backgroundHeight + baseY);
				backgroundX = baseX;
			}

			this.originX = originX;
			this.originY = originY;
			this.imageX = backgroundX;
			this.imageY = backgroundY;
			this.textWidth = textWidth;
			this.textHeight = textHeight;
			// Bounds are the pixel size multiplied by 0.006 × 500000, about 3000; render divides
			// by 3000 to get the pixel size back.
			this.boundsWidth = imageWidth * 0.006f * 500000.0f;
			this.boundsHeight = imageHeight * 0.006f * 500000.0f;
		}

		/**
		 * Reads style fields through renderText, so it needs metrics built with a font.
		 */
		public OverlayImage render() {
			final float maxWidth = 3000;
			final float maxHeight = 3000;
			float width = boundsWidth / maxWidth;
			float height = boundsHeight / maxHeight;
			Bitmap textImage = Bitmap.createBitmap(MathUtils.nextPowerOfTwo((int) width),
					MathUtils.nextPowerOfTwo((int) height), Bitmap.Config.ARGB_8888);
			if (style != null && style.icon != null) {
				float layoutWidth = style.paddingLeft + style.paddingRight;
				float layoutHeight = style.paddingTop + style.paddingBottom;
				int imageWidth = (int) Math.max(textWidth + layoutWidth, style.icon.getWidth());
				int imageHeight = (int) Math.max(textHeight + layoutHeight, style.icon.getHeight());
				// Undoes the centring and padding from the constructor to find the icon's corner;
				// this is 0 unless a background shift moved originX, in which case the icon moves
				// with the text.
				int imageX = (int) (originX - (imageWidth - textWidth - layoutWidth) / 2) - style.paddingLeft;
				int imageY = (int) (originY - (imageHeight - textHeight - layoutHeight) / 2) - style.paddingTop;
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				Canvas draw = new Canvas(textImage);
				draw.drawBitmap(style.icon, null, new Rect(imageX, imageY, imageX + imageWidth, imageY + imageHeight), paint);
			}
			// Drawn after the icon, so the background covers it where they overlap, and before the
			// text.
			if (style != null && style.background != null) {
				int backgroundWidth = style.background.getWidth();
				int backgroundHeight = style.background.getHeight();
				int backgroundX = (int) (imageX);
				int backgroundY = (int) (imageY);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				Canvas draw = new Canvas(textImage);
				draw.drawBitmap(style.background, null, new Rect(backgroundX, backgroundY,
						backgroundX + backgroundWidth, backgroundY + backgroundHeight), paint);
			}
			// The sub-rectangle is the whole label, at the bitmap's top-left.
			return renderText(textImage, originX, originY, 0, 0, width, height);
		}

		public OverlayImage renderText(Bitmap image, float originX, float originY, float subX, float subY,
				float subWidth, float subHeight) {
			Paint textFont = new Paint(Paint.ANTI_ALIAS_FLAG);
			textFont.setTextAlign(Paint.Align.LEFT);
			textFont.setTypeface(style.typeface);
			textFont.setTextSize(style.textSize);
			Paint.FontMetrics textMetrics = textFont.getFontMetrics();
			Canvas draw = new Canvas(image);
			// The outline goes first so the fill drawn over it leaves only the stroke's outer edge
			// showing.
			if (style.strokeWidth > 0) {
				textFont.setColor(style.strokeColor.color);
				textFont.setStyle(Paint.Style.STROKE);
				textFont.setStrokeWidth(style.strokeWidth);
				draw.drawText(text, originX, -textMetrics.ascent + originY, textFont);
			}
			textFont.setColor(style.color.color);
			textFont.setStyle(Paint.Style.FILL);
			draw.drawText(text, originX, -textMetrics.ascent + originY, textFont);

			// Dividing by the power-of-two size gives coordinates from 0 to 1; a sub-rectangle 100
			// wide in a 128-wide bitmap ends at x1 = 0.78125.
			int width = MathUtils.nextPowerOfTwo(image.getWidth());
			int height = MathUtils.nextPowerOfTwo(image.getHeight());
			float x0 = subX / width;
			float y0 = subY / height;
			float x1 = (subX + subWidth) / width;
			float y1 = (subY + subHeight) / height;
			// Corners run bottom-left, bottom-right, top-left, top-right in bitmap rows, since y1
			// is the lower row.
			float[] texCoords = new float[] { x0, y1, x1, y1, x0, y0, x1, y0 };
			// Scaled by the same 3000 factor as the bounds.
			return new OverlayImage(image, texCoords, subWidth * 0.006f * 500000.0f,
					subHeight * 0.006f * 500000.0f);
		}

		/**
		 * Filled once and then returned as is; the method is synchronized so concurrent callers
		 * scan only once.
		 */
		private int[] gaps;
		// Per column: low 16 bits count the inked columns from here to the next gap on the right,
		// high 16 bits count those back to the previous gap on the left.
		public synchronized int[] getGlyphSpacing() {
			if (gaps != null)
				return gaps;
			Paint textFont = new Paint(Paint.ANTI_ALIAS_FLAG);
			textFont.setTextAlign(Paint.Align.LEFT);
			textFont.setTypeface(style.typeface);
			textFont.setTextSize(style.textSize);
			Paint.FontMetrics textMetrics = textFont.getFontMetrics();
			// Drawn at x 0 with no icon, background or padding, so column indices follow the text
			// itself; a column counts as inked when any pixel's alpha exceeds 32.
			Bitmap image = Bitmap.createBitmap((int) textWidth, (int) textHeight, Bitmap.Config.ARGB_8888);
			Canvas draw = new Canvas(image);
			textFont.setColor(Color.BLACK);
			textFont.setStyle(Paint.Style.FILL);
			draw.drawText(text, 0, -textMetrics.ascent, textFont);
			boolean[] isEmpty = new boolean[image.getWidth()];
			int[] pixelRow = new int[image.getHeight()];
			for (int x = 0; x < image.getWidth(); x++) {
				image.getPixels(pixelRow, 0, 1, x, 0, 1, image.getHeight());
				isEmpty[x] = true;
				for (int y = 0; y < pixelRow.length; y++)
					if (((pixelRow[y] >> 24) & 0xFF) > 32) {
						isEmpty[x] = false;
						break;
					}
			}
			// Only the per-column flags are needed, so the scratch bitmap is released at once.
			image.recycle();
			int[] result = new int[isEmpty.length];
			int prefix = 0;
			int suffix = 0;
			// One pass fills both halves: j walks from the right for the low half, i from the left
			// for the high half, and each masks off the other's bits. Columns inked, inked, empty,
			// inked give (1<<16)+2, (2<<16)+1, 0, (1<<16)+1.
			for (int i = 0; i < result.length; i++) {
				int j = result.length - i - 1;
				if (!isEmpty[j])
					result[j] = (result[j] & 0xFFFF0000) + (++prefix);
				else
					prefix = 0;
				if (!isEmpty[i])
					result[i] = (result[i] & 0x0000FFFF) + ((++suffix) << 16);
				else
					suffix = 0;
			}
			gaps = result;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (PathTexels.class != obj.getClass())
				return false;
			PathTexels other = (PathTexels) obj;
			// Style is compared by identity, so a separate but equal TextOptions makes the metrics
			// unequal.
			return text.equals(other.text) && style == other.style && textWidth == other.textWidth
					&& textHeight == other.textHeight && boundsWidth == other.boundsWidth
					&& boundsHeight == other.boundsHeight;
		}

		@Override
		public int hashCode() {
			// Hashing the text alone agrees with equals, since equal metrics have equal text.
			return text.hashCode();
		}
	}
}
