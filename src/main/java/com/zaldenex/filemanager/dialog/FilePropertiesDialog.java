/*
 * Shows the properties of one file entry or a summary of several. setFiles must run before the
 * dialog is built, because it stores the file system and the list, decides between single and
 * multiple mode, and derives the title. createDialog, reached through the BaseDialogFragment hook,
 * inflates the layout and calls showDetails for one entry or showCount for several. Both wrap
 * their reads in fileAccess.acquire and release. Both can start a FileCountTask whose onProgress
 * callbacks write the running size and contents into the shared sizeText and contentsText views
 * while the dialog is still attached.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.local.FileCountTask;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.thumbnail.ThumbnailManager;
import com.vkkarthiapp.filemanager.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilePropertiesDialog extends BaseDialogFragment {
    /**
     * Null until createDialog sets it from the activity's application context. The label helpers
     * and ThumbnailManager read it afterwards.
     */
    private Context appContext;

    private TextView sizeText;
    private TextView contentsText;

    private FileSystem fileAccess;
    private List<FileEntry> files;

    private View contentView;

    private FileEntry file;
    private boolean singleFile;
    private String title;

    /**
     * The title is built from the appContext parameter, not the field, which is still null at this
     * point. files must be non-null because size() is called on it. With one entry, file is that
     * entry and the title is its name; with three entries, the title is the num_items_plurals text
     * for 3.
     */
    public void setFiles(Context appContext, FileSystem fileAccess, List<FileEntry> files) {
        this.fileAccess = fileAccess;
        this.files = files;

        singleFile = (files.size() == 1);
        if (singleFile) {
            file = this.files.get(0);
            title = file.getName();
        } else {
            title = appContext.getResources().getQuantityString(R.plurals.num_items_plurals,
                    files.size(), files.size());
        }
    }

    @Override
    public void onSetup() {
        super.onSetup();
    }

    @Override
    public Dialog createDialog() {
        // Set before showDetails runs, because getPermissionLabel and the thumbnail size read this
        // field.
        appContext = getActivity().getApplicationContext();

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_properties, null);
        sizeText = (TextView) contentView.findViewById(R.id.file_size);
        contentsText = (TextView) contentView.findViewById(R.id.file_contents);
        AlertDialog ad = ab.setView(contentView)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true).create();

        ad.setCanceledOnTouchOutside(true);

        // A single entry first gets a transparent icon, which showDetails then replaces with the
        // entry's own icon when it can.
        if (singleFile) {
            ad.setIcon(R.drawable.transparent);
            showDetails(ad);
        } else {
            showCount(ad);
        }

        return ad;
    }

    /**
     * Returns a string resource id, which setText(int) resolves into text.
     */
    private int getTypeLabel() {
        return file.isDirectory() ? R.string.filetype_folder : R.string.filetype_file;
    }

    /**
     * Appends each granted permission's text followed by a space. A readable, writable entry gives
     * both words with a trailing space, and an entry with neither permission gives an empty
     * string.
     */
    private String getPermissionLabel() {
        StringBuilder sb = new StringBuilder();

        if (file.canRead())
            sb.append(appContext.getString(R.string.permission_read) + " ");
        if (file.canWrite())
            sb.append(appContext.getString(R.string.permission_write) + " ");

        return sb.toString();
    }

    private int getHiddenLabel() {
        return file.isHidden() ? R.string.hidden_yes : R.string.hidden_no;
    }

    private String getPath() {
        return file.getPath();
    }

    /**
     * Gates the media rows below: true only when StorageLocation treats the entry's location as
     * virtual.
     */
    private boolean isMediaType() {
        return StorageLocation.isVirtualLocation(file.getLocation());
    }

    /**
     * Hides the single-file rows and fills size and contents from a background count. When files
     * is null, a toast is shown instead. When getContext() is null, nothing is filled.
     */
    private void showCount(AlertDialog ad) {

        if (files == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
            }
        } else if (getContext() != null) {
            // Hides the rows that describe a single entry, leaving size and contents, which the
            // count fills in.
            fileAccess.acquire();

            contentView.findViewById(R.id.type_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.date_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.permission_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.hidden_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.path_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);

            // The task counts the whole list. onFinished does nothing, so whatever the last
            // onProgress call wrote stays on screen.
            FileCountTask task = new FileCountTask(fileAccess, files, false,

                    new FileCountTask.CountListener() {

                        @Override
                        public void onFinished(int fileCount, int directoryCount, long size, Map<String, FileCountTask.CountStats> counts) {
                        }

                        @Override
                        public void onProgress(int fileCount, int directoryCount, long size) {
                            // Updates are dropped unless getDialog(), getContext() and isAdded() all pass.
                            if (getDialog() != null && getContext() != null && isAdded()) {
                                // This local shadows the contentsText field, which is why the view
                                // below is reached through FilePropertiesDialog.this.
                                String contentsText = getString(R.string.file_count, fileCount, directoryCount);
                                String sizeString = FileUtils.toSizeString(getContext(), size);

                                sizeText.setText(sizeString);
                                FilePropertiesDialog.this.contentsText
                                        .setText(contentsText);
                            }

                        }
                    });
            task.executeParallel();

            fileAccess.release();
        }
    }

    private void showDetails(AlertDialog ad) {

        if (files == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
            }
        } else if (getContext() != null) {
            fileAccess.acquire();

            ((TextView) contentView.findViewById(R.id.file_type)).setText(getTypeLabel());
            ((TextView) contentView.findViewById(R.id.file_date)).setText(file.getDateText());
            ((TextView) contentView.findViewById(R.id.file_permissions))
                    .setText(getPermissionLabel());
            ((TextView) contentView.findViewById(R.id.file_hidden))
                    .setText(getHiddenLabel());
            ((TextView) contentView.findViewById(R.id.file_path))
                    .setText(getPath());

            ((TextView) contentView.findViewById(R.id.file_path))
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        // Selects the whole path on a long press. The posted runnable detaches
                        // this listener, selects all the text, and fires performLongClick so the
                        // view's own long-press handling runs. It then reattaches the listener.
                        // Without the detach, performLongClick would re-enter this method and post
                        // again forever. The cast needs the view's text to be Spannable.
                        @Override
                        public boolean onLongClick(View v) {
                            final TextView pathView = (TextView) v;
                            final View.OnLongClickListener listener = this;
                            pathView.post(new Runnable() {

                                @Override
                                public void run() {
                                    // remove the listener to prevent calling the
                                    // long click event again
                                    pathView.setOnLongClickListener(null);
                                    Selection.selectAll((Spannable) pathView.getText());
                                    pathView.performLongClick();
                                    pathView.setOnLongClickListener(listener);
                                }

                            });
                            // Consumes the original press; the real long click happens later in
                            // the posted runnable.
                            return true;
                        }
                    });

            // Icon edge in pixels, 32 dp converted by AppUtils.dpToPx. Both the cropped icon and
            // the thumbnail load use it.
            int thumbPx = AppUtils.dpToPx(appContext, 32);

            // A bitmap icon is center-cropped and scaled to a thumbPx square. If that bitmap is
            // null, the transparent icon stays. Any other drawable type is used as it is.
            Drawable d = file.getGridIcon();
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null) {
                    Bitmap thumb = ThumbnailUtils.extractThumbnail(b, thumbPx, thumbPx);
                    ad.setIcon(new BitmapDrawable(getContext().getResources(), thumb));
                }
            } else {
                ad.setIcon(file.getGridIcon());
            }

            // Hands the dialog and the same pixel size to ThumbnailManager, which loads the
            // entry's thumbnail for it.
            ThumbnailManager tm = new ThumbnailManager(appContext, fileAccess);
            tm.loadThumbnail(file, ad, thumbPx);

            // Directories and zero-byte files show only getSizeText(true). Other files show the
            // file_size string with that text plus the exact byte count grouped for the default
            // locale, for example 1234567 as 1,234,567 in a US locale. For directories, the count
            // task below later overwrites this text.
            if (file.isDirectory()) {
                sizeText.setText(file.getSizeText(true));
            } else {
                if (file.getSize() == 0) {
                    sizeText.setText(file.getSizeText(true));
                } else {
                    String size = NumberFormat.getInstance().format(file.getSize());
                    String text = getString(R.string.file_size, file.getSizeText(true), size);
                    sizeText.setText(text);
                }

            }


            // show media related info
            if (!file.isDirectory() && isMediaType()) {
                // Any non-directory entry in a virtual location must be a LocalFileInfo, or this
                // cast throws.
                LocalFileInfo localFile = (LocalFileInfo) file;

                // Category strings are matched case-sensitively. Image shows resolution, Video
                // shows resolution and duration, Audio shows duration, and null or any other value
                // shows no media rows.
                if (file.getCategory() == null) {
                    // invalid media
                } else if (file.getCategory().equals("Image")) {
                    contentView.findViewById(R.id.dialog_file_properties_ll_resolution).setVisibility(View.VISIBLE);
                    ((TextView) contentView.findViewById(R.id.dialog_file_properties_tv_resolution)).setText(localFile.getImageResolution());
                } else if (file.getCategory().equals("Video")) {
                    contentView.findViewById(R.id.dialog_file_properties_ll_resolution).setVisibility(View.VISIBLE);

                    ((TextView) contentView.findViewById(R.id.dialog_file_properties_tv_resolution)).setText(localFile.getVideoResolution());

                    contentView.findViewById(R.id.dialog_file_properties_ll_duration).setVisibility(View.VISIBLE);
                    ((TextView) contentView.findViewById(R.id.dialog_file_properties_tv_duration)).setText(localFile.getMediaDuration());
                } else if (file.getCategory().equals("Audio")) {
                    contentView.findViewById(R.id.dialog_file_properties_ll_duration).setVisibility(View.VISIBLE);
                    ((TextView) contentView.findViewById(R.id.dialog_file_properties_tv_duration)).setText(localFile.getMediaDuration());
                }
            }

            // count the contents of the directory
            if (file.isDirectory()) {
                // Wraps the directory in a one-element list so FileCountTask counts its contents,
                // with the same attached-dialog guard as in showCount.
                contentView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
                List<FileEntry> l = new ArrayList<FileEntry>();
                l.add(file);

                FileCountTask task = new FileCountTask(fileAccess, l, false,
                        new FileCountTask.CountListener() {

                            @Override
                            public void onFinished(int fileCount, int directoryCount, long size, Map<String, FileCountTask.CountStats> counts) {
                            }

                            @Override
                            public void onProgress(int fileCount, int directoryCount, long size) {
                                if (getDialog() != null && getContext() != null && isAdded()) {
                                    String contentsText = getString(R.string.file_count, fileCount, directoryCount);
                                    String sizeString = FileUtils.toSizeString(getContext(), size);

                                    sizeText.setText(sizeString);
                                    FilePropertiesDialog.this.contentsText
                                            .setText(contentsText);
                                }

                            }
                        });
                task.executeParallel();

            }

            fileAccess.release();
        }
    }

}
