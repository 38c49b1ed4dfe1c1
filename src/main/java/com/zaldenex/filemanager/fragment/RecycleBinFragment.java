/*
 * Shows the recycle bin as one card on a card screen, with an optional native ad card below it. A
 * background loader makes sure the shared recycle bin analyzer has been analyzed. onLoadFinished
 * then leaves the location when the bin is empty, showing the empty toast at most once per
 * attachment. showFileList rebuilds the container in a fixed order: the recycle bin card, the ad
 * card when an ad view exists, then a padding card. The ad view is created in onViewCreated,
 * paused and resumed with the fragment, and released in onDestroy or on the next onViewCreated.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.backup.DeleteOperation;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.user.AdGate;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * 휴지통 카드
 */

public class RecycleBinFragment extends CardFragment {
    /**
     * Class logger; loadAds writes to it at severe level each time an ad view is created.
     */
    private static final Logger log = LogUtils.getClassLogger(RecycleBinFragment.class);

    /**
     * Starts true and is set back to true in onAttach(Activity); cleared after the first result with data
     * true, so the empty toast shows at most once per attachment.
     */
    boolean emptyChecked;

    /**
     * Non-null only after loadAds has created it, while the premiumBasic license category is not
     * expired and the recycle bin ad gate is on; null again after onDestroy.
     */
    com.google.android.gms.ads.NativeExpressAdView adView;
    /**
     * Wrapper card that holds adView; it stays GONE until the ad listener reports a loaded ad.
     */
    CardView cardView;

    /**
     * Background loader whose result is null when there is no context, the analyzer's own result
     * when analysis has to run, and true when the analyzer was already analyzed.
     */
    public static class EmptyCheckLoader extends android.support.v4.content.AsyncTaskLoader {

        StorageAnalyzer analyzer;

        public EmptyCheckLoader(Context context, StorageAnalyzer analyzer) {
            super(context);
            this.analyzer = analyzer;
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh load on every start instead of delivering a kept result, so
            // checkEmpty runs again each time loading starts.
            super.forceLoad();
        }

        @Override
        public Object loadInBackground() {
            return checkEmpty();
        }

        /**
         * 데이터 읽기
         */
        public Boolean checkEmpty() {
            // A null result makes onLoadFinished skip both the empty check and the toast flag
            // reset.
            if (getContext() == null) {
                return null;
            }

            // 분석되지 않았으면 분석하기
            if (!analyzer.isAnalyzed()) {
                // Runs the recycle bin analysis on the loader thread; a false result also skips
                // the size check in onLoadFinished.
                return analyzer.analyzeRecycleBin();
            }

            // An analyzer that is already analyzed counts as a successful check.
            return true;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Re-arms the one-time empty toast each time the fragment attaches to an activity.
        emptyChecked = true;
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // The platform passes true to onHiddenChanged when the fragment becomes hidden, so the
        // analyzer is marked dirty whenever this flag is true.
        if (isVisibleToUser) {
            getAdapter().markDirty();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be rebuilt while this fragment instance lives on, so any earlier ad view is
        // released before loadAds makes a new one.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        loadAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null when ads are off or after onDestroy() has run.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
            // Cleared after destroy() so later onResume(), onPause() and showFileList() skip the released view.
            adView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            // Pauses ad activity while the fragment is paused; onResume resumes it.
            adView.pause();
        }
    }

    @Override
    protected StorageAnalyzer createAdapter() {
        return StorageAnalyzer.getRecycleBinAnalyzer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_refresh, menu);
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.RECYCLE_BIN_CARD;
    }

    @Override
    protected android.support.v4.content.AsyncTaskLoader<Boolean> createLoader() {
        // The loader receives the activity as its context together with the analyzer it checks.
        return new EmptyCheckLoader(getActivity(), getAdapter());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Boolean> loader, Boolean data) {
        super.onLoadFinished(loader, data);
        // 비어있는지 확인하고, 비어있으면 카드 삭제
        if (data != null && data) {
            // Example: the first true result with size 0 shows the toast and exits; a later true
            // result with size 0 exits without the toast.
            if (getAdapter().getRecycleBinSize() == 0) {
                // The toast needs both the first completed check and isAdded() returning true.
                if (emptyChecked && isAdded()) {
                    Toast.makeText(getContext(), R.string.recycle_bin_is_empty, Toast.LENGTH_LONG).show();
                }
                // Leaves the card location, passing "empty_recycle_bin" as the reason string.
                exitLocation(true, "empty_recycle_bin");
            }
            // 다음부터는 토스트를 표시하지 않음
            emptyChecked = false;
        }
    }

    @Override
    protected void showFileList() {
        // Clears the container first so repeated calls do not stack duplicate cards.
        cardContainer.removeAllViews();
        StorageAnalyzer analyzer = getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        addCard(createRecycleBinCard(inflater, cardContainer, analyzer));
        // The ad card is added only while adView exists and the license category is still
        // unexpired; the card itself stays hidden until an ad loads.
        if (adView != null && !LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            addCard(cardView);
        }
        // The padding card always comes last, after the optional ad card.
        addCard(inflater.inflate(R.layout.card_last_padding, cardContainer, false));
    }

    /**
     * Builds the recycle bin files card and wires its empty, more and card-wide click actions;
     * returns null when createFilesCard returns null.
     */
    View createRecycleBinCard(LayoutInflater inflater, ViewGroup container, StorageAnalyzer analyzer) {

        View v;
        // The empty message is passed only when both the size and the item list are zero;
        // otherwise the message argument is null.
        if (analyzer.getRecycleBinSize() == 0 && analyzer.getRecycleBinItems().size() == 0) {
            // 목록이 없으면 메시지 표시
            v = createFilesCard(inflater, container, analyzer, R.string.recycle_bin, getString(R.string.recycle_bin_is_empty),
                    analyzer.getRecycleBinSize(), analyzer.getRecycleBinItems(),
                    4, true);
        } else {
            v = createFilesCard(inflater, container, analyzer, R.string.recycle_bin, null,
                    analyzer.getRecycleBinSize(), analyzer.getRecycleBinItems(),
                    4, true);
        }

        // Nothing is wired when createFilesCard returns null.
        if (v != null) {
            // The card's clear button is reused as the empty-recycle-bin action.
            Button b = (Button)v.findViewById(R.id.clear);
            b.setVisibility(View.VISIBLE);
            b.setText(R.string.menu_empty);
            b.setOnClickListener(
                    new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // A nonzero location key is first mapped to its storage location; when
                            // requestSdcardAccess returns true, the click ends without emptying.
                            if (getLocationKey() != 0) {
                                StorageLocation location = StorageAnalyzer.locationFromKey(getLocationKey());
                                if (requestSdcardAccess(location)) {
                                    return;
                                }
                            }
                            AnalyticsTracker.getInstance().eventBuilder("menu_etc", "empty_recycle_bin")
                                    .putParam("loc", getLocation().getId()).send();
                            // Emptying runs through DeleteOperation; the listener below decides
                            // what happens after it finishes.
                            DeleteOperation.startEmptyRecycleBin(RecycleBinFragment.this, null, new Command.CommandListener() {
                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onResult(Command.CommandResult retultCode, String errorMessage, String errorParam,
                                                     ArrayList<String> skippedFiles) {
                                    // Only a FAILURE carrying the NEED_STORAGE_PERMISSION message
                                    // asks for SD card access. Every other result, including other
                                    // failures, resets and reloads the card.
                                    if (retultCode == Command.CommandResult.FAILURE &&
                                            "NEED_STORAGE_PERMISSION".equals(errorMessage)) {
                                        requestSdcardAccess(StorageLocation.SDCARD);
                                    } else {
                                        resetAndReload(false);
                                    }
                                }
                            });
                        }
                    });
            // One listener serves both the more button and the whole card. It opens a recycle bin
            // bookmark through MainActivity, so the hosting activity must be a MainActivity.
            ThrottledClickListener clickListener = new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.RECYCLE_BIN, getLocationKey());
                    ((MainActivity)getActivity()).openBookmark(getLocation(), getLocationKey(), bookmark, "recyclebin_card");
                }
            };
            v.findViewById(R.id.more).setOnClickListener(clickListener);
            v.setOnClickListener(clickListener);
        }
        return v;
    }

    private void loadAds() {
        LicenseManager license = LicenseManager.getInstance();
        // Ads are built only when the premiumBasic category is not expired and AdGate enables
        // recycle bin ads.
        if (!license.isCategoryExpired(LicenseManager.premiumBasicCategory) && AdGate.isRecycleBinAdEnabled()) {
            // Inflated against cardContainer for layout params but not attached; showFileList adds
            // it later.
            cardView = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.card_ads, cardContainer, false);
            cardView.setVisibility(View.GONE);
            log.severe("RECYCLEBIN ADS SHOW");
            Context context = getContext();
            adView = new com.google.android.gms.ads.NativeExpressAdView(context);

            // 스마트폰 가로 폭에 맞추어 광고를 표시하기 위해
            int width = AppUtils.getSmallestScreenWidthDp(getActivity());
            // Example: a smallest screen width of 360dp gives a 336x250dp ad, which leaves 24dp of
            // horizontal margin.
            adView.setAdSize(new com.google.android.gms.ads.AdSize(width - 24, 250));
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            cardView.addView(adView);

            com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows the wrapper card once an ad arrives; it appears on screen only if
                    // showFileList has already added the card.
                    cardView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(builder.build());
        }
    }
}
