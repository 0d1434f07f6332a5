package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        this.apps = (apps != null) ? apps : new ArrayList<AppInfo2>();
    }

    public void setApps(ArrayList<AppInfo2> apps) {
        this.apps = (apps != null) ? apps : new ArrayList<AppInfo2>();
        notifyDataSetChanged();
    }

    public void setClickListener(OnAppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int pad = dp(12);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(context);
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        TextView packageName = new TextView(context);
        packageName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(name);
        texts.addView(packageName);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        return new AppViewHolder(row, icon, name, packageName);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppInfo2 app = apps.get(position);
        holder.name.setText(app.getName());
        holder.packageName.setText(app.getPackageName());
        iconProvider.loadIcon(holder.icon, app.getPackageName(), app.getLogoUrl());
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

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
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
