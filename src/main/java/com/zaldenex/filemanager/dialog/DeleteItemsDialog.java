/*
 * Asks the user to confirm deleting a list of storage locations, each paired with an integer key
 * at the same index in a second list. On OK, a high-priority task runs serially and shows an
 * indeterminate progress dialog. For each pair it picks a storage singleton by location, releases
 * the key there, posts a per-item callback to the main thread and counts the item. The listener
 * gets the total at the end.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.local.BoxFileHelper;
import com.zaldenex.filemanager.local.CloudAccounts;
import com.zaldenex.filemanager.local.DriveUtils;
import com.zaldenex.filemanager.local.DropboxCache;
import com.zaldenex.filemanager.local.RootStorage;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

public class DeleteItemsDialog extends BaseDialogFragment {

    private List<StorageLocation> locations;
    private List<Integer> keys;

    private DeleteItemsListener listener;

    /**
     * Bound to the main looper so per-item callbacks from the background loop run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(DeleteItemsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSetup() {
        super.onSetup();

        Bundle args = getArguments();
        // The two lists are read in parallel by index, so keys must hold at least as many entries
        // as locations.
        locations = (List<StorageLocation>) args.getSerializable("locations");
        keys = args.getIntegerArrayList("keys");
    }

    @Override
    public Dialog createDialog() {
        // The message counts locations; for example, 2 locations give the plural message for 2.
        final int count = locations.size();
        final String msg = getActivity().getResources().getQuantityString(
                R.plurals.confirm_delete_items_plurals, count, count);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_delete)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        // Creating the task at click time lets its constructor use getActivity()
                        // while the fragment is attached.
                        new DeleteItemsTask().executeSerially();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static interface DeleteItemsListener {
        void onItemsDeleted(int count);
        void onItemDeleted(StorageLocation location, int key);
    }

    // Removes the stored locations in the background and reports each one on the main thread.
    private class DeleteItemsTask extends PriorityAsyncTask<Void, Void, Void> {


        /**
         * Written only on the background thread and read in onPostExecute once the loop has
         * finished.
         */
        private int deletedCount = 0;
        private Context context;

        private ProgressDialog progressDialog;


        public DeleteItemsTask() {
            super(Priority.HIGH);
            // The storage singletons get the application context, while the progress dialog needs
            // the window-backed context from getActivity().
            this.context = DeleteItemsDialog.this.getActivity().getApplicationContext();
            progressDialog = new ProgressDialog(DeleteItemsDialog.this.getActivity());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(DeleteItemsDialog.this.getString(R.string.deleting));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground2(Void... params) {

            // Each index pairs locations[i] with keys[i]; a shorter keys list would throw on
            // keys.get(i).
            for (int i=0;i<locations.size();i++){

                StorageLocation location = locations.get(i);
                int item = keys.get(i);

                // Each of the five listed locations maps to its own singleton, which receives the
                // application context.
                switch (location) {
                    case ONEDRIVE:
                        CloudAccounts.getInstance(context).releaseItem(item);
                        break;
                    case GOOGLEDRIVE:
                        DriveUtils.getInstance(context).releaseItem(item);
                        break;
                    case DROPBOX:
                        DropboxCache.getInstance(context).releaseItem(item);
                        break;
                    case YANDEX:
                        RootStorage.getInstance(context).releaseItem(item);
                        break;
                    case BOX:
                        BoxFileHelper.getInstance(context).releaseItem(item);
                        break;
                }
                notifyItemDeleted(location,item);
                deletedCount++;
            }
            return null;
        }

        /**
         * Each call posts its own runnable, so the listener hears about items one at a time in
         * loop order.
         */
        void notifyItemDeleted(final StorageLocation location,final int key){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemDeleted(location, key);
                }
            });
        }


        @Override
        protected void onPostExecute(Void v) {
            // The progress dialog is dismissed first, then the listener gets the number of pairs
            // processed.
            progressDialog.dismiss();
            listener.onItemsDeleted(deletedCount);
            super.onPostExecute(v);
        }
    }
}
