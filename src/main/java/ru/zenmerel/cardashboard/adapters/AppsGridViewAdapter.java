/*
 * Feeds a grid of installed applications. The caller passes the ApplicationInfo list, and the
 * adapter reads it directly for the count, the items and each cell. Every call to getView fills a
 * cell with the app's icon and label, which the PackageManager loads again each time.
 */
package ru.zenmerel.cardashboard.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.cardashboard.R;

/**
 * Grid adapter over an ApplicationInfo list held by reference; each cell shows the app's icon and
 * label, resolved through the PackageManager of the constructor's context.
 */
public class AppsGridViewAdapter extends BaseAdapter {

    /**
     * Held by reference, so the owner's changes show here once the grid is told the data changed.
     */
    private List<ApplicationInfo> list;
    private PackageManager packageManager;
    private LayoutInflater inflater;

    public AppsGridViewAdapter(Context context, List<ApplicationInfo> list) {
        this.list = list;
        packageManager = context.getPackageManager();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled cell is reused when the grid offers one. Otherwise a new cell is inflated
        // unattached, because the grid adds the returned view itself.
        if (v == null) {
            v = inflater.inflate(R.layout.app_grid_item, parent, false);
        }
        ApplicationInfo info = list.get(position);
        ImageView imgIcon = v.findViewById(R.id.imgAppIcon);
        // The icon and label are loaded on every bind, including binds of reused cells.
        imgIcon.setImageDrawable(info.loadIcon(packageManager));
        TextView tvAppName = v.findViewById(R.id.tvAppName);
        tvAppName.setText(info.loadLabel(packageManager));
        return v;
    }
}
