/*
 * Defines the drawer's entries as an enum. Each entry carries a title and icon resource, a
 * listener run when the entry is selected, and a callback that adjusts the activity for that
 * entry. Menu ids map back to entries by ordinal, and two groups split the entries into views and
 * options. Each fragment is constructed once, when the enum initialises, and its entry holds it
 * from then on. The camera view alone takes cameraViewCallback; every other entry shares
 * radarViewCallback.
 */
package com.melnerex.openwifiseeker.navigation;

import android.view.MenuItem;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.activity.ActivityLauncher;
import com.melnerex.openwifiseeker.activity.MyIAPActivity;
import com.melnerex.openwifiseeker.activity.MyPolicyActivity;
import com.melnerex.openwifiseeker.activity.MySettingActivity;
import com.melnerex.openwifiseeker.common.WiFiArCallbacks;
import com.melnerex.openwifiseeker.map.FragmentSwitcher;
import com.melnerex.openwifiseeker.map.MapFragment;
import com.melnerex.openwifiseeker.map.NetworkListFragment;
import com.melnerex.openwifiseeker.map.ResultsFragment;

import java.util.Arrays;
import java.util.List;

/**
 * The drawer's items: each view and screen of the app, with its title, icon and what selecting it
 * does. Item id and order are the ordinal (NavigationMenuController), so the groups list every
 * item once, in ordinal order.
 */
public final class ActionMenu {

    public interface ActionListener {
        void onMenuItemSelected(WiFiAR activity, MenuItem item, ActionMenuInfo menuInfo);
    }

    public enum ActionMenuInfo {
        CAMERA_VIEW(R.string.menu_camera, R.drawable.ic_menu_camera,
                new FragmentSwitcher(new ResultsFragment()), WiFiArCallbacks.cameraViewCallback),
        MAP_VIEW(R.string.menu_map, R.drawable.ic_menu_map,
                new FragmentSwitcher(new MapFragment()), WiFiArCallbacks.radarViewCallback),
        LIST_VIEW(R.string.menu_list, R.drawable.ic_menu_list,
                new FragmentSwitcher(new NetworkListFragment()), WiFiArCallbacks.radarViewCallback),
        SETTINGS(R.string.menu_settings, R.drawable.ic_menu_settings,
                new ActivityLauncher(MySettingActivity.class), WiFiArCallbacks.radarViewCallback),
        PURCHASES(R.string.menu_purchases, R.drawable.ic_menu_purchases,
                new ActivityLauncher(MyIAPActivity.class), WiFiArCallbacks.radarViewCallback),
        POLICY(R.string.menu_policy, R.drawable.ic_menu_policy,
                new ActivityLauncher(MyPolicyActivity.class), WiFiArCallbacks.radarViewCallback);

        private final int title;
        private final int icon;
        private final ActionListener listener;
        private final WiFiArCallbacks.WiFiArCallback callback;

        ActionMenuInfo(int title, int icon, ActionListener listener, WiFiArCallbacks.WiFiArCallback callback) {
            this.title = title;
            this.icon = icon;
            this.listener = listener;
            this.callback = callback;
        }

        /**
         * Indexes values() directly, so itemId must be an ordinal in range; anything else throws
         * ArrayIndexOutOfBoundsException, unlike fromOrdinal. values() returns a fresh copy of the
         * array on each call.
         */
        public static ActionMenuInfo fromMenuId(int itemId) {
            return values()[itemId];
        }

        /**
         * An ordinal out of range (e.g. a stale setting) gives the camera view.
         */
        public static ActionMenuInfo fromOrdinal(int ordinal) {
            // With six entries, 5 gives POLICY, while 6 or -1 both fall back to CAMERA_VIEW.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : CAMERA_VIEW;
        }

        public int getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public void onSelected(WiFiAR activity, MenuItem item) {
            // A null listener would make selection do nothing; every entry declared here supplies
            // one.
            if (listener != null) {
                listener.onMenuItemSelected(activity, item, this);
            }
        }

        public void applyTo(WiFiAR activity) {
            // The callback is not null-checked, so every entry must supply one, as all six here
            // do.
            callback.onWifiArUpdate(activity);
        }
    }

    public enum FeatureGroup {
        /**
         * Each group must list its entries in ordinal order with each entry once: VIEWS holds
         * ordinals 0 to 2 and OPTIONS holds 3 to 5.
         */
        VIEWS(ActionMenuInfo.CAMERA_VIEW, ActionMenuInfo.MAP_VIEW, ActionMenuInfo.LIST_VIEW),
        OPTIONS(ActionMenuInfo.SETTINGS, ActionMenuInfo.PURCHASES, ActionMenuInfo.POLICY);

        private final List<ActionMenuInfo> menuInfos;

        FeatureGroup(ActionMenuInfo... menuInfos) {
            // Arrays.asList gives a fixed-size list backed by the varargs array, so callers cannot
            // add or remove entries.
            this.menuInfos = Arrays.asList(menuInfos);
        }

        public List<ActionMenuInfo> getMenuInfos() {
            return menuInfos;
        }
    }

    private ActionMenu() {
    }
}
