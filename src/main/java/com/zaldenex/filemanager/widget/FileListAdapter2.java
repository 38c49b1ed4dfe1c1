/*
 * Binds FileEntry items to list or grid rows whose layout and fields depend on an integer
 * viewMode. getView inflates a row for the current mode and keeps a ViewHolder in the view's tag.
 * The holder's bind redraws the icon only when the row's URI changes, then fills in name, size,
 * date, path and detail text. For local entries whose size or detail text is not loaded yet, it
 * starts a ThumbnailLoadTask, which writes back only if the row still shows the same entry.
 * Progress fields drive a two-layer background bar and a percentage text, and list edits and
 * lookups synchronize on one lock object.
 */
package com.zaldenex.filemanager.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.local.AppFileHelper;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.network.NetworkMonitor;
import com.zaldenex.filemanager.thumbnail.ThumbnailManager;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.example.android.uamp.playback.PlaybackStates;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FileListAdapter2 extends ArrayAdapter<FileEntry> {
    private Context context;
    /**
     * Selects the row layout in getLayoutResId and the views that bindViews looks up. Changing it
     * through setViewMode makes getView inflate new rows.
     */
    private int viewMode;
    /**
     * When set, bindDetails computes each row's size, using the analyzed size for directories, and
     * shows it. setProgress and enableProgress set it, and clearProgress clears it.
     */
    private boolean progressShown;
    /**
     * Denominator for layer 0 of the background bar. progressValue is the denominator for layer 1
     * and for the percentage text.
     */
    private long progressMax;
    private long progressValue;
    // guards list changes and lookups
    private Object lock = new Object();
    private FileSystem source;
    /**
     * Turns on the background bar and the mode 0 percentage text. Only setProgress sets it.
     */
    private boolean progressEnabled = false;
    private ThumbnailManager thumbnailLoader;
    private boolean binaryUnits;
    private boolean selectMode;
    private boolean showPath = false;
    private boolean showSdCardIcon = false;
    private com.zaldenex.filemanager.widget.FileListAdapter2.OnItemCheckListener checkListener;
    private int accentColor;
    /**
     * True only for the NEW_FILES location. It adds day headers to the list layouts.
     */
    private boolean showDateSections;
    private boolean checkable = false;

    /**
     * Static, so the tints are built once from the first adapter's resources and shared by every
     * instance.
     */
    private static ColorStateList idleTint;
    private static ColorStateList playingTint;

    public interface OnItemCheckListener{
        public void onItemCheck(int position);
    }

    public FileListAdapter2(Context context, List<FileEntry> files,
                            FileSystem source,
                            ThumbnailManager thumbnailLoader,
                            int viewmode,
                            com.zaldenex.filemanager.widget.FileListAdapter2.OnItemCheckListener listener,
                            boolean checkable) {
        super(context, 0, files);
        this.context = context;
        this.source = source;
        this.viewMode = viewmode;
        this.thumbnailLoader = thumbnailLoader;
        checkListener = listener;
        accentColor = resolveAccentColor(context);
        this.checkable = checkable;

        if (idleTint == null) {
            idleTint = ColorStateList.valueOf(context.getResources().getColor(R.color.music_icon_not_playing));
            playingTint = ColorStateList.valueOf(context.getResources().getColor(R.color.music_icon_playing));
        }

        // Decided once here, so a later change of the source's location does not update it.
        if (source.getLocation() == StorageLocation.NEW_FILES) {
            showDateSections = true;
        } else {
            showDateSections = false;
        }
    }

    public static int resolveAccentColor(Context context) {
        TypedValue typedvalueattr = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // resolveRefs is true, so data holds the final value when colorAccent points to a color
        // resource.
        theme.resolveAttribute(R.attr.colorAccent, typedvalueattr, true);
        return typedvalueattr.data;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        // The refresh reruns getView, where each holder's stored mode no longer matches, so every
        // row is reinflated.
        notifyDataSetChanged();
    }

    public void setBinaryUnits(boolean binary) {
        // No refresh here; the new units show as rows rebind.
        binaryUnits = binary;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean mode) {
        // Only leaving select mode refreshes, because bindDetails skips thumbnail loading while in
        // select mode. The refresh lets rows load what they skipped.
        selectMode = mode;
        if (!mode) {
            this.notifyDataSetChanged();
        }
    }

    public ThumbnailManager getThumbnailLoader() {
        return thumbnailLoader;
    }


    /**
     * Holds one row's views and binding state. As an inner class it reads adapter settings such as
     * viewMode and showPath directly.
     */
    public class ViewHolder {
        private TextView dateLabel;
        private View dateLabelLayout;
        private TextView filenameView;
        private TextView detailsView;
        private TextView pathView;
        private TextView dateView;
        private TextView sizeView;
        private ImageView iconView;
        private ImageView maskView;
        private ImageView shortcutView;
        private ImageView subIconView;
        private View backgroundLayer;
        /**
         * URI whose icon the row currently shows. bind compares against it to skip icon work, and
         * ThumbnailLoadTask compares against it to drop stale results.
         */
        private String boundPath;
        /**
         * Updated on each bind, so the click listeners created once in bindViews report the row's
         * current position.
         */
        private int position;
        /**
         * Size used for the progress bar and the size text. It is reset to 0 whenever a new
         * entry's icon is bound.
         */
        private long size;
        private ThumbnailLoadTask loadTask;
        /**
         * Child count from countChildren, or -1 while unknown. It drives the folder icon and the
         * count text.
         */
        private int mediaIndex;
        private boolean playable;
        /**
         * Captured from viewMode when the holder is built. getView compares it with the current
         * mode to decide whether the row can be reused.
         */
        private final int boundViewMode = viewMode;

        public ViewHolder(View view) {
            bindViews(view);
        }

        String getParentPath(FileEntry p) {
            String parent = PathUtils.getStoragePath(p);
            // Appends a slash unless the parent is the root, so "/sdcard/Download" becomes
            // "/sdcard/Download/" while "/" stays "/".
            if ("/".equals(parent)) {
                return parent;
            } else {
                return parent + "/";
            }
        }

        private void bindViews(View view) {
            // The section views exist only in the with-section layout, so they are looked up only
            // when that layout was chosen.
            if (showDateSections) {
                dateLabelLayout = view.findViewById(R.id.date_label_layout);
                dateLabel = (TextView) view.findViewById(R.id.date_label);
            }
            filenameView = (TextView) view.findViewById(R.id.filename);
            iconView = (ImageView) view.findViewById(R.id.icon);
            maskView = (ImageView) view.findViewById(R.id.mask);
            shortcutView= (ImageView)view.findViewById(R.id.shortcut);
            subIconView= (ImageView)view.findViewById(R.id.subicon);
            if (checkListener != null) {
                // The checkbox is inflated only for checkable adapters in modes 0 and 20. The stub
                // may be missing from a layout, hence the null check.
                if (checkable && (viewMode == 0 || viewMode == 20)) {
                    ViewStub stub = (ViewStub) view.findViewById(R.id.stub_checkbox);
                    if (stub != null) {
                        View v = stub.inflate();
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkListener.onItemCheck(position);
                            }
                        });
                    }
                }
                // When launched standalone, tapping the icon also reports a check, except in mode
                // 10.
                if (AppLaunchState.isStandalone()) {
                    if (viewMode != 10) {
                        iconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkListener.onItemCheck(position);
                            }
                        });
                    }
                }
            }
            // Each mode's layout carries a different subset of views. Fields not looked up here
            // stay null, and later code either null-checks them or uses them only in the matching
            // modes.
            switch (viewMode) {
                case 0:
                case 1:
                case 20:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    dateView = (TextView) view.findViewById(R.id.file_date);
                    detailsView= (TextView) view.findViewById(R.id.file_details);
                    sizeView = (TextView) view.findViewById(R.id.file_size);
                    pathView = (TextView) view.findViewById(R.id.file_path);
                    break;
                case 10:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    sizeView = (TextView) view.findViewById(R.id.file_size);
                    break;
                case 3:
                    backgroundLayer = view.findViewById(R.id.background_layer);
                    pathView = (TextView) view.findViewById(R.id.file_path);
                    break;
                case 2:
                    // do nothing
                    break;
                case 12:
                    // Grid modes 12 and 16 fix the file name to one and two lines respectively.
                    filenameView.setMinLines(1);
                    filenameView.setMaxLines(1);
                    break;
                case 16:
                    filenameView.setMinLines(2);
                    filenameView.setMaxLines(2);
                    break;
            }
            // Path visibility is set only when the row is created, so setShowPath affects newly
            // inflated rows only.
            if (pathView != null) {
                if (showPath) {
                    pathView.setVisibility(View.VISIBLE);
                } else {
                    pathView.setVisibility(View.GONE);
                }
            }
            if (detailsView != null) {
                if (viewMode == 1) {
                    detailsView.setVisibility(View.VISIBLE);
                } else {
                    detailsView.setVisibility(View.GONE);
                }
            }
        }

        public void bind(FileEntry item, int position) {
            this.position = position;
            // A null item still updates position, but the row keeps its previous content.
            if (item == null) {
                return;
            }

            boolean isDirEntry = item.isDirectory();

            // アイコン・サムネイルを表示
            if (boundPath == null || !boundPath.equals(item.getUri())) {
                bindThumbnail(item, isDirEntry);
            }

            // キャプションを表示します
            bindDetails(item, position, isDirEntry);
        }

        private void bindThumbnail(FileEntry item, boolean isDirEntry) {

            boundPath = item.getUri();
            playable = FileTypes.isAudio(item);
            maskView.setVisibility(View.GONE);
            // The pending thumbnail display and background task of the previous entry are
            // cancelled first, so a late result cannot land on the reused row.
            getThumbnailLoader().cancelDisplay(iconView);
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }

            // A null tag means no thumbnail is shown. bindDetails and bindSizeText test the tag to
            // choose between loading a thumbnail and drawing a plain icon.
            iconView.setTag(null);
            size = 0;

            if (StorageLocation.isVirtualLocation(item.getLocation())) {
                getThumbnailLoader().refreshIfModified(item);
            }

            boolean localFileIconLoading = false;
            // Cached thumbnails are tried for files, for any entry in a media library, and for app
            // cache entries in the APP_CACHES location. Other folders get a drawn icon.
            if (!isDirEntry || StorageLocation.isMediaLibrary(source.getLocation())) {
                localFileIconLoading = getThumbnailLoader().showCachedThumbnail(item, iconView, maskView);
            } else if (source.getLocation() == StorageLocation.APP_CACHES &&
                            AppFileHelper.isAppCacheFile(item)) {
                localFileIconLoading = getThumbnailLoader().showCachedThumbnail(item, iconView, maskView);
            }
            // -1 marks the child count as unknown. createIcon only tests count != 0, so -1 draws
            // the folder as non-empty.
            mediaIndex = -1;
            if (!localFileIconLoading) {
                 iconView.setImageDrawable(createIcon(item, isDirEntry, mediaIndex));
            }

            if (item.isSymbolicLink()) {
                shortcutView.setVisibility(View.VISIBLE);
            } else {
                shortcutView.setVisibility(View.INVISIBLE);
            }

            // Hidden entries get a half-transparent icon.
            setDimmed(iconView, item.isHidden());
        }

        private void bindDetails(final FileEntry item, int position, boolean isDirEntry) {
            // With progress shown, directories take the analyzer's size unless they are in the
            // recycle bin, where the entry's own size is used.
            if (progressShown) {
                if (isDirEntry) {
                    if (RecycleBinFileSystem.isRecycledEntry(item)) {
                        size = item.getSize();
                    } else {
                        size = StorageAnalyzer.getInstanceOf(item).getAnalyzedSize(item);
                    }
                } else {
                    size = item.getSize();
                }
            }
            // Runs even with progress off, so a reused row's bar levels are reset to zero.
            updateProgressBar(size);

            // more detail loading task
            boolean loadSize= false;
            boolean loadDetails = false;

            if (subIconView != null) {
                bindMediaIcon(item, isDirEntry);
            }

            // Remote directories count their children right away. Local entries whose size is not
            // loaded yet are deferred to the background task, and loaded local directories count
            // children here.
            if (!FileUtils.isLocalFile(item)) {
                if (isDirEntry) {
                    mediaIndex = item.countChildren(binaryUnits);
                }
            } else if (!((LocalFileInfo) item).isSizeLoaded()) {
                loadSize = true;
            } else if (isDirEntry) {
                mediaIndex = item.countChildren(binaryUnits);
            }
            if (sizeView != null) {
                // With progress shown, app cache and recycled entries show the size computed
                // above. Otherwise bindSizeText runs now, unless the size is still loading.
                if (progressShown && item.getLocation() == StorageLocation.APP_CACHES) {
                    sizeView.setText(FileUtils.toSizeString(getContext(), size));
                } else if (progressShown && RecycleBinFileSystem.isRecycledEntry(item)) {
                    sizeView.setText(FileUtils.toSizeString(getContext(), size));
                } else if (!loadSize) {
                    bindSizeText(item);
                }
            } else if (!loadSize) {
                bindSizeText(item);
            }
            filenameView.setText(getDisplayName(item));
            if (showDateSections) {
                if (dateLabelLayout != null) {
                    // A header appears on the first row and wherever the day differs from the
                    // previous item, so items modified at 23:50 and 00:10 get separate headers.
                    if (position == 0 ||
                            !isSameDay(new Date(item.getLastModified()), new Date(getItem(position - 1).getLastModified()))) {
                        dateLabelLayout.setVisibility(View.VISIBLE);
                        dateLabel.setText(item.getDateText());
                    } else {
                        dateLabelLayout.setVisibility(View.GONE);
                    }
                }
            }

            switch (viewMode) {
                case 0:
                    if (progressEnabled) {
                        // The percentage is size relative to progressValue: size 50 with
                        // progressValue 200 shows "25.00%". A progressValue of 0 shows "0.00%"
                        // instead of dividing by zero.
                        dateView.setText(String.format("%.2f%%", progressValue > 0 ? size * 100.0 / progressValue : 0.0));
                    } else {
                        dateView.setText(item.getDateText());
                    }
                    if (showPath) {
                        String parent = getParentPath(item);
                        pathView.setText(parent);
                    }
                    break;
                case 1:
                    if (StorageLocation.isMediaLibrary(source.getLocation())) {
                        dateView.setText(item.getDateText());
                    } else {
                        dateView.setText(item.getDateTimeText());
                    }
                    if (FileUtils.isLocalFile(item)) {
                        // The detail text is shown if it is already loaded or a task is attached
                        // to this row. Otherwise it is blanked and loaded in the background.
                        if (loadTask != null || ((LocalFileInfo) item).isDetailLoaded()) {
                            detailsView.setText(((LocalFileInfo) item).getDetailText());
                        } else {
                            loadDetails = true;
                            detailsView.setText("");
                        }
                    } else {
                        detailsView.setText(item.getDetailText());
                    }
                    break;
                case 2:
                    break;
                case 3:
                    String parent = getParentPath(item);
                    pathView.setText(parent);
                    break;
                case 10:
                    if (isDirEntry) {
                        sizeView.setVisibility(View.VISIBLE);
                    } else {
                        sizeView.setVisibility(View.INVISIBLE);
                    }
                    break;
                // nothing to do
                case 12:
                    break;
                case 20:
                    dateView.setVisibility(View.GONE);
                    break;
            }

            // Thumbnails are requested only outside select mode, and only when the icon tag does
            // not already hold this URI.
            if (!isSelectMode()) {
                // サムネイルを表示しているか
                // 表示している場合、keyが違うはずなのでリバインドしてロード
                if (iconView.getTag() == null || !iconView.getTag().equals(item.getUri())) {
                    // Entries on network locations load thumbnails only while Wi-Fi is connected.
                    if (canShowThumbnail(item)) {
                        if (!isDirEntry || StorageLocation.isMediaLibrary(source.getLocation())) {
                            getThumbnailLoader().displayWithOverlay(item, iconView, maskView);
                        } else if (source.getLocation() == StorageLocation.APP_CACHES &&
                                AppFileHelper.isAppCacheFile(item)) {
                            getThumbnailLoader().displayWithOverlay(item, iconView, maskView);
                        }
                    }
                }

                // アイコン表示フォルダー正しい場合はそのまま、そうでなければ入れ替える
                if (iconView.getTag() == null) {
                    if (isDirEntry && !FileUtils.isLocalFile(item)) {
                        iconView.setImageDrawable(createIcon(item, true, mediaIndex));
                    }
                }
            }

            // Loads details or sizes off the UI thread. binaryUnits goes in as restoreFlag,
            // loadDetails as loadTitle and loadSize as loadState. The task is kept so that binding
            // another entry can cancel it.
            if (loadSize || loadDetails) {
                // ファイル数や大きさを取得するためのタスク
                StorageLocation location = source.getLocation();
                loadTask = new ThumbnailLoadTask(
                        this, location, (LocalFileInfo) item, binaryUnits, loadDetails, loadSize);
                loadTask.executeParallel();
            }
        }

        private void bindSizeText(FileEntry item) {
            if (item.isDirectory()) {
                mediaIndex = item.countChildren(binaryUnits);
                if (iconView.getTag() == null) {
                    // An empty local folder with hidden children is drawn as non-empty by passing
                    // a count of 1.
                    if (mediaIndex == 0 && FileUtils.isLocalFile(item)) {
                        if (((LocalFileInfo) item).hasHiddenChildren()) {
                            iconView.setImageDrawable(createIcon(item, true, 1));
                        } else {
                            iconView.setImageDrawable(createIcon(item, true, mediaIndex));
                        }
                    } else {
                        iconView.setImageDrawable(createIcon(item, true, mediaIndex));
                    }
                }
            }
            // Mode 12 shows the count inside the folder name through getDisplayName instead of in
            // a size field.
            if (viewMode == 12) {
                if (item.isDirectory()) {
                    String text = getDisplayName(item);
                    filenameView.setText(text);
                }
            } else {
                if (sizeView != null) {
                    if (item.isDirectory()) {
                        if (viewMode == 10) {
                            // Mode 10 shows the child count in brackets, such as "(12)", and a
                            // blank text while the count is -1.
                            if (mediaIndex >= 0) {
                                SpannableString s = new SpannableString(
                                        "(" + mediaIndex + ")");
                                sizeView.setText(s);
                            } else {
                                sizeView.setText("");
                            }
                        } else if (progressShown) {
                            // With progress shown, the folder's size text is followed by the
                            // computed size in parentheses.
                            sizeView.setText(item.getSizeText(binaryUnits) + String.format(" (%s)", FileUtils.toSizeString(getContext(), size)));
                        } else {
                            sizeView.setText(item.getSizeText(binaryUnits));
                        }
                    } else {
                        sizeView.setText(item.getSizeText(binaryUnits));
                    }
                }
            }
        }

        /**
         * Shows the SD card, saved or playback icon on the sub icon.
         */
        private void bindMediaIcon(final FileEntry item, boolean isDirEntry) {
            boolean mediaIconShown = false;

            if (showSdCardIcon) {
                // The cast requires every item to be a LocalFileInfo whenever showSdCardIcon is
                // on.
                if (((LocalFileInfo) item).isSdCardLocation()) {
                    subIconView.setImageResource(R.drawable.ic_sd_card);
                    subIconView.setVisibility(View.VISIBLE);
                    mediaIconShown = true;
                }else {
                    subIconView.setVisibility(View.GONE);
                }
            }else {
                subIconView.setVisibility(View.GONE);
            }

            // saved copy check
            if (!isDirEntry && !FileUtils.isLocalFile(item)) {
                if (item.getFileObject().exists()) {
                    subIconView.setImageResource(R.drawable.ic_save_black);
                    subIconView.setVisibility(View.VISIBLE);
                    mediaIconShown = true;
                }else {
                    subIconView.setVisibility(View.GONE);
                }
            }

            // ローカルファイル〜かつ音声ファイルの場合は、再生マークの表示を確認
            if (FileUtils.isLocalFile(item) && playable) {
                PlaybackStates.PlaybackState state = PlaybackStates.getPlaybackState(getContext(), item.getPath());
                switch (state) {
                    case NONE:
                        if (!mediaIconShown) {
                            subIconView.setVisibility(View.GONE);
                        }
                        break;
                    case PAUSED: {
                        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_equalizer1_white_36dp);
                        DrawableCompat.setTintList(drawable, playingTint);

                        subIconView.setVisibility(View.VISIBLE);
                        subIconView.setImageDrawable(drawable);
                        break;
                    }
                    case PLAYING: {
                        AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_equalizer_white_36dp);
                        DrawableCompat.setTintList(drawable, playingTint);
                        drawable.start();

                        subIconView.setVisibility(View.VISIBLE);
                        subIconView.setImageDrawable(drawable);
                        break;
                    }
                }
            }
        }

        /**
         * Compares year, month and day of month through Date's local-time getters, ignoring the
         * time of day.
         */
        private boolean isSameDay(Date date, Date date2) {
            if (date.getYear() != date2.getYear() ||
                    date.getMonth() != date2.getMonth() ||
                    date.getDate() != date2.getDate()) {
                return false;
            }
            return true;
        }

        private void updateProgressBar(long size) {
            if (backgroundLayer != null) {
                // mutate keeps the level changes on this row's drawable, so they are not shared
                // with other rows inflated from the same resource.
                LayerDrawable d = (LayerDrawable) backgroundLayer.getBackground().mutate();
                if (progressEnabled) {
                    if (progressMax > 0) {
                        // Levels run from 0 to 10000: size 250 with progressMax 1000 gives level
                        // 2500, a quarter. A zero denominator sets the level to 0.
                        d.getDrawable(0).mutate().setLevel((int) ((10000L * size) / progressMax));
                    } else {
                        d.getDrawable(0).setLevel(0);
                    }
                    if (progressValue > 0) {
                        d.getDrawable(1).setLevel((int) ((10000L * size) / progressValue));
                    } else {
                        d.getDrawable(1).setLevel(0);
                    }
                } else {
                    d.getDrawable(0).setLevel(0);
                    d.getDrawable(1).setLevel(0);
                }
            }
        }

        public String getBoundPath() {
            return boundPath;
        }

        /**
         * Clearing the bound URI makes the next bind redo the icon, even for the same entry.
         */
        public void clearBound() {
            boundPath = null;
        }

        private void setDimmed(ImageView view, boolean dim) {
            view.setAlpha(dim ? 0.5f : 1f);
        }

        private String getDisplayName(FileEntry item) {
            String text;
            // In mode 20, a folder whose relative path is an app archive folder shows that app's
            // label, or the package name when no matching app item is found.
            if (viewMode == 20 &&
                    item.isDirectory()) {
                String relative = PathUtils.toRelativePath(
                        StorageAnalyzer.locationFromKey(item.getLocationKey()),
                        item.getPath(),
                        true);
                if (AppFileProvider.isArchiveFolder(relative)) {
                    String p = AppFileProvider.getPackageName(relative);
                    AppFileProvider afp = AppFileProvider.getInstance(getContext());
                    ApkItem apk = afp.findByPackage(p);
                    if (apk != null) {
                        text = apk.getLabel();
                    } else {
                        text = p;
                    }
                } else {
                    text = item.getName();
                }
            } else if (viewMode == 12 &&
                    item.isDirectory()) {
                // In mode 12, folders with a known count use a formatted name that includes the
                // count.
                if (mediaIndex >= 0) {
                    text = context.getString(R.string.media_thumbnail_name, item.getName(), mediaIndex);
                } else {
                    text = item.getName();
                }
            } else {
                text = item.getName();
            }
            return text;
        }
    }

    /**
     * Loads the detail text or size of one local entry at high priority, then updates the holder
     * on the UI thread.
     */
    static class ThumbnailLoadTask extends PriorityAsyncTask<Void, Void, Void> {

        ViewHolder holder;
        StorageLocation category;
        LocalFileInfo musicFile;
        boolean restoreFlag;
        String title;
        boolean loadTitle;
        boolean loadState;

        ThumbnailLoadTask(ViewHolder holder,
                          StorageLocation category,
                          LocalFileInfo musicFile,
                          boolean restoreFlag,
                          boolean loadTitle,
                          boolean loadState) {
            super(Priority.HIGH);
            this.holder = holder;
            this.category = category;
            this.musicFile = musicFile;
            this.restoreFlag = restoreFlag;
            this.loadTitle = loadTitle;
            this.loadState = loadState;
        }

        @Override
        protected void onPostExecute(Void result) {
            // 同じファイル化チェック
            if (musicFile.getUri().equals(holder.getBoundPath())) {
                if (loadTitle) {
                    holder.detailsView.setText(title);
                }
                if (loadState) {
                    holder.bindSizeText(musicFile);
                }
            }
        }

        @Override
        protected Void doInBackground2(Void... params) {
            if (this.loadTitle) {
                // The detail text, the directory scan and the getSize call all run here, off the
                // UI thread. getSize's return value is not kept; bindSizeText reads the entry
                // again in onPostExecute.
                title = musicFile.getDetailText();
            }
            if (this.loadState) {
                if (musicFile.isDirectory()) {
                    musicFile.scanChildren(restoreFlag);
                } else {
                    musicFile.getSize();
                }
            }
            return null;
        }
    }

    private Drawable createIcon(FileEntry item, boolean isDirEntry, int count) {
        Drawable icon;
        if (isDirEntry) {
            // Modes 10, 12 and 16 use the entry's grid icon for folders. Other modes draw a folder
            // icon whose non-empty state comes from count != 0.
            if (viewMode == 10
                    || viewMode == 16
                    || viewMode == 12) {
                icon = item.getGridIcon();
            } else {
                icon = FileTypes.getFolderIcon(getContext(), item, count != 0, false);
            }
        } else {
            if (viewMode == 2) {
                icon = item.getGridIcon();
            } else if (viewMode == 10) {
                // File icons are inset by 4 dp in mode 10 and by 8 dp in modes 12 and 16.
                icon = new InsetDrawable(item.getGridIcon(), AppUtils.dpToPx(getContext(), 4));
            } else if (viewMode == 16 || viewMode == 12) {
                icon = new InsetDrawable(item.getGridIcon(), AppUtils.dpToPx(getContext(), 8));
            } else {
                icon = item.getListIcon();
            }
        }
        return icon;
    }

    private boolean canShowThumbnail(FileEntry file) {
        // Non-network locations always allow thumbnails; network ones allow them only while Wi-Fi
        // is connected.
        return !StorageLocation.isNetworkProtocol(file.getLocation()) ||
                NetworkMonitor.getInstance().isWifiConnected();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        FileEntry item = getItem(position);

        // A recycled row is reused only if its holder was built for the current view mode.
        // Otherwise a fresh row with the right layout is inflated.
        if (convertView == null || ((ViewHolder) convertView.getTag()).boundViewMode != viewMode) {
            view = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.bind(item, position);

        return view;
    }

    public void setProgress(long position, long max) {
        // Turns on both the bar and the size display. None of the progress setters refresh the
        // list themselves.
        progressEnabled = true;
        progressShown = true;
        progressValue = position;
        progressMax = max;
    }

    public void enableProgress() {
        // Shows sizes without the bar or the percentage.
        progressShown = true;
    }

    public void setShowPath(boolean show) {
        showPath = show;
    }

    public void setShowSdCardIcon(boolean show) {
        showSdCardIcon = show;
    }

    public void clearProgress() {
        progressEnabled = false;
        progressShown = false;
        progressValue = 0;
        progressMax = 0;
    }

    @Override
    public void addAll(Collection<? extends FileEntry> collection) {
        // addAll, clear and the lookups below synchronize on lock, so these lookups never see a
        // list that one of these methods is partway through changing.
        synchronized (lock) {
            super.addAll(collection);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    public boolean containsName(String name) {
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                String temp = getItem(i).getPath();
                // Paths in locations reporting isDropbox are matched ignoring case; all others
                // must match exactly.
                if (getItem(i).getLocation().isDropbox()) {
                    if (temp.equalsIgnoreCase(name)) {
                        return true;
                    }
                } else {
                    if (temp.equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int getLayoutResId() {
        int layoutResId = 0;
        switch (viewMode) {
            case 0:
            case 1:
            case 20:
                // List modes pick the section layout only for the NEW_FILES location.
                layoutResId = showDateSections ?
                        R.layout.filelist_item_with_section :
                        R.layout.filelist_item;
                break;
            case 2:
                layoutResId = R.layout.filegrid_item;
                break;
            case 3:
                layoutResId = R.layout.searchlist_item;
                // Search rows always show the path. This runs before the new ViewHolder is built,
                // so bindViews already sees showPath as true.
                setShowPath(true);
                break;
            case 10:
                layoutResId = R.layout.file_media_list_item;
                break;
            case 12:
            case 16:
                layoutResId = R.layout.file_media_grid_item;
                break;
        }
        // A mode not listed above leaves the id at 0.
        return layoutResId;
    }

    public ArrayList<FileEntry> getSelectableItems() {
        ArrayList<FileEntry> list = new ArrayList<>();
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                FileEntry item = getItem(i);
                // Only image entries are collected.
                if (FileTypes.isImage(item)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public ArrayList<String> getNames() {
        synchronized (lock) {
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i).getPath());
            }
            return list;
        }
    }

}
