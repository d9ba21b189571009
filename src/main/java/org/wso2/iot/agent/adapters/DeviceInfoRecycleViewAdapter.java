/*
 * Shows a list of device information entries, each with an icon, a title and a description, and
 * turns the last entry into a link to the DeviceDataLocal screen. Rows are inflated in
 * onCreateViewHolder and filled from the record at their position in onBindViewHolder. The
 * ViewHolder registers itself as the click listener unless the adapter was built with
 * isFromUserInformation true. An optional Bundle passed to setExtraBundle is inspected at click
 * time to decide whether the launched screen receives the kiosk device-info extra.
 */
package org.wso2.iot.agent.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.activities.DeviceDataLocal;
import org.wso2.iot.agent.activities.DisplayDeviceInfoActivity;
import org.wso2.iot.agent.beans.DeviceInfoHolder;

public class DeviceInfoRecycleViewAdapter extends RecyclerView.Adapter<DeviceInfoRecycleViewAdapter.ViewHolder> {

    private final List<DeviceInfoHolder> mData;
    private final LayoutInflater mInflater;
    private final Context context;
    /**
     * Read in each ViewHolder constructor, so it must be set before rows are created; the
     * three-argument constructor is the only place it changes.
     */
    private Boolean isFromUserInformation = false;
    /**
     * May stay null; onClick then launches DeviceDataLocal without the extra. It is read at click
     * time, so it can be set after rows exist.
     */
    private Bundle extras;

    public DeviceInfoRecycleViewAdapter(Context context, List<DeviceInfoHolder> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    public DeviceInfoRecycleViewAdapter(Context context, List<DeviceInfoHolder> data, Boolean isFromUserInformation) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.isFromUserInformation = isFromUserInformation;
    }

    public DeviceInfoRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = this.mInflater.inflate(R.layout.fragment_info_feed_raw, parent, false);
        return new DeviceInfoRecycleViewAdapter.ViewHolder(view);
    }

    public void onBindViewHolder(DeviceInfoRecycleViewAdapter.ViewHolder holder, int position) {
        DeviceInfoHolder infoHolder = this.mData.get(position);
        holder.iconImage.setImageResource(infoHolder.getIconId());
        holder.titleText.setText(infoHolder.getTitle());
        holder.descriptionText.setText(infoHolder.getDescription());
    }

    public int getItemCount() {
        return this.mData.size();
    }

    public void setExtraBundle(Bundle extra) {
        this.extras = extra;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView iconImage;
        final TextView titleText;
        final TextView descriptionText;

        ViewHolder(View itemView) {
            super(itemView);
            this.iconImage = itemView.findViewById(R.id.iconImage);
            // Converts the resource color to a hex string and back. For an opaque color such as
            // 0xFF336699 the string is "#ff336699", which parses to the same value, and every
            // row's icon is tinted with it.
            int colorValue = ContextCompat.getColor(context, R.color.icon_color);
            this.iconImage.setColorFilter(Color.parseColor("#" + Integer.toHexString(colorValue)));
            this.titleText = itemView.findViewById(R.id.titleText);
            this.descriptionText = itemView.findViewById(R.id.descriptionText);
            if (!isFromUserInformation) {
                itemView.setOnClickListener(this);
            }
        }

        public void onClick(View view) {
            // getItemCount here is the outer adapter's, so only a click on the final row acts.
            // With five entries that is layout position 4; clicks on other rows do nothing.
            if (getLayoutPosition() == getItemCount() - 1) {
                Intent intent = new Intent(context, DeviceDataLocal.class);
                if (extras != null) {
                    String launcherActivity = extras.getString("kioskDeviceInfo");
                    // The extra is forwarded only when the Bundle names DisplayDeviceInfoActivity,
                    // and the new intent then carries DeviceDataLocal's simple name under the same
                    // key.
                    if (launcherActivity != null && launcherActivity.equals(DisplayDeviceInfoActivity.class.getSimpleName())) {
                        intent.putExtra("kioskDeviceInfo", DeviceDataLocal.class.getSimpleName());
                    }
                }
                context.startActivity(intent);
            }
        }
    }
}
