/*
 * Wraps an Android Canvas and one shared Paint so callers set colour, alpha, fill style, stroke
 * width and text attributes once, then draw lines and text with them. The canvas must be given
 * through setCanvas before any draw call, and every setting stays on the Paint until changed
 * again. Width and height are only stored here for callers to read back.
 */
package com.melnerex.openwifiseeker.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class CanvasPainter {
	private Canvas canvas;
	private int width = 0;
	private int height = 0;
	private Paint paint;
	
	/**
	 * The default Paint is an anti-aliased blue outline; setFilled(true) switches it to solid
	 * shapes.
	 */
	public CanvasPainter() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		paint.setStyle(Style.STROKE);
	}
	
	//getters
	public int getHeight() { return height; }
	
	public int getWidth() { return width; }
	
	//member functions
	public void drawLine(float source_x, float source_y, float end_x, float end_y) {
		// Both endpoints shift by 10 pixels on each axis, so (0,0) to (5,5) draws from (10,10) to
		// (15,15); drawText below applies no such shift.
		canvas.drawLine(source_x+10, source_y+10, end_x+10, end_y+10, paint);
	}
	
	public void drawText(float x, float y, String str) {
		canvas.drawText(str, x, y, paint);
	}
	
	public void setAlpha(int alpha) { paint.setAlpha(alpha); }
	
	public void setCanvas(Canvas c) { canvas = c; }
	
	public void setColor(int color) { paint.setColor(color); }
	
	public void setFilled(boolean isFilled) {
		if (isFilled)
			paint.setStyle(Style.FILL);
		else 
			paint.setStyle(Style.STROKE);
	}
	
	public void setHeight(int height) { this.height = height; }
	
	public void setStrokeWidth(float w) { paint.setStrokeWidth(w); }
	
	public void setTextAlign(Align a) { paint.setTextAlign(a); }
	
	public void setTextSize(float size) { paint.setTextSize(size); }
	
	/**
	 * The style flag is applied to the default typeface, and the result replaces the Paint's
	 * typeface.
	 */
	public void setTypefaceStyle(int fontstyle) { 
		Typeface tf = Typeface.create(Typeface.DEFAULT, fontstyle);
		paint.setTypeface(tf);
	}
	
	public void setWidth(int width) { this.width = width; }
}
