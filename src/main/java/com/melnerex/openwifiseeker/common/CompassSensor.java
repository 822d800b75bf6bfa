/*
 * Turns rotation-vector sensor events into azimuth, pitch and roll in degrees and pushes heading
 * changes to registered ItemCallback observers. The constructor registers for rotation-vector and
 * magnetic-field sensors, but onSensorChanged acts only on rotation-vector events. Each event
 * builds a rotation matrix, remaps it with the X and Z axes, and corrects azimuth by the magnetic
 * declination at the LocationTracker's best fix and by a fixed 6 degrees. Observers hear only
 * moves larger than 1 degree, while nudgeAzimuth shifts the heading by hand and always notifies.
 * AppState must hold a LocationTracker before the first event arrives.
 */
package com.melnerex.openwifiseeker.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.melnerex.openwifiseeker.callbacks.ItemCallback;
import com.melnerex.openwifiseeker.model.Orientation;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CompassSensor implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * The 4x4 form is accepted by getRotationMatrixFromVector, remapCoordinateSystem and
     * getOrientation alike.
     */
    private float[] rotationMatrix = new float[16];
    /**
     * getOrientation fills only the first three slots, as azimuth, pitch and roll in radians.
     */
    private final float[] orientationAngles = new float[9];
    private double azimuth = 0.0;
    private double pitch = 0.0;
    private double roll = 0.0;
    /**
     * Last values sent out; new readings are compared against these, not against the previous
     * reading, so slow drift still triggers once it adds up.
     */
    private double lastNotifiedAzimuth = 0.0;
    private double lastNotifiedPitch = 0.0;
    private final List<ItemCallback> observers = new ArrayList<>();
    private GeomagneticField geomagneticField;
    private OnPitchChangedListener pitchListener;

    public CompassSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Java % keeps the sign of the dividend, so max is added and % taken again to land in [0,
     * max). Example: -10 gives -10 % 360 = -10, plus 360 = 350, % 360 = 350; 370 gives 10.
     */
    private static float normalizeAngle(float angle, float max) {
        return (angle % max + max) % max;
    }

    /**
     * The field is recomputed whenever the best location has a nonzero longitude, and otherwise
     * the last computed field is reused. The tracker's placeholder has zero coordinates, so before
     * any fix the heading is returned unchanged.
     */
    private float applyDeclination(float heading) {
        Location location = AppState.INSTANCE.getLocationTracker().getBestLocation();
        if (null != location && location.getLongitude() != 0.0) {
            geomagneticField = new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    location.getTime());
        }
        if (null != geomagneticField) {
            heading += geomagneticField.getDeclination();
        }
        return heading;
    }

    public Orientation getOrientation() {
        return new Orientation(azimuth, pitch, roll);
    }

    /**
     * Clockwise subtracts a degree: azimuth 0.5 becomes -0.5 and normalizes to 359.5.
     * lastNotifiedAzimuth is not updated, and the next sensor event overwrites the nudged value.
     */
    public void nudgeAzimuth(boolean clockwise) {
        azimuth = normalizeAngle(clockwise ? (float) azimuth - 1 : (float) azimuth + 1, 360);
        for (ItemCallback observer : observers) {
            observer.onOrientationChanged(new Orientation(azimuth, pitch, roll));
        }
    }

    public void addObserver(ItemCallback callback) {
        observers.add(callback);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void removeObserver(ItemCallback callback) {
        observers.remove(callback);
    }

    /**
     * Alias of addObserver.
     */
    public void addListener(ItemCallback callback) {
        addObserver(callback);
    }

    /**
     * Alias of removeObserver.
     */
    public void removeListener(ItemCallback callback) {
        removeObserver(callback);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

            // If the platform rejects the event's value array, only the first three components are
            // retried. With three values or fewer, the matrix keeps its contents from the last
            // event.
            try {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            } catch (IllegalArgumentException e) {
                if (event.values.length > 3) {
                    float[] q = new float[3];
                    q[0] = event.values[0];
                    q[1] = event.values[1];
                    q[2] = event.values[2];
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, q);
                }
            }

            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // Express the updated rotation matrix as three orientation angles.
            pitch = (float) Math.toDegrees(orientationAngles[1]);
            // Example: a raw azimuth of -30 with declination +2 gives -28, minus 6 gives -34, and
            // normalizes to 326.
            float azimuthF = (float) Math.toDegrees(orientationAngles[0]);
            float mag = 6;
            // The fixed 6 degrees is taken off before normalizing, so azimuth stays in 0 to 360.
            azimuth = normalizeAngle(applyDeclination(azimuthF) - mag, 360);
            roll = Math.toDegrees(orientationAngles[2]);

            // The difference is not wrapped, so a step from 359.5 to 0.2 counts as 359.3 degrees
            // and notifies.
            if (Math.abs(lastNotifiedAzimuth - azimuth) > 1) {
                lastNotifiedAzimuth = azimuth;
                for (ItemCallback observer : observers) {
                    observer.onOrientationChanged(new Orientation(azimuth, pitch, roll));
                }
            }

            // Pitch goes only to the single pitchListener, and only after it moves more than 5
            // degrees from the last value sent.
            double PITCH_THRESHOLD = 5.0;
            if (Math.abs(lastNotifiedPitch - pitch) > PITCH_THRESHOLD) {
                lastNotifiedPitch = pitch;
                if (pitchListener != null) pitchListener.onPitchChanged(pitch);
            }

        }
    }

    interface OnPitchChangedListener {
        void onPitchChanged(double pitch);
    }

}
