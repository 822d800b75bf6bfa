package com.melnerex.openwifiseeker.map;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.menu.ActionMenu;

/**
 * Menu action that puts one fixed fragment into the main container.
 */
public class FragmentSwitcher implements ActionMenu.ActionListener {
    private final Fragment fragment;

    public FragmentSwitcher(Fragment fragment) {
        this.fragment = fragment;
    }

    private void replaceFragment(WiFiAR p) {
        FragmentTransaction transaction = p.u().a();
        transaction.h(R.id.main_fragment, fragment);
        // The navigator selection, fragment, title and toolbar are updated together on each
        // selection.
        transaction.d();
    }

    @Override
    public void onMenuItemSelected(WiFiAR p, MenuItem item, ActionMenu.ActionMenuInfo menuInfo) {
        p.getViewNavigator().select(menuInfo);
        replaceFragment(p);
        p.setTitle(item.getTitle());
        p.updateToolbarVisibility();
    }
}
