/*
 * Turns parallel string arrays into an expandable list. Every non-null name becomes a group row,
 * and each group has exactly one child row built from the same index of add, status and ratting.
 * Rows are addressed only by array index, so row i always shows slot i, and Navigate hands that
 * index back to SecondListAll.navigateMethod. The constructor keeps the array references, so
 * whatever they hold when a row is bound is what appears.
 */
package com.prinora.bad.nearbyme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the places that SecondListAll parsed: a group row with the category icon and the name, and
 * one child row with the address, open status, rating and a Navigate button. The arrays are the
 * activity's 25 slots; the null slots past the last result show nothing.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {
    Context context;
    String[] names, add, status, ratting;
    int imageRes;
    SecondListAll activity;

    public ExpandableAdapter(Context context, String[] names, String[] add, String[] status, String[] ratting, int imageRes, SecondListAll activity) {
        this.context = context;
        this.names = names;
        this.add = add;
        this.status = status;
        this.ratting = ratting;
        this.imageRes = imageRes;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        // Non-null names are counted wherever they sit, but the getters index from 0. The count
        // therefore matches the shown rows only when the names fill a prefix of the array: {"A",
        // "B", null, ...} gives 2, and rows 0 and 1 show A and B.
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                count = count + 1;
            }
        }
        return count;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return names[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChildView reads add, status and ratting at the group index, so each of them must be
        // at least as long as the filled part of names.
        return add[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, not tied to a place, so they are reported as unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every field, the icon included, is set again below,
        // so no text from the row's earlier place remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.groupIcon)).setImageResource(imageRes);
        ((TextView) convertView.findViewById(R.id.groupName)).setText(names[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.address)).setText(add[groupPosition]);
        ((TextView) convertView.findViewById(R.id.status)).setText(status[groupPosition]);
        ((TextView) convertView.findViewById(R.id.rating)).setText(ratting[groupPosition]);
        // The listener is replaced on each bind so that a reused view navigates to its current
        // row, not to the row it first showed.
        convertView.findViewById(R.id.navigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navigateMethod(groupPosition);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows take no selection; taps are handled by the Navigate button.
        return false;
    }
}
