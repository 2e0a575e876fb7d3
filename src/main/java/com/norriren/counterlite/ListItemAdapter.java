/*
 * Adapter that turns a list of strings into rows, inflating layout_list_item with the string as
 * text beside a decorative icon. Rows are recycled through a ViewHolder stored as the view's tag.
 * The context must be a MainActivity, because getView reads its darkTheme flag to decide icon
 * tinting.
 */
package com.norriren.counterlite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ListAdapter showing a text and an icon for each item
 */
class ListItemAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Static, so every instance shares one list, and constructing a new adapter replaces the list
     * for all of them.
     */
    private static List<String> items;

    ListItemAdapter(Context context, List<String> itemNames) {
        ListItemAdapter.items = itemNames;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item, null);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.txtListItem);
            holder.iconView = convertView.findViewById(R.id.imgListIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String itemName = items.get(position);
        holder.textView.setText(itemName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The icon is hidden from accessibility services, so screen readers announce only the
            // text.
            holder.iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // In the light theme, multiplying by black darkens the icon against the light background.
        if (!((MainActivity) context).darkTheme) {
            holder.iconView.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView iconView;
    }
}
