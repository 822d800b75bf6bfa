/*
 * Action menu listener that shows one fixed fragment in the main container when its item is
 * chosen. onMenuItemSelected marks the item selected in the activity's navigator, swaps the
 * fragment in, then copies the item's title and updates toolbar visibility.
 */
package com.melnerex.openwifiseeker.map;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.navigation.ActionMenu;

public class FragmentSwitcher implements ActionMenu.ActionListener {
    /**
     * The same instance is used on every selection of the item.
     */
    private final Fragment fragment;

    public FragmentSwitcher(Fragment fragment) {
        this.fragment = fragment;
    }

    private void replaceFragment(WiFiAR activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment, fragment);
        transaction.commit();
    }

    @Override
    public void onMenuItemSelected(WiFiAR activity, MenuItem item, ActionMenu.ActionMenuInfo menuInfo) {
        activity.getViewNavigator().setSelected(menuInfo);
        replaceFragment(activity);
        activity.setTitle(item.getTitle());
        activity.updateToolbarVisibility();
    }
}
