/*
 * Feeds a RecyclerView one row per AppInfo2 in apps. onCreateViewHolder inflates a row and caches
 * its three views in an AppViewHolder. onBindViewHolder fills those views and passes the icon to
 * the shared IconProvider. The list is kept by reference, so the rows follow it only after
 * setApps.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellavan.mdm.R;

import app.images.IconProvider;
import app.policy2.AppInfo2;

import java.util.ArrayList;

/**
 * Rows of managed apps: icon, name and package name. A tap on a row goes to the click listener.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    public interface OnAppClickListener {
        void openApp(AppInfo2 appInfo);
    }

    private final Context context;
    private final IconProvider iconProvider;
    private ArrayList<AppInfo2> apps;
    private OnAppClickListener clickListener;

    public AppListAdapter(Context context, IconProvider iconProvider, ArrayList<AppInfo2> apps) {
        this.context = context;
        this.iconProvider = iconProvider;
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never need a null
        // check.
        this.apps = (apps != null) ? apps : new ArrayList<AppInfo2>();
    }

    public void setApps(ArrayList<AppInfo2> apps) {
        this.apps = (apps != null) ? apps : new ArrayList<AppInfo2>();
        // No finer change information is worked out, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public void setClickListener(OnAppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView attaches the row itself, and parent only supplies
        // the layout params.
        View row = LayoutInflater.from(context).inflate(R.layout.row_app, parent, false);
        return new AppViewHolder(row, (ImageView) row.findViewById(R.id.ivIcon), (TextView) row.findViewById(R.id.tvName),
                (TextView) row.findViewById(R.id.tvDetail));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppInfo2 app = apps.get(position);
        holder.name.setText(app.getName());
        holder.packageName.setText(app.getPackageName());
        // IconProvider tags the view with package and source, so a recycled row never shows a late
        // icon meant for an earlier item.
        iconProvider.loadIcon(holder.icon, app.getPackageName(), app.getLogoUrl());
        // Each bind sets a new listener holding this row's app. The null check runs at tap time,
        // so setClickListener may come after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.openApp(app);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView packageName;

        AppViewHolder(View itemView, ImageView icon, TextView name, TextView packageName) {
            super(itemView);
            this.icon = icon;
            this.name = name;
            this.packageName = packageName;
        }
    }
}
