/*
 * Asks the user to confirm deleting a list of storage locations, each paired with an integer key
 * at the same index in a second list. On OK, a high-priority task runs serially and shows an
 * indeterminate progress dialog. It releases each item through the provider for its location,
 * posts a per-item callback to the main thread and finally reports how many items it handled.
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
import com.zaldenex.filemanager.local.StorageProvider;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

public class DeleteFilesDialog extends BaseDialogFragment {

    private List<StorageLocation> locations;
    private List<Integer> keys;

    private DeleteFilesListener listener;

    /**
     * Bound to the main looper so listener callbacks from the background loop run on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public void setListener(DeleteFilesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSetup() {
        super.onSetup();

        Bundle args = getArguments();
        // Both lists come from the arguments and are read by index in parallel, so keys must hold
        // at least as many entries as locations.
        locations = (List<StorageLocation>) args.getSerializable("locations");
        keys = args.getIntegerArrayList("keys");
    }

    @Override
    public Dialog createDialog() {
        // The confirmation count is the number of locations; for example, 4 locations give the
        // plural message for 4.
        final int count = locations.size();
        final String msg = getActivity().getResources().getQuantityString(
                R.plurals.confirm_delete_items_plurals, count, count);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_delete)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        // The task is built inside the click, while the fragment is still
                        // attached, because its constructor calls getActivity().
                        new DeleteFilesTask().executeSerially();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static interface DeleteFilesListener {
        void onItemsDeleted(int count);
        void onItemDeleted(StorageLocation location, int key);
    }

    // Releases the stored locations in the background and reports each one on the main thread.
    private class DeleteFilesTask extends PriorityAsyncTask<Void, Void, Void> {


        /**
         * Incremented on the background thread and read in onPostExecute, after the background
         * work has finished.
         */
        private int deletedCount = 0;
        Context context;

        private ProgressDialog progressDialog;


        public DeleteFilesTask() {
            super(Priority.HIGH);
            // The provider lookup gets the application context, while the progress dialog needs
            // the window-backed context from getActivity().
            this.context = DeleteFilesDialog.this.getActivity().getApplicationContext();
            progressDialog = new ProgressDialog(DeleteFilesDialog.this.getActivity());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(DeleteFilesDialog.this.getString(R.string.deleting));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground2(Void... params) {

            // Index i pairs locations[i] with keys[i], and a shorter keys list would throw on
            // keys.get(i).
            for (int i=0;i<locations.size();i++){

                StorageLocation location = locations.get(i);
                int item = keys.get(i);

                // A provider is looked up for each location in turn, so one list can mix
                // locations.
                StorageProvider.getProvider(context, location).releaseItem(item);

                notifyItemDeleted(location,item);
                deletedCount++;
            }
            return null;
        }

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
            // The progress dialog closes before the total is reported to the listener.
            progressDialog.dismiss();
            listener.onItemsDeleted(deletedCount);
            super.onPostExecute(v);
        }
    }
}
