/*
 * Builds the navigation drawer menu from the ActionMenu enums and keeps one item marked as
 * selected. The constructor must fill the menu before it applies the first selection, because
 * setSelected walks the menu items that populateMenu created. Item clicks are then handed to the
 * activity.
 */
package com.melnerex.openwifiseeker.view;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.WiFiAR;
import com.melnerex.openwifiseeker.navigation.ActionMenu;

public class NavigationMenuController {

    private final NavigationView navigationView;
    private ActionMenu.ActionMenuInfo selected;

    public NavigationMenuController(final WiFiAR activity, final ActionMenu.ActionMenuInfo selected) {
        navigationView = activity.findViewById(R.id.nav_view);
        populateMenu();
        setSelected(selected);
        navigationView.setNavigationItemSelectedListener(activity);
    }

    private void populateMenu() {
        Menu menu = navigationView.getMenu();
        for (final ActionMenu.FeatureGroup featureGroup : ActionMenu.FeatureGroup.values()) {
            for (final ActionMenu.ActionMenuInfo actionMenuInfo : featureGroup.getMenuInfos()) {
                // The group id is the feature group's ordinal, while the item id and order are the
                // item's own ordinal; getSelectedMenuItem and setSelected depend on this when they
                // look items up by position using that ordinal.
                menu.add(featureGroup.ordinal(), actionMenuInfo.ordinal(), actionMenuInfo.ordinal(), actionMenuInfo.getTitle()).setIcon(actionMenuInfo.getIcon());
            }
        }
    }

    public MenuItem getSelectedMenuItem() {
        // The menu position is taken to be the selected item's ordinal, matching the order value
        // given in populateMenu.
        return navigationView.getMenu().getItem(getSelected().ordinal());
    }

    public ActionMenu.ActionMenuInfo getSelected() {
        return selected;
    }

    public void setSelected(final ActionMenu.ActionMenuInfo selected) {
        this.selected = selected;
        final Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); ++i) {
            // Only the selected position is made checkable, so every other item loses its check
            // state rather than being merely unchecked.
            menu.getItem(i).setCheckable(selected.ordinal() == i);
            menu.getItem(i).setChecked(selected.ordinal() == i);
        }
    }
}
