/*
 * Builds each grid cell in code rather than from a layout: a vertical LinearLayout holding a 56 dp
 * icon over a label of up to two lines. Binding sets the label and icon and installs a fresh click
 * listener tied to that position's clip, so a recycled cell opens the clip it now shows. The item
 * list is kept by reference and never changed here.
 */
package app.webclip;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.images.IconProvider;
import app.policy2.WebClip;

import com.wellavan.mdm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of one page of web clips: icon above label. A tap on a cell goes to the click
 * listener.
 */
public class WebClipAdapter2 extends RecyclerView.Adapter<WebClipAdapter2.WebClipViewHolder> {

    public interface OnWebClipClickListener {
        void openWebClip(WebClip webClip);
    }

    private final Context context;
    private final List<WebClip> webClips;
    private final OnWebClipClickListener clickListener;
    private final IconProvider iconProvider;

    /**
     * @param pageNum   the page (from one) the items belong to
     * @param pageItems the clips of that page; null gives an empty page
     */
    public WebClipAdapter2(Context context, int pageNum, List<WebClip> pageItems, OnWebClipClickListener clickListener) {
        this.context = context;
        // A null page becomes an empty list, so the grid shows no cells instead of failing in
        // getItemCount.
        this.webClips = (pageItems != null) ? pageItems : new ArrayList<WebClip>();
        this.clickListener = clickListener;
        this.iconProvider = new IconProvider(context, R.drawable.ic_app_def, 5);
    }

    @Override
    public WebClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The 8 dp padding is used for the cell's sides and for the gap above the label, while the
        // top and bottom get 16 dp.
        int pad = dp(8);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(pad, dp(16), pad, dp(16));
        // RecyclerView.LayoutParams is needed because the cell's parent is the RecyclerView; full
        // width makes the cell fill its grid column, and its height follows the content.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(context);
        cell.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        // Long labels end with an ellipsis, so a cell never grows past two label lines.
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(0, pad, 0, 0);
        cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new WebClipViewHolder(cell, icon, label);
    }

    @Override
    public void onBindViewHolder(WebClipViewHolder holder, int position) {
        final WebClip webClip = webClips.get(position);
        holder.label.setText(webClip.getLabel());
        iconProvider.loadIcon(holder.icon, null, webClip.getIcon());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (clickListener != null) {
                    clickListener.openWebClip(webClip);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return webClips.size();
    }

    /**
     * Converts density-independent pixels to pixels using the screen density and rounds to the
     * nearest pixel: at density 1.5, dp(8) is 12 and dp(56) is 84; at 2.0 they are 16 and 112.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static class WebClipViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        WebClipViewHolder(View itemView, ImageView icon, TextView label) {
            super(itemView);
            this.icon = icon;
            this.label = label;
        }
    }
}
