/*
 * Shows a cancelable list dialog of cloud storage providers and reports the tapped one to a
 * listener taken from the host activity. onAttach fetches the listener from MainActivity, and
 * onCreateDialog builds the provider list and wraps it in CloudAdapter. The click handler then
 * maps the tapped position back to a StorageLocation through that same adapter. CloudAdapter draws
 * each entry as a single text row with the provider's name and a small icon to its left.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.config.FeatureFlags;
import com.zaldenex.filemanager.core.AppUtils;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class CloudChooserDialog extends android.support.v4.app.DialogFragment {

    /**
     * Set only in onAttach, and only when the host activity is a MainActivity.
     */
    private CloudSelectListener cloudListener;

    public CloudChooserDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            cloudListener = ((MainActivity)activity).getCloudSelectListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(getActivity());

        // The order of this list is the order on screen. With the OneDrive flag off the list has
        // three entries and Yandex is at position 2. With the flag on it has four entries and
        // Yandex moves to position 3.
        List<StorageLocation> list = new ArrayList<StorageLocation>();
        list.add(StorageLocation.DROPBOX);
        list.add(StorageLocation.GOOGLEDRIVE);
        if (FeatureFlags.isOneDriveEnabled()) {
            list.add(StorageLocation.ONEDRIVE);
        }
        list.add(StorageLocation.YANDEX);

        final CloudAdapter adapter = new CloudAdapter(ab.getContext(), list.toArray(new StorageLocation[list.size()]));

        ab.setAdapter(adapter, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog,
                                  int which) {
                // When isAdded() is false the click is dropped and the listener is not called.
                if (isAdded() == false) {
                    return;
                }
                // The position is resolved through the adapter rather than a fixed table, so the
                // mapping stays right whether or not OneDrive is in the list.
                StorageLocation location = (StorageLocation)adapter.getItem(which);
                cloudListener.onCloudSelected(location);
            }
        });

        ab.setTitle(R.string.dialog_title_choose_cloud);
        ab.setCancelable(true);
        Dialog d = ab.create();

        // Besides the back key allowed by setCancelable, a touch outside the dialog also dismisses
        // it without a selection.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    /**
     * Adapter over a fixed array of locations, where each position also serves as the item id.
     */
    private static class CloudAdapter extends BaseAdapter {

        private Context context;
        private StorageLocation[] locations;

        public CloudAdapter(Context context, StorageLocation[] locations) {
            this.context = context;
            this.locations = locations;
        }

        @Override
        public int getCount() {
            return locations.length;
        }

        @Override
        public Object getItem(int position) {
            return locations[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            // Recycled rows are reused as they are and only new rows are inflated; both kinds get
            // their text and icon reset below.
            if (convertView != null) {
                v = (TextView)convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = (TextView)inflater.inflate(R.layout.select_dialog_item_material, parent, false);
            }
            StorageLocation location = (StorageLocation)getItem(position);
            v.setText(location.getNameResId());
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to a 32dp
            // square first, whatever the source image size.
            Drawable d = context.getResources().getDrawable(location.getSmallIconResId());
            int size = AppUtils.dpToPx(context, 32);
            d.setBounds(0, 0, size, size);
            v.setCompoundDrawables(d, null, null, null);
            v.setCompoundDrawablePadding(AppUtils.dpToPx(context, 12));
            return v;
        }


    }

    public static interface CloudSelectListener {
        public void onCloudSelected(StorageLocation location);
    }
}
