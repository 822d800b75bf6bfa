/*
 * Feeds an expandable list with Wi-Fi scan results. As a GroupCallback it receives each
 * ConnectionState through onScanResult, passes it to a NetworkListModel and asks the list to
 * redraw. Groups are the top-level networks and children come from each group's child list. The
 * same RowBinder builds both kinds of row and is told by its last argument which kind it builds;
 * the adapter then shows or hides the expand indicator.
 */
package com.melnerex.openwifiseeker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.melnerex.openwifiseeker.R;
import com.melnerex.openwifiseeker.callbacks.GroupCallback;
import com.melnerex.openwifiseeker.model.ConnectionState;
import com.melnerex.openwifiseeker.model.RowBinder;
import com.melnerex.openwifiseeker.model.WifiConnection;
import com.melnerex.openwifiseeker.model.WifiNetwork;

public class NetworkListAdapter extends BaseExpandableListAdapter implements GroupCallback {
    private final Context context;
    private RowBinder rowBinder;
    private NetworkListModel model;

    public NetworkListAdapter(Context context) {
        this.context = context;
        // Starting with an empty model lets getGroupCount return 0 and the view methods run before
        // any scan has arrived.
        this.setModel(new NetworkListModel());
        this.setRowBinder(new RowBinder());
    }

    private void setModel(NetworkListModel model) {
        this.model = model;
    }

    private void setRowBinder(RowBinder rowBinder) {
        this.rowBinder = rowBinder;
    }

    @Override
    public void onScanResult(ConnectionState scanResults) {
        // The model's data is replaced as a whole; notifyDataSetChanged then makes the list query
        // counts and views again, so every row reflects the new scan.
        this.model.update(scanResults);
        this.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return model.getChild(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final WifiNetwork child = (WifiNetwork) this.getChild(groupPosition, childPosition);
        // This is null until the first onScanResult, because the model starts without a
        // connection.
        WifiConnection connection = this.model.getConnection();
        // The final argument is true here and false in getGroupView; that flag is the only binding
        // difference between child and group rows.
        final View row = this.rowBinder.bind(convertView, parent, child, connection, true);
        View groupIndicator = row.findViewById(R.id.groupIndicator);
        // Child rows never expand, and a recycled convertView may have been a group row with its
        // indicator visible, so the indicator is hidden on every call.
        groupIndicator.setVisibility(View.GONE);
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.model.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.model.getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.model.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final WifiNetwork group = (WifiNetwork) this.getGroup(groupPosition);
        WifiConnection connection = this.model.getConnection();
        final View row = this.rowBinder.bind(convertView, parent, group, connection, false);
        ImageView groupIndicator = row.findViewById(R.id.groupIndicator);
        // Only groups that have children get an indicator. The icon follows isExpanded (compress
        // when open, expand when closed), and the tag records the same boolean on the view.
        if (this.getChildrenCount(groupPosition) > 0) {
            groupIndicator.setVisibility(View.VISIBLE);
            groupIndicator.setImageResource(isExpanded ? R.drawable.compress : R.drawable.expand);
            groupIndicator.setColorFilter(ContextCompat.getColor(context, R.color.blue_nav_light));
            groupIndicator.setTag(isExpanded);
        } else {
            // Hidden again here because a recycled row may still show the indicator it had for a
            // group with children.
            groupIndicator.setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
