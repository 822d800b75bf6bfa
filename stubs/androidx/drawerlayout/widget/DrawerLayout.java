package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for androidx.drawerlayout's DrawerLayout (not served): the content fills it and the
 * child laid out at the start edge is the drawer, shown over the content while open and hidden
 * while closed. A touch that comes down within 20dp of the start edge is the drawer's, before the
 * content's: dragged rightwards, it opens the drawer.
 */
public class DrawerLayout extends FrameLayout {
	private DrawerListener listener;
	private float edgeDownX = -1;

	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View drawer = findDrawer(Gravity.START);
		if (drawer != null) {
			drawer.setVisibility(GONE);
		}
	}

	private View findDrawer(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
			if (childGravity != -1 && (childGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
					== (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			boolean atEdge = ev.getX() < 20 * getResources().getDisplayMetrics().density;
			edgeDownX = atEdge && !isDrawerOpen(Gravity.START) ? ev.getX() : -1;
		}
		return edgeDownX >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (edgeDownX >= 0 && ev.getX() - edgeDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			edgeDownX = -1;
			openDrawer(Gravity.START);
		}
		return edgeDownX >= 0;
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == VISIBLE;
	}

	/**
	 * With no drawer at that edge this does nothing, where the real DrawerLayout throws.
	 */
	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null && drawer.getVisibility() != VISIBLE) {
			// The drawer appears at once, with no slide.
			drawer.setVisibility(VISIBLE);
			drawer.bringToFront();
			if (listener != null) {
				listener.onDrawerOpened(drawer);
			}
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null && drawer.getVisibility() == VISIBLE) {
			drawer.setVisibility(GONE);
			if (listener != null) {
				listener.onDrawerClosed(drawer);
			}
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}
}
