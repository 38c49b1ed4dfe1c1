/*
 * Swaps in a fresh AdsConfig singleton for each test, by clearing its static instance after
 * recording an app launch, and afterwards puts back the earlier singleton, its remote-config
 * defaults and three AppLaunchState statics. Remote values are fed in through
 * FirebaseRemoteConfig.setDefaults, and the asserts read them straight after, with no fetch.
 */
package com.zaldenex.filemanager.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * Ad settings from the remote config (a stand-in that only has the values the app sets): every ad
 * is off by default, and an install becomes eligible only after the configured version, time and
 * days.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConfigTest {

    /**
     * The singleton the process had before the test, put back in restore.
     */
    private AdsConfig previous;
    /**
     * Snapshot of AppLaunchState's context, launch count and navigation-type cache, in that order;
     * restore casts each entry back by index.
     */
    private Object[] launch;

    @Before
    public void freshConfig() {
        previous = AdsConfig.getInstance();
        launch = new Object[] {AppLaunchState.context, AppLaunchState.launchCount, AppLaunchState.navigationTypeCache};
        Context app = RuntimeEnvironment.getApplication();
        // The launch is recorded before the new config is initialized, so the install counts as
        // made just now.
        AppLaunchState.onAppLaunch(app);
        // With the static instance null, getInstance builds a new config.
        ReflectionHelpers.setStaticField(AdsConfig.class, "instance", null);
        AdsConfig.getInstance().initialize(app);
    }

    @After
    public void restore() {
        // The tests replace the defaults, so the earlier singleton's own defaults are set again
        // first.
        FirebaseRemoteConfig.getInstance().setDefaults(previous.defaults);
        ReflectionHelpers.setStaticField(AdsConfig.class, "instance", previous);
        AppLaunchState.context = (Context) launch[0];
        AppLaunchState.launchCount = (Long) launch[1];
        AppLaunchState.navigationTypeCache = (Integer) launch[2];
    }

    @Test
    public void everyAdIsOffWithTheDefaults() {
        AdsConfig config = AdsConfig.getInstance();
        // With only the defaults, the ad screen height is 640 and every ad and billing switch
        // reads false.
        assertEquals(640, config.getAdsScreenHeight());
        assertFalse(config.isNativeAdsEnabled());
        assertFalse(config.isBannerAdsEnabled());
        assertFalse(config.isRecycleBinAdsEnabled());
        assertFalse(config.isAnalysisAdsEnabled());
        assertFalse(config.isBillingEnabled());
        assertFalse(AdGate.isDesktopBannerAdEnabled());
        assertFalse(AdGate.isDesktopNativeAdEnabled());
        assertFalse(AdGate.isRecycleBinAdEnabled());
        assertFalse(AdGate.isAnalysisAdEnabled());
    }

    @Test
    public void anInstallIsEligibleOnlyAfterTheConfiguredDays() {
        // Values as a fetch would activate them: banner ads on, any version and install time.
        HashMap<String, Object> remote = new HashMap<String, Object>(AdsConfig.getInstance().defaults);
        // A copy of the defaults with banner ads on and the version, install-time and day gates
        // all 0, so none of them holds an ad back.
        remote.put("show_desktop_banner_ads", true);
        remote.put("enable_ads_version_at_install", 0L);
        remote.put("enable_ads_time_at_install", 0L);
        remote.put("enable_ads_after", 0L);
        remote.put("enable_ads_screen_height", 480L);
        FirebaseRemoteConfig.getInstance().setDefaults(remote);
        assertTrue(AdsConfig.getInstance().isBannerAdsEnabled());
        assertTrue(AdGate.isDesktopBannerAdEnabled());
        // Only the banner key was turned on, so native ads stay off.
        assertFalse(AdGate.isDesktopNativeAdEnabled());
        assertEquals(480, AdsConfig.getInstance().getAdsScreenHeight());

        // Installed just now, with ads only after 7 days: not eligible.
        ReflectionHelpers.setStaticField(AdsConfig.class, "instance", null);
        // A new config for the same just-recorded launch; with a 7-day wait the banner switch then
        // reads false.
        AdsConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
        remote.put("enable_ads_after", 7L);
        FirebaseRemoteConfig.getInstance().setDefaults(remote);
        assertFalse(AdsConfig.getInstance().isBannerAdsEnabled());
    }
}
