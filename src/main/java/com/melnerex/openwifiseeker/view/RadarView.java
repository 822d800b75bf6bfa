/*
 * Draws an augmented-reality compass made of a perspective floor grid, a heading readout and an
 * icon with a label for each known network. Each icon is placed across the screen by the bearing
 * from the device to the network, relative to the compass azimuth, and up the screen by its share
 * of the strongest signal. init must succeed first: it builds a fixed pool of maxWifiCount icon
 * and label views in the given container and attaches the touch listener, and draw returns at once
 * until then. addWifi feeds the shared list, which is kept sorted by ascending signal. drawWifis
 * and the touch listener walk that list in the same order, so a pool slot always matches the same
 * network.
 */
package com.melnerex.openwifiseeker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.common.AppState;
import com.melnerex.openwifiseeker.drawing.CanvasPainter;
import com.melnerex.openwifiseeker.model.SecurityInfo;
import com.melnerex.openwifiseeker.model.WifiNetwork;

import org.apache.commons.lang3.builder.CompareToBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AR Compass
 */
public class RadarView{

    /**
     * Size of the view pool; networks beyond this many in list order are neither drawn nor
     * tappable.
     */
    private static int maxWifiCount = 50;

    private boolean initialized = false;
    private Context context;

    /**
     * Replaced on every init and draw call; bearings to networks are measured from here.
     */
    private Location location = new Location("");

    private String title;

    private final List<WifiNetwork> wifiList = new ArrayList<>();

    /**
     * Strongest signal seen by addWifi so far; it only grows, and each icon's height is scaled
     * against it.
     */
    private float maxSignal = 0;

    private final FragmentActivity activity;

    private float azimuth = 0;

    private Camera camera;
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixels per degree of the camera's horizontal view angle, used to turn an angle from the
     * centre into an x offset; a 1080 px wide view with a 60 degree angle gives 18 px per degree.
     */
    private float pixelsPerDegree;

    private TextView titleView;
    private RelativeLayout.LayoutParams titleParams;

    /**
     * Indexed in step with wifiList; the tag "free" or "connecting" decides whether a tap may
     * start a connection for that slot.
     */
    private RelativeLayout[] iconViews;
    private TextView[] labelViews;

    /**
     * Position of the last ACTION_DOWN; each ACTION_MOVE is compared against it to find the swipe
     * direction.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;

    /**
     * Constructor
     *
     * @param context Activity context
     */
    public RadarView(
            Context context) {

        this.context = context;
        // The cast requires the context to be a FragmentActivity, and that activity is what a tap
        // passes to the connector.
        this.activity = (FragmentActivity) context;

        initArrays();
    }

    private int dpToPx(int dip) {
        // For example, 66 dp at a density of 2.0 becomes 132 px; the cast drops any fraction.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,  context.getResources().getDisplayMetrics());
    }

    /**
     * Draws the perspective floor grid
     *
     * @param canvas Canvas
     */
    private void drawGrid(CanvasPainter canvas){

        Point p1, p2;
        int i;
        canvas.setColor(Color.LTGRAY);
        canvas.setStrokeWidth(1);
        canvas.setAlpha(200);

        // Draws 21 lines along each axis for grid coordinates -10 to 10, each projected through
        // projectPoint so that they converge toward the horizon.
        for (i=-10; i<=10; ++i){
            p1 = projectPoint(i, -10);
            p2 = projectPoint(i, 10);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y);
        }

        for (i=-10; i<=10; ++i){
            p1 = projectPoint(-10, i);
            p2 = projectPoint(10, i);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y);
        }

    }

    /**
     * Draw our little wifis!
     *
     * @param canvas Canvas
     */
    private void drawWifis(CanvasPainter canvas) {
        drawGrid(canvas);

        if (title != null) {
            titleView.setText(title);
            // The title is placed 23 dp above the bottom of the current view height and set again
            // every frame, so it follows size changes.
            titleParams.setMargins(
                    dpToPx(7),
                    viewHeight - dpToPx(23),
                    0,
                    0);
            titleView.setLayoutParams(titleParams);
        }

        int x, y;
        float angle;

        // 16 sectors of 22.5 degrees
        int sector = (int) (azimuth / 22.5F);
        String direction = "";
        // Each compass point covers two sectors; an azimuth of 100 gives sector 4, which is E, and
        // sectors 15 and 0 both give N. A sector outside 0 to 15 leaves the direction empty.
        if (sector == 13 || sector == 14)
            direction = "NW";
        else if (sector == 11 || sector == 12)
            direction = "W";
        else if (sector == 9 || sector == 10)
            direction = "SW";
        else if (sector == 7 || sector == 8)
            direction = "S";
        else if (sector == 5 || sector == 6)
            direction = "SE";
        else if (sector == 3 || sector == 4)
            direction = "E";
        else if (sector == 1 || sector == 2)
            direction = "NE";
        else if (sector == 15 || sector == 0)
            direction = "N";

        canvas.setColor(Color.WHITE);
        canvas.setAlpha(255);
        canvas.setTypefaceStyle(Typeface.BOLD);
        canvas.setTextAlign(Paint.Align.CENTER);
        canvas.setFilled(true);
        canvas.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.myFont3Size));
        // The heading readout is centred 50 dp in from the right edge and 20 dp down, with the
        // azimuth truncated to whole degrees.
        canvas.drawText(viewWidth-dpToPx(50), dpToPx(20), ((int)azimuth) + " °" + " "  + direction);

        // Angles of the networks already placed in this frame, used for the closeness check below.
        float angles[] = new float[wifiList.size()];
        int angleCount = 0;
        int index = 0;
        int pixelOffset = 0;

        for (WifiNetwork wifi : wifiList) {

            if (index >= maxWifiCount)
                break;

            // Every frame resets the slot to free, which reopens a slot that a tap had tagged as
            // connecting.
            iconViews[index].setTag("free");

            Location wifiLocation = new Location("");
            wifiLocation.setLatitude(wifi.getPosition().latitude);
            wifiLocation.setLongitude(wifi.getPosition().longitude);


            float bearing = location.bearingTo(wifiLocation);
            // Bearing is -180 to 180 and the azimuth is wrapped into the same range. The
            // difference, wrapped again into -180 to 180 so that it is the shorter way round, is
            // how far the network sits from the screen centre, in degrees.
            angle = wrapAngle((bearing - wrapAngle(azimuth) + 360) % 360);

            // check if two wifis are near, if it's the case we a moving them

            boolean aziClose = false;
            for (int i = 0;  i < angleCount; i++) {
                // A network counts as close when it is within 10 degrees on either side of one
                // already placed; an identical angle or a stored angle of 0 is ignored. Because
                // pixelOffset is never reset within a frame, each close hit lifts this icon and
                // every later one a further 100 px.
                if (angles[i] != 0 && angles[i] != angle && angle > angles[i] - 10 && angle < angles[i] + 10) {
                    aziClose = true;
                    break;
                }
            }
            if (aziClose) {
                pixelOffset += 100;
            }

            angles[angleCount] = angle;
            angleCount++;

            // At 18 px per degree, a network 10 degrees to the right gets a left margin 180 px
            // right of centre.
            x = viewWidth / 2 + (int) (pixelsPerDegree * angle);
            // The baseline sits 111 dp above the bottom, and a relative signal of 1 lifts the icon
            // by this whole height.
            y = (viewHeight - dpToPx(66) - dpToPx(45));

            int maxSignalBar = y;
            int maxWifiSize = 61;
            int minWifiSize = 27;

            double signal = wifi.getSignal();
            signal = signal / maxSignal;

            if (signal > 1) {
                signal = 1;
            }

            // This leaves a range of 34, so the size runs from 27 dp at full relative signal to 61
            // dp as the signal nears 0, and weaker networks are drawn larger; a signal of 0.5
            // gives 27 + 17 = 44 dp.
            maxWifiSize -= 27;

            int size = minWifiSize + (int) ((1 - signal) * maxWifiSize);
            size = dpToPx(size);
            int containerSize = dpToPx(66);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    size,
                    size);

            // For example, a signal of 0.5 with a baseline of 600 px and no offset gives y = 300.
            // An icon pushed above the top edge is placed at y equal to its own size instead.
            y = y - (int) (maxSignalBar * signal) - pixelOffset;
            if (y < 0) {
                y = size;
            }

            params.setMargins(
                    x,
                    y,
                    0, 0);

            iconViews[index].setLayoutParams(params);

            // Being connected takes precedence over security, so the connected network gets the
            // current icon even when it is open.
            if (wifi.isConnected()) {
                iconViews[index].setBackgroundResource(R.drawable.wifi3d_current);
            }
            else if (wifi.getSecurityType() == SecurityInfo.SecurityType.NONE) {
                iconViews[index].setBackgroundResource(R.drawable.wifi3d_free);
            }
            else {
                iconViews[index].setBackgroundResource(R.drawable.wifi3d_lock);
            }

            // The SSID is cut to at most 8 characters and the level goes on a second line;
            // "HomeNetwork5G" at -60 reads "HomeNetw" then "-60 dB".
            int labelSize = wifi.getSsid().length();
            if (labelSize > 8)
                labelSize = 8;
            String label = wifi.getSsid().substring(0, labelSize) + System.getProperty("line.separator") + wifi.getLevel() + " dB";

            labelViews[index].setText(label);
            // The text size follows the icon size, at one seventh of its pixel size.
            labelViews[index].setTextSize(size/7f);

            params = new RelativeLayout.LayoutParams(
                    viewWidth,
                    containerSize);

            // The label sits directly under the icon, at the same x.
            params.setMargins(
                    x,
                    y + size,
                    0, 0);

            labelViews[index].setLayoutParams(params);

            index++;
        }
    }

    private void initArrays() {
        iconViews = new RelativeLayout[maxWifiCount];
        labelViews = new TextView[maxWifiCount];
    }

    /**
     * A hit needs the icon's top-left corner within 100 px of the touch on both axes; the icon's
     * full area is not tested.
     */
    private boolean isOverIcon(RelativeLayout element, int x, int y) {
        float elementX = element.getX();
        float elementY = element.getY();
        int padding = 100;

        if (elementX < x + padding && elementX > x - padding && elementY < y + padding && elementY > y - padding)
            return true;

        return false;
    }

    /**
     * Projects a grid point onto the screen with a fixed perspective tilt
     *
     * @param x Point on X axis
     * @param y Point on Y axis
     * @return New point
     */
    private Point projectPoint(int x, int y){

        // The horizon sits two thirds of the way down the view. The -85 degree elevation makes
        // sinPitch about -0.996, so the scale factor 256 / (10 + y * sinPitch) grows as y rises.
        // For y = -10 the scale is about 256 / 19.96, roughly 12.8, which puts x = 10 about 128 px
        // right of centre.
        float centerX = viewWidth / 2f;
        float horizontalPlane = 2*viewHeight/3f;
        float elevation = -85;

        double pitchRad = elevation * Math.PI / 180d;
        double cosPitch = Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);

        double scaleFactor = 256d / (10 + y * sinPitch);

        double xProjected = (x * scaleFactor) + centerX;
        double yProjected = (cosPitch * y * scaleFactor) + horizontalPlane;

        return new Point((int)xProjected, (int)yProjected);

    }

    /**
     * If meridian (0˚) is included in view, then things to its left will be represented by negative
     * number. With this we wrap that negative number around to be a reasonable number to be used
     * for finding distance from left side of viewing screen.
     *
     * @param angle Angle
     * @return Angle
     */
    private float wrapAngle (float angle){

        // Only values above 180 are shifted, so 270 becomes -90, while 90 or -90 pass through
        // unchanged.
        if (angle > 180)
            angle = angle - 360;

        return angle;

    }


    /**
     * Adds a wifi or replaces the one with the same identifier, keeping the list sorted by signal
     *
     * @param wifi Wifi to add
     */
    public void addWifi(WifiNetwork wifi) {

        // A network with the same BSSID is swapped for the new object; the loop breaks straight
        // after removing, so the for-each never continues over the changed list.
        boolean replace = false;
        for (WifiNetwork wifiInList : wifiList) {
            if (wifiInList.getBssid().equals(wifi.getBssid())) {
                wifiList.remove(wifiInList);
                wifiList.add(wifi);
                replace = true;
                break;
            }
        }

        if (replace == false) {
            // A network with a new BSSID is dropped when the list already holds one with the same
            // SSID, so a second access point with a listed name is not added.
            boolean havePlace = true;
            for (WifiNetwork wifiInList : wifiList) {
                if (wifiInList.getSsid().equals(wifi.getSsid())) {
                    havePlace = false;
                    break;
                }
            }
            if (havePlace) {
                wifiList.add(wifi);
            }
        }

        // The sort is ascending by signal, so the weakest network takes slot 0, and once more than
        // maxWifiCount are listed, the strongest are the ones left out of drawing.
        Collections.sort(wifiList, (o1, o2) -> {
            CompareToBuilder builder = new CompareToBuilder();
            builder.append(o1.getSignal(), o2.getSignal());
            return builder.toComparison();
        });

        // maxSignal is raised here and is never lowered when a network weakens or is replaced.
        if (wifi.getSignal() > maxSignal)
            maxSignal = (float) wifi.getSignal();
    }

    /**
     * Update compass to current settings.
     *
     * @param canvas  Canvas
     * @param loc     Location
     * @param azi     float
     * @param pitch   float
     * @param roll    float
     */
    public void draw(
            CanvasPainter canvas,
            Location loc,
            float azi,
            float pitch,
            float roll) {

        // Nothing is drawn until init has made the views.
        if (!initialized)
            return;

        setLocation(loc);

        this.azimuth = azi;

        // Size and pixels per degree are recomputed only when the canvas size changes; without a
        // camera the previous pixelsPerDegree is kept.
        if (viewWidth != canvas.getWidth() || viewHeight != canvas.getHeight() ){
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            if (camera != null) {
                pixelsPerDegree = (float) viewWidth / camera.getParameters().getHorizontalViewAngle();
            }
        }

        drawWifis(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init(
            int vWidth,
            int vHeight,
            Location loc,
            Camera cam,
            RelativeLayout wifiContainer) {

            // Any failure in here, such as a null camera or container, is logged, and the object
            // stays uninitialized, so the next draw tries again.
            try {
                camera = cam;

                viewWidth = vWidth;
                viewHeight = vHeight;

                setLocation(loc);
                pixelsPerDegree = (float) viewWidth / camera.getParameters().getHorizontalViewAngle();

                titleView = new TextView(context);
                titleView.setTextColor(Color.WHITE);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setTextSize(18); // sp

                if (title != null) {
                    titleView.setText(title);
                }

                titleParams = new RelativeLayout.LayoutParams(
                        vWidth,
                        dpToPx(27));

                titleParams.setMargins(
                        dpToPx(7),
                        vHeight - dpToPx(27),
                        0,
                        0);

                titleView.setLayoutParams(titleParams);

                wifiContainer.addView(titleView);

                int containerSize = 66;

                // Each slot starts with negative margins and a 66 dp size until drawWifis first
                // places it; each label is as wide as the whole view.
                for (int i = 0; i < maxWifiCount; ++i) {

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            dpToPx(containerSize),
                            dpToPx(containerSize));

                    params.setMargins(-1, -1, 0, 0);

                    iconViews[i] = new RelativeLayout(context);
                    iconViews[i].setLayoutParams(params);
                    iconViews[i].setTag("free");
                    wifiContainer.addView(iconViews[i]);

                    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                            vWidth,
                            dpToPx(containerSize));

                    containerParams.setMargins(-1, -1, 0, 0);

                    TextView label = new TextView(context);
                    label.setTextColor(Color.WHITE);
                    label.setLayoutParams(containerParams);
                    labelViews[i] = label;
                    wifiContainer.addView(label);

                }

                wifiContainer.setOnTouchListener(touchListener);

                // Set last, so it is true only once every step above has completed without an
                // exception.
                this.initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Every path returns true, so the container keeps receiving the rest of the gesture
            // after ACTION_DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    float currentY = event.getY();
                    {
                        // Only moves that are more horizontal than vertical count. The direction
                        // is measured from the down point, not from the previous move, so every
                        // move event during a long swipe nudges the azimuth again.
                        if (Math.abs(touchDownX - currentX) > Math.abs(touchDownY - currentY)) {

                            // Detect left-right swipe
                            if (touchDownX < currentX)
                                AppState.INSTANCE.getCompass().nudgeAzimuth(true);

                            if (touchDownX > currentX)
                                AppState.INSTANCE.getCompass().nudgeAzimuth(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    int index = 0;
                    // Walks the same sorted order as drawWifis so that iconViews[index] lines up
                    // with this wifi.
                    for (WifiNetwork wifi : wifiList) {
                        if (index >= maxWifiCount)
                            break;
                        // A slot already tagged connecting is skipped until the next frame resets
                        // it, so repeated taps before a redraw do not start a second connection;
                        // the first matching icon in list order wins.
                        if (isOverIcon(iconViews[index], touchX, touchY) && !iconViews[index].getTag().equals("connecting")) {
                            iconViews[index].setTag("connecting");
                            AppState.INSTANCE.getWifiScanner().getConnector().connect(wifi, activity, false);
                            return true;
                        }
                        index++;
                    }
                // When no icon is hit, ACTION_UP falls through to here.
                default:
                    break;
            }

            return true; // indicate event was handled

        }
    };

    public boolean isInitialized(){
        return this.initialized;
    }

    /**
     * Set current location
     *
     * @param loc
     */
    private void setLocation(
            Location loc) {

        this.location = loc;
    }

    /**
     * Set title
     *
     * @param title Title of the compass
     */
    public void setTitle(
            String title) {

        // An empty title is ignored and the previous one is kept; a null title throws, because
        // isEmpty is called on it.
        if (!title.isEmpty())
            this.title = title;
    }

}
