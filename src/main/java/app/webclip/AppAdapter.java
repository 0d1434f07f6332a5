/*
 * Shows a list of web clips as rows whose switch reflects and edits each clip's deleted-by-user
 * flag. Binding fills the row from the clip and sets the switch without firing anything. It then
 * attaches a listener that passes the new state to the clip and, if the clip accepts it, reports
 * to the listener with the adapter's own list. The list is held by reference, so changes made
 * through the switches are visible to whoever passed it in.
 */
package app.webclip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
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

    /**
     * webClipId is the clip's getId() turned into text by String.valueOf; deleted is the inverse
     * of the switch's new checked state.
     */
    public interface OnWebClipDeletedListener {
        void onWebClipDeletedChanged(ArrayList<WebClip> webClips, String webClipId, boolean deleted);
    }

    private final Context context;
    private final ArrayList<WebClip> webClips;
    private final OnWebClipDeletedListener listener;
    private final IconProvider iconProvider;

    public AppAdapter(Context context, ArrayList<WebClip> webClips, OnWebClipDeletedListener listener) {
        this.context = context;
        // A null list becomes a new empty one, so getItemCount returns 0 instead of failing.
        this.webClips = (webClips != null) ? webClips : new ArrayList<WebClip>();
        this.listener = listener;
        this.iconProvider = new IconProvider(context, R.drawable.ic_app_def, 5);
    }

    @Override
    public WebClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only for its layout parameters.
        View row = LayoutInflater.from(context).inflate(R.layout.row_app, parent, false);
        Switch shown = row.findViewById(R.id.swShown);
        shown.setVisibility(View.VISIBLE);
        return new WebClipViewHolder(row, (ImageView) row.findViewById(R.id.ivIcon), (TextView) row.findViewById(R.id.tvName),
                (TextView) row.findViewById(R.id.tvDetail), shown);
    }

    @Override
    public void onBindViewHolder(final WebClipViewHolder holder, int position) {
        final WebClip webClip = webClips.get(position);
        holder.label.setText(webClip.getLabel());
        holder.url.setText(webClip.getUrl());
        iconProvider.loadIcon(holder.icon, null, webClip.getIcon());

        // the listener is removed first so that binding a recycled row reports nothing
        holder.shown.setOnCheckedChangeListener(null);
        // Checked means shown, so a clip the user deleted is bound with the switch off.
        holder.shown.setChecked(!webClip.isDeletedByUser());
        holder.shown.setEnabled(webClip.isRemovable());
        holder.shown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean deleted = !isChecked;
                // The listener is told only when setDeletedByUserIfRemovable returns true;
                // otherwise the change goes unreported.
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
