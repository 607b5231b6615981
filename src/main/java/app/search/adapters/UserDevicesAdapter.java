/*
 * Shows a user's devices in a list, numbering each row "DEVICE n" and showing the device name,
 * with a delete icon on each row. A tap on that icon records an analytics event and asks the
 * fragment to remove the device by id. It then deletes the entry from the adapter's list and
 * refreshes the view.
 */
package app.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.UserDevices;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.DevicesFragment;

public class UserDevicesAdapter extends ArrayAdapter<UserDevices> {

    /**
     * This field is static, so every construction replaces it. It is obtained from the application
     * context.
     */
    private static LayoutInflater inflater;
    private List<UserDevices> devices;
    private DevicesFragment removeListener;

    public UserDevicesAdapter(Context context, int textViewResourceId, List<UserDevices> devices, DevicesFragment removeListener)
    {
        super(context, textViewResourceId ,devices);

        inflater = (LayoutInflater)context
                .getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devices = devices;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount()
    {
        // Counts the list that was passed in, which the delete handler shrinks directly.
        return this.devices.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder = new DeviceViewHolder();
        // A new row is inflated and its views are cached in a tag holder. A recycled row reuses
        // that holder instead of looking the views up again.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_devices_listview, null);
            holder.countView = (TextView)convertView.findViewById(R.id.tv_device_count);
            holder.nameView = (TextView)convertView.findViewById(R.id.device_name);
            holder.deleteIcon = (ImageView)convertView.findViewById(R.id.delete_device_icon);

            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        UserDevices device = devices.get(position);
        if (device != null) {
            holder.nameView.setText(device.getFriendlyName());

            // Numbering is one-based, so position 0 shows "DEVICE 1".
            holder.countView.setText("DEVICE " + (position + 1));
        }

        // The listener is reset on every call, so a recycled row removes the device at the
        // position it was last bound to. After a removal, notifyDataSetChanged makes the rows
        // rebind with their shifted positions.
        holder.deleteIcon.setOnClickListener( v -> {

            AnalyticsTracker.getInstance().trackUiInteraction("cta_remove_device", "My Devices", "Tap");

            // remove device
            removeListener.removeDevice(devices.get(position).getId());
            // The fragment is called first, while position still indexes the device being removed.
            devices.remove(position);
            UserDevicesAdapter.this.notifyDataSetChanged();
        });

        return convertView;
    }

    private class DeviceViewHolder {
        TextView countView;
        TextView nameView;
        ImageView deleteIcon;

    }
}
