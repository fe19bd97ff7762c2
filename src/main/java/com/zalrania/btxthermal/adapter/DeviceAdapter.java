/*
 * Shows a list of saved devices, each row with its type, address, an icon and a delete button. The
 * adapter works directly on the caller's list. A delete click removes the entry from that list,
 * tells the listener with the removed device and its former index, and then refreshes the rows.
 */
package com.zalrania.btxthermal.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.DeviceInfo;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so removals made here are visible to whoever passed the list
     * in.
     */
    List<DeviceInfo> devices;
    OnDeleteListener deleteListener;

    public DeviceAdapter(List<DeviceInfo> devices, OnDeleteListener listener) {
        this.devices = devices;
        this.deleteListener = listener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    public DeviceInfo getDeviceAt(int index) {
        return devices.get(index);
    }

    @Override
    public Object getItem(int i) {
        return getDeviceAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when a row above is deleted.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DeviceInfo deviceInfo = getDeviceAt(i);

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_info_item, null);
            view.setTag(new DeviceHolder(view));
        }
        DeviceHolder holder = (DeviceHolder) view.getTag();
        holder.addressText.setText(deviceInfo.address);
        holder.modelText.setText(deviceInfo.deviceType);
        // The holder is its own click listener and learns its row through position. That field is
        // refreshed on every bind because the view may be reused for another row.
        holder.deleteButton.setOnClickListener(holder);
        holder.position = i;
        // A status of 1 shows the Bluetooth icon and 2 the Wi-Fi icon; any other value leaves the
        // background as it was.
        if (deviceInfo.status == 1) {
            holder.typeIcon.setBackgroundResource(R.mipmap.bluetooth);
        }
        if (deviceInfo.status == 2) {
            holder.typeIcon.setBackgroundResource(R.mipmap.wifi);
        }
        return view;
    }

    class DeviceHolder implements View.OnClickListener {

        TextView modelText, addressText;
        Button deleteButton;
        ImageView typeIcon;
        int position;

        DeviceHolder(View view) {
            modelText = view.findViewById(R.id.device_model);
            addressText = view.findViewById(R.id.device_address);
            deleteButton = view.findViewById(R.id.delete);
            typeIcon = view.findViewById(R.id.com_type);
        }

        @Override
        public void onClick(View view) {
            // The device is read before removal, because after remove the same index points at the
            // next device.
            DeviceInfo info = getDeviceAt(position);
            switch (view.getId()) {
                case R.id.delete:
                    devices.remove(position);
                    deleteListener.onDeleted(info, position);
                    notifyDataSetChanged();
                    break;
            }
        }
    }

    public interface OnDeleteListener {
        void onDeleted(DeviceInfo device, int index);
    }
}
