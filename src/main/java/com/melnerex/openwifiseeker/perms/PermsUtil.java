package com.melnerex.openwifiseeker.perms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The run-time permissions the app needs before it sets up: location, storage and camera.
 */
public final class PermsUtil {
    /**
     * The code the activity's onRequestPermissionsResult sees for this request.
     */
    private static final int REQUEST_CODE = 1;
    private static final String[] REQUIRED = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private PermsUtil() {
    }

    /**
     * The required permissions not granted yet. From Android 11 storage is no longer granted to
     * apps, so it is not waited for there.
     */
    public static List<String> getMissingPermissions(Context context) {
        return missing(context, REQUIRED);
    }

    private static List<String> missing(Context context, String... perms) {
        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            // On Android 11 (R) and later, storage is treated as granted and never asked for.
            boolean ungrantable = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            // checkSelfPermission and requestPermissions are API 23 methods of Context and
            // Activity.
            if (!ungrantable && context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing;
    }

    /**
     * Asks the user for those of perms still missing; with none missing, tells the callback at once.
     */
    public static void request(Activity activity, PermsCallbackAdapter callback, String... perms) {
        List<String> missing = missing(activity, perms);
        // Nothing to ask: onGranted runs synchronously, before request returns.
        if (missing.isEmpty()) {
            callback.onGranted();
        } else {
            // Only the missing permissions are asked for, in the order given. The outcome reaches
            // the activity, not the callback.
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
