package app.webclip;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.images.IconProvider;
import app.policy2.WebClip;

import com.wellavan.mdm.R;

import java.util.ArrayList;

/**
 * Rows of all web clips: icon, label, URL and a switch that is on while the clip is shown. Turning
 * it off marks the clip deleted by the user, turning it on again restores it; only removable clips
 * can be switched. Every change goes to the listener with the whole list.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.WebClipViewHolder> {

    public interface OnWebClipDeletedListener {
        void onWebClipDeletedChanged(ArrayList<WebClip> webClips, String webClipId, boolean deleted);
    }

    private final Context context;
    private final ArrayList<WebClip> webClips;
    private final OnWebClipDeletedListener listener;
    private final IconProvider iconProvider;

    public AppAdapter(Context context, ArrayList<WebClip> webClips, OnWebClipDeletedListener listener) {
        this.context = context;
        this.webClips = (webClips != null) ? webClips : new ArrayList<WebClip>();
        this.listener = listener;
        this.iconProvider = new IconProvider(context, R.drawable.ic_app_def, 5);
    }

    @Override
    public WebClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
        texts.setPadding(pad, 0, pad, 0);
        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        TextView url = new TextView(context);
        url.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        url.setSingleLine(true);
        texts.addView(label);
        texts.addView(url);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Switch shown = new Switch(context);
        row.addView(shown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new WebClipViewHolder(row, icon, label, url, shown);
    }

    @Override
    public void onBindViewHolder(final WebClipViewHolder holder, int position) {
        final WebClip webClip = webClips.get(position);
        holder.label.setText(webClip.getLabel());
        holder.url.setText(webClip.getUrl());
        iconProvider.loadIcon(holder.icon, null, webClip.getIcon());

        // the listener is removed first so that binding a recycled row reports nothing
        holder.shown.setOnCheckedChangeListener(null);
        holder.shown.setChecked(!webClip.isDeletedByUser());
        holder.shown.setEnabled(webClip.isRemovable());
        holder.shown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean deleted = !isChecked;
                if (webClip.setDeletedByUserIfRemovable(deleted)) {
                    if (listener != null) {
                        listener.onWebClipDeletedChanged(webClips, String.valueOf(webClip.getId()), deleted);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return webClips.size();
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static class WebClipViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView url;
        final Switch shown;

        WebClipViewHolder(View itemView, ImageView icon, TextView label, TextView url, Switch shown) {
            super(itemView);
            this.icon = icon;
            this.label = label;
            this.url = url;
            this.shown = shown;
        }
    }
}
