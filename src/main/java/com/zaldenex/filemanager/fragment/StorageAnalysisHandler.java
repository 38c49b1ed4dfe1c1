/*
 * Builds the storage-analysis screen for one location as a stack of cards: used space with
 * per-type sizes, an optional ad, large files, the recycle bin and app caches. createAdapter sets
 * storageType from the location key and returns the matching StorageAnalyzer. The loader, the
 * receiver registered in onResume, and the clear and empty buttons all read that storageType
 * field. ClearCacheLoader runs the analysis in the background if it has not been done yet.
 * showFileList then rebuilds every card from the analyzer's results. The delete operations started
 * by the buttons call resetAndReload(false) when a result arrives.
 */
package com.zaldenex.filemanager.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.backup.DeleteOperation;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.receiver.StorageCheckReceiver;
import com.zaldenex.filemanager.user.AdGate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class StorageAnalysisHandler extends CardFragment {

    /**
     * Inflated hidden in loadAds and shown only after an ad loads. showFileList adds it only while
     * adView exists and the premium basic category has not expired.
     */
    CardView adCard;

    /**
     * Non-null only after loadAds creates it and until onDestroyView clears it; every null check
     * below depends on this.
     */
    com.google.android.gms.ads.NativeExpressAdView adView;
    private static final Logger LOGGER = LogUtils.getClassLogger(StorageAnalysisHandler.class);

    /**
     * Set only in createAdapter; the loader, onResume and the button handlers all read it after
     * that.
     */
    StorageLocation storageType;
    @Override
    protected StorageAnalyzer createAdapter() {
        storageType = StorageAnalyzer.locationFromKey(getLocationKey());
        return StorageAnalyzer.getInstance(storageType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadAds();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume for the current storageType.
        StorageCheckReceiver.register(getContext(), storageType);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adView != null) {
            adView.destroy();
            // Cleared so that later lifecycle calls and showFileList skip the destroyed view.
            adView = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_analysis, menu);
    }


    @Override
    public StorageLocation getLocation() {
        return StorageLocation.STORAGE_ANALYSIS;
    }

    @Override
    protected AsyncTaskLoader<Boolean> createLoader() {
        return new ClearCacheLoader(getActivity(), storageType);
    }

    @Override
    protected void showFileList() {
        // Every call removes all cards and builds them again from the analyzer, so repeated loads
        // never pile up duplicate cards.
        cardContainer.removeAllViews();
        StorageAnalyzer adapter = getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        addCard(createTypeSizeCard(inflater, cardContainer, adapter));

        // The ad card sits second, just under the space card, and only while ads are active.
        if (adView != null &&
                !LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            addCard(adCard);
        }

        addCard(createLargeFilesCard(inflater, cardContainer, adapter));
        addCard(createRecycleBinCard(inflater, cardContainer, adapter));
        addCard(createCacheCard(inflater, cardContainer, adapter));
        // A trailing padding card always closes the stack.
        addCard(inflater.inflate(R.layout.card_last_padding, cardContainer, false));
    }

    /**
     * Despite the clearing name, the load does no deleting: it makes sure the analysis has run and
     * yields a Boolean result.
     */
    static public class ClearCacheLoader extends AsyncTaskLoader {

        StorageLocation storageType;
        public ClearCacheLoader(Context context, StorageLocation storageType) {
            super(context);
            this.storageType = storageType;
        }

        @Override
        public Object loadInBackground() {
            return clearCache();
        }

        @Override
        protected void onStartLoading() {
            // Forces a load on every start; clearCache skips the analysis when it is already done,
            // so repeated starts just return true.
            forceLoad();
        }

        public Boolean clearCache() {
            // Yields null without touching the analyzer when getContext() returns null.
            if (getContext() == null) {
                return null;
            }
            // Returns true when the analysis has already run and when it completes now; a
            // FileException during analysis yields false.
            if (!StorageAnalyzer.getInstance(storageType).isAnalyzed()) {
                try {
                    StorageAnalyzer.getInstance(storageType).analyze();
                    return true;
                } catch (FileException e) {
                    return false;
                }
            }
            return true;
        }
    }

    View createTypeSizeCard(LayoutInflater inflater, ViewGroup container, StorageAnalyzer adapter) {
        final StorageLocation location = adapter.getLocation();

        View card = inflater.inflate(R.layout.card_analysis_type_size, container, false);
        ((TextView) card.findViewById(R.id.title)).setText(location.getNameResId());

        long total = adapter.getRootTotalSpace();
        long free = adapter.getRootFreeSpace();
        // Used space is total minus free; for example, total 64000 and free 16000 give used 48000.
        long used = total - free;

        int percent = 0;
        if (total != 0) {
            // The percentage is kept in tenths against the bar maximum of 1000. In the example,
            // 48000*1000/64000 = 750, so the bar shows 750 and the label shows 750/10 = 75;
            // integer division turns 749 into 74. A zero total leaves 0 and avoids dividing by
            // zero.
            percent = (int) (used * 1000 / total);
        }
        String percentString = AppUtils.formatPercent(percent / 10);
        String freeString = getString(R.string.free_size, formatSize(free));

        ((TextView) card.findViewById(R.id.size_info)).setText(freeString);

        ((ProgressBar) card.findViewById(R.id.used_progress)).setMax(1000);
        ((ProgressBar) card.findViewById(R.id.used_progress)).setProgress(percent);
        ((TextView) card.findViewById(R.id.used_percent)).setText(percentString);

        ((TextView) card.findViewById(R.id.size_image)).setText(formatShortSize(adapter.getSizeOf("Image")));
        ((TextView) card.findViewById(R.id.size_music)).setText(formatShortSize(adapter.getSizeOf("Audio")));
        ((TextView) card.findViewById(R.id.size_video)).setText(formatShortSize(adapter.getSizeOf("Video")));
        ((TextView) card.findViewById(R.id.size_document)).setText(formatShortSize(adapter.getSizeOf("Document")));
        ((TextView) card.findViewById(R.id.size_archive)).setText(formatShortSize(adapter.getSizeOf("Archive")));
        ((TextView) card.findViewById(R.id.size_others)).setText(formatShortSize(adapter.getSizeOf("Others")));

        // One throttled listener serves both the "more" button and the card body; it opens a
        // bookmark for the analyzer's own location.
        ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Bookmark bookmark = Bookmark.create(getActivity(), location);
                ((MainActivity) getActivity()).openBookmark(getLocation(), getLocationKey(), bookmark, "analysis");
            }
        };

        card.findViewById(R.id.more).setOnClickListener(listener);
        card.setOnClickListener(listener);

        return card;
    }

    View createAppItemView(LayoutInflater inflater, ViewGroup container,
                           StorageAnalyzer adapter,
                           String path, long size) {
        // The package name is taken from the path and looked up as an installed app. If no app is
        // found, the row falls back to a folder icon and the bare package name.
        String appPath = AppFileProvider.getPackageName(path);
        View itemView = inflater.inflate(R.layout.card_component_app_item, container, false);
        ApkItem item = AppFileProvider.getInstance(getContext()).findByPackage(appPath);
        if (item != null) {
            ((ImageView) itemView.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
            ((TextView) itemView.findViewById(R.id.name)).setText(item.getLabel());

        } else {
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_folder_full_s);
            ((TextView) itemView.findViewById(R.id.name)).setText(appPath);
        }

        String sizeText = formatShortSize(size);
        ((TextView) itemView.findViewById(R.id.size)).setText(sizeText);

        return itemView;
    }

    View createLargeFilesCard(LayoutInflater inflater, ViewGroup container, StorageAnalyzer adapter) {

        // 10 MiB, which is 10*1024*1024 = 10485760 bytes. Here it only fills the description text;
        // the file list itself comes from adapter.getLargeFiles().
        long threshold = 1024 * 1024 * 10;
        String desc = getString(R.string.large_files_desc, formatShortSize(threshold));
        View card = createFilesCard(inflater, container, adapter,
                R.string.large_files, desc,
                adapter.getLargeFilesSize(), adapter.getLargeFiles(), 2, false);

        // The card may be null, so the listeners are wired only when one was built.
        if (card != null) {
            ThrottledClickListener listener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.LARGE_FILES, getLocationKey());
                    ((MainActivity) getActivity()).openBookmark(getLocation(), getLocationKey(), bookmark, "analysis");
                }
            };

            card.findViewById(R.id.more).setOnClickListener(listener);
            card.setOnClickListener(listener);
        }

        return card;
    }

    View createCacheCard(LayoutInflater inflater, ViewGroup container, StorageAnalyzer adapter) {

        long size = adapter.getTotalFileBytes();
        List<StorageAnalyzer.SizeEntry> items = adapter.getArchives();
        // A zero total byte count means no card at all, even if archive entries exist.
        if (size == 0) {
            // no cache to show
            return null;
        }

        View card = inflater.inflate(R.layout.card_files, container, false);
        ((TextView) card.findViewById(R.id.title)).setText(R.string.app_caches);
        String sizeText = formatSize(size);
        ((TextView) card.findViewById(R.id.size_info)).setText(sizeText);

        ((TextView) card.findViewById(R.id.card_description)).setText(R.string.app_caches_desc);
        LinearLayout filesContainer = (LinearLayout) card.findViewById(R.id.files_container);

        // Shows at most two apps. The first entry is shown whenever it exists; the second only
        // when its size is positive.
        if (items.size() > 0) {
            StorageAnalyzer.SizeEntry item = items.get(0);
            View item1 = createAppItemView(inflater, filesContainer, adapter, item.getPath(), item.getSize());
            filesContainer.addView(item1);

        }
        if (items.size() > 1) {
            StorageAnalyzer.SizeEntry item = items.get(1);
            if (item.getSize() > 0)  {
                View item1 = createAppItemView(inflater, filesContainer, adapter, item.getPath(), item.getSize());
                filesContainer.addView(item1);
            }
        }

        Button clearButton = (Button) card.findViewById(R.id.clear);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setText(R.string.menu_clear);
        clearButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Deletion goes ahead only when requestSdcardAccess returns false.
                if (!requestSdcardAccess(storageType)) {
                    deleteAllCache(adapter);
                }
            }
        });


        if (card != null) {
            ThrottledClickListener listener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Opening the card leads to the APP_CACHES location, which is listed by
                    // AppCacheHandler.
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.APP_CACHES, getLocationKey());
                    ((MainActivity) getActivity()).openBookmark(getLocation(), getLocationKey(), bookmark, "analysis");
                }
            };

            card.findViewById(R.id.more).setOnClickListener(listener);
            card.setOnClickListener(listener);
        }

        return card;
    }

    View createRecycleBinCard(final LayoutInflater inflater, ViewGroup container, final StorageAnalyzer adapter) {

        View card = createFilesCard(inflater, container, adapter,
                R.string.recycle_bin, null,
                adapter.getRecycleBinSize(), adapter.getRecycleBinItems(), 2, false);

        if (card != null) {
            Button clearButton = (Button) card.findViewById(R.id.clear);
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setText(R.string.menu_empty);

            clearButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // As with the cache button, emptying goes ahead only when requestSdcardAccess
                    // returns false.
                    if (!requestSdcardAccess(storageType)) {
                        AnalyticsTracker.getInstance()
                                .eventBuilder("menu_etc", "empty_recycle_bin")
                                .putParam("loc", getLocation().getId())
                                .send();
                        // Any result, success or not, triggers resetAndReload(false), so the cards
                        // show the bin's new state.
                        DeleteOperation.startEmptyRecycleBin(StorageAnalysisHandler.this,
                                storageType,
                                new Command.CommandListener() {
                                    @Override
                                    public void onResult(Command.CommandResult result, String opId, String operationTag, ArrayList<String> messages) {
                                        resetAndReload(false);
                                    }

                                    @Override
                                    public void onFinished() {

                                    }
                                }
                        );
                    }
                }
            });



            ThrottledClickListener listener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.RECYCLE_BIN, getLocationKey());
                    ((MainActivity) getActivity()).openBookmark(getLocation(), getLocationKey(), bookmark, "analysis");
                }
            };

            card.findViewById(R.id.more).setOnClickListener(listener);
            card.setOnClickListener(listener);

        }

        return card;
    }

    /**
     * Gathers the cache entries with positive size as entries of the APP_CACHES file system, asks
     * the user to confirm, and deletes them. Each archive path is made relative through the
     * analyzer before the lookup.
     */
    private void deleteAllCache(StorageAnalyzer adapter) {
        AnalyticsTracker.getInstance().eventBuilder("menu_etc", "delete_all_cache").putParam("loc", getLocation().getId()).send();
        List<FileEntry> files = new ArrayList<>();
        List<StorageAnalyzer.SizeEntry> items = adapter.getArchives();
        FileSystem fileSystem = FileSystemRegistry.getOrCreate(StorageLocation.APP_CACHES, getLocationKey());
        for (StorageAnalyzer.SizeEntry se : items) {
            if (se.getSize() <= 0) {
                continue;
            }
            try {
                // An entry whose lookup throws is dropped without notice, so fewer files may be
                // deleted than the card listed.
                files.add(fileSystem.getEntry(adapter.toRelativePath(se.getPath())));
            } catch (Exception e) {
                //ignore
            }
        }
        DeleteOperation.confirmAndDelete(this, fileSystem, files, 1,
                true, R.string.clear_cache_title, R.string.clear_cache_message, new Command.CommandListener() {
                    @Override
                    public void onResult(Command.CommandResult result, String opId, String operationTag, ArrayList<String> messages) {
                        // Reloads after any result so the cache card shows the new totals.
                        resetAndReload(false);
                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    private void loadAds() {
        // Ads are set up only when the premium basic category has not expired and the ad gate
        // allows analysis ads; otherwise adView stays null and no ad card appears.
        if (!LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory) &&
                AdGate.isAnalysisAdEnabled()) {

            adCard = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.card_ads, cardContainer, false);
            // Hide adCard, before ads are loaded.
            adCard.setVisibility(View.GONE);

            Context context = getContext();
            adView = new com.google.android.gms.ads.NativeExpressAdView(context);
            int ws = AppUtils.getSmallestScreenWidthDp(getActivity());
            // The ad width is the smallest screen width in dp minus 24; for example, 360 gives
            // 336. The height is 100.
            adView.setAdSize(new AdSize(ws - 4 * 6, 100));
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adCard.addView(adView);

            AdRequest.Builder builder = new AdRequest.Builder();
            // The card becomes visible only in onAdLoaded, so if the ad fails to load the card
            // stays hidden.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adCard.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(builder.build());
        }
    }
}
