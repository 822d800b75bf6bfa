package app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.geometry.OverlayImage;
import app.marker.TextStyle;

/**
 * The popup label of a map feature: a title and a description drawn in a TextStyle. The renderer
 * draws its image above the selected feature and attaches it to the map view at that point.
 */
public class MapView {

	private final String title;
	private final String description;
	private final TextStyle style;
	/**
	 * Volatile because isDirty may be read on a different thread from the one running getImage. It
	 * starts true so the first image gets drawn.
	 */
	private volatile boolean dirty = true;
	private GLSurfaceView attachedView;
	private float attachedX, attachedY;

	public MapView(String title, String description, TextStyle style) {
		this.title = title;
		this.description = description;
		this.style = style;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDirty() {
		return dirty;
	}

	/** A touch on the open label; a plain label has no controls and lets the map handle it. */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/** Shown at (x, y) in GL window pixels (origin at the bottom left) of the view. */
	public void attachAt(GLSurfaceView view, float x, float y) {
		attachedView = view;
		attachedX = x;
		attachedY = y;
	}

	public void detach(GLSurfaceView view) {
		// Only the view it is attached to can detach it; a call for any other view changes
		// nothing.
		if (attachedView == view) {
			attachedView = null;
		}
	}

	public boolean isAttached() {
		return attachedView != null;
	}

	public float getAlpha() {
		return 1.0f;
	}

	/** Draws the label: a box of the style's background and stroke, the title above the description. */
	public OverlayImage getImage() {
		// Cleared first. Nothing in this class sets it again, so the label image is built once.
		dirty = false;
		Paint titlePaint = textPaint(style.titleColor, style.boldTypeface, style.titleSize, style.titleAlign);
		Paint subtitlePaint = textPaint(style.subtitleColor, style.regularTypeface, style.subtitleSize, style.subtitleAlign);
		String sub = description == null ? "" : description;
		String head = title == null ? "" : title;
		// Rounded up so the wider line is never clipped.
		int textWidth = (int) Math.ceil(Math.max(titlePaint.measureText(head), subtitlePaint.measureText(sub)));
		// For example, lines of 80 and 120 px with paddingX 10 give 140, unless minWidth is
		// larger.
		int width = Math.max(style.minWidth, textWidth + 2 * style.paddingX);
		// An empty or null description gives a single line.
		int lines = sub.isEmpty() ? 1 : 2;
		// For example, two lines with height 20, spacing 4 and margin 6 give 2*20 + 4 + 12 = 56.
		// The floor of 1 is there because Bitmap.createBitmap rejects zero sizes.
		int height = Math.max(1, lines * style.height + (lines - 1) * style.spacing + 2 * style.margin);
		width = Math.max(1, width);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		box.setColor(style.backgroundColor);
		canvas.drawRect(0, 0, width, height, box);
		box.setStyle(Paint.Style.STROKE);
		box.setColor(style.strokeColor);
		// The stroke is inset by one pixel so its right and bottom edges fall inside the bitmap.
		canvas.drawRect(0, 0, width - 1, height - 1, box);
		// The title's baseline; the description sits one line height plus spacing below it.
		float y = style.margin + style.textHeight;
		canvas.drawText(head, textX(style.titleAlign, width), y, titlePaint);
		if (lines == 2) {
			canvas.drawText(sub, textX(style.subtitleAlign, width), y + style.height + style.spacing, subtitlePaint);
		}
		// One texture pixel per screen pixel: the renderer draws the image in window pixels.
		return OverlayImage.fromRect(bitmap, null, width / 500000f);
	}

	private float textX(Paint.Align align, int width) {
		if (align == Paint.Align.CENTER) {
			return width / 2f;
		}
		// LEFT and a null align both start at paddingX. RIGHT ends paddingX from the right edge.
		return align == Paint.Align.RIGHT ? width - style.paddingX : style.paddingX;
	}

	private Paint textPaint(int color, android.graphics.Typeface typeface, float size, Paint.Align align) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setTextAlign(align == null ? Paint.Align.LEFT : align);
		// A shadow is added only for a positive radius.
		if (style.shadowRadius > 0) {
			paint.setShadowLayer(style.shadowRadius, 0, 0, style.shadowColor);
		}
		return paint;
	}
}
