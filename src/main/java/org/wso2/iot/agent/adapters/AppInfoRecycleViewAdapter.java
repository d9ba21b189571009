/*
 * Binds each entry of a list of installed-app records to a row that shows the app's icon, its
 * name, and its Wi-Fi and mobile data usage. RecyclerView calls onCreateViewHolder to inflate a
 * row and cache its four views in a ViewHolder. It then calls onBindViewHolder for each position
 * to fill those views from the record at that index, and getItemCount to learn how many rows
 * exist. Icons come from the PackageManager of the stored Context, and usage figures are formatted
 * by UnitConversionUtil.
 */
package org.wso2.iot.agent.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.beans.DataUsageHistory;
import org.wso2.iot.agent.beans.DeviceAppInfoHolder;
import org.wso2.iot.agent.utils.UnitConversionUtil;

public class AppInfoRecycleViewAdapter extends RecyclerView.Adapter<AppInfoRecycleViewAdapter.ViewHolder> {
    private static final String TAG = AppInfoRecycleViewAdapter.class.getName();
    /**
     * The caller's list itself, assigned without copying; getItemCount and onBindViewHolder both
     * read it, so a caller that changes it must notify the adapter through the usual RecyclerView
     * calls.
     */
    private final List<DeviceAppInfoHolder> mData;
    private final LayoutInflater mInflater;
    /**
     * Kept for PackageManager icon lookups and string resources during binding.
     */
    private final Context context;

    public AppInfoRecycleViewAdapter(Context context, List<DeviceAppInfoHolder> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    public AppInfoRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout parameters are resolved against it.
        View view = this.mInflater.inflate(R.layout.fragment_app_feed_raw, parent, false);
        return new AppInfoRecycleViewAdapter.ViewHolder(view);
    }

    public void onBindViewHolder(AppInfoRecycleViewAdapter.ViewHolder holder, int position) {
        DeviceAppInfoHolder appInfoHolder = this.mData.get(position);
        try {
            // Looks the icon up by package name. An app that is not installed raises
            // NameNotFoundException, and the catch sets the system's default activity icon
            // instead, so the row never keeps an icon from a previously bound record.
            Drawable icon = context.getPackageManager().getApplicationIcon(appInfoHolder.getDeviceAppInfo().getPackagename());
            holder.iconImage.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not fetch icon for package" + appInfoHolder.getDeviceAppInfo().getAppname());
            holder.iconImage.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
        }
        holder.appName.setText(appInfoHolder.getDeviceAppInfo().getAppname());
        DataUsageHistory dataUsageHistory = appInfoHolder.getDataUsageHistory();
        // Records without usage history show the zero-megabyte string in both fields, rather than
        // leaving text from a recycled row.
        if (dataUsageHistory == null) {
            holder.wifiUsage.setText(context.getResources().getString(R.string.txt_0_mb));
            holder.mobileUsage.setText(context.getResources().getString(R.string.txt_0_mb));
        } else {
            // Each line lists four totals in a fixed order, tagged D, W, M and B after the daily,
            // weekly, monthly and custom-range getters, each passed through formatSizeInMbOrGB.
            String wifiText = " D: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getWifiDailyTotal()) + ", W: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getWifiWeeklyTotal()) + ", M: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getWifiMonthlyTotal()) + ", B: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getWifiCustomRangeTotal());
            String mobileText = " D: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getMobileDailyTotal()) + ", W: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getMobileWeeklyTotal()) + ", M: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getMobileMonthlyTotal()) + ", B: " + UnitConversionUtil.formatSizeInMbOrGB(dataUsageHistory.getMobileCustomRangeTotal());
            holder.wifiUsage.setText(wifiText);
            holder.mobileUsage.setText(mobileText);
        }
    }


    public int getItemCount() {
        return this.mData.size();
    }

    /**
     * Holds the row's views so binding does not repeat findViewById lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView appName;
        final ImageView iconImage;
        final TextView wifiUsage;
        final TextView mobileUsage;

        ViewHolder(View itemView) {
            super(itemView);
            this.iconImage = itemView.findViewById(R.id.iconImage);
            this.appName = itemView.findViewById(R.id.titleText);
            this.wifiUsage = itemView.findViewById(R.id.wifiUsage);
            this.mobileUsage = itemView.findViewById(R.id.mobileUsage);
            itemView.setOnClickListener(this);
        }

        public void onClick(View view) {
        }
    }

}
