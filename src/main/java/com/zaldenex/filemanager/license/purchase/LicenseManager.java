/*
 * Keeps one shared store of signed license tokens, grouped by product category and then by product
 * id, and saves them as token sets in private preferences. On load, each token is parsed again and
 * checked with an RSA verifier built from a bundled public key. Callers ask for the latest token
 * of a category to get expiry, status and text. As a ServiceConnection, binding to the billing
 * service starts a background task. That task compares store subscriptions with the stored tokens,
 * exchanges or refreshes them through the license server, and then unbinds. initialize must run
 * before getInstance returns anything but null.
 */
package com.zaldenex.filemanager.license.purchase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.license.components.LicenseComponent;
import com.zaldenex.filemanager.license.components.LicenseGsonFactory;
import com.zaldenex.filemanager.license.components.LicenseSerializer;
import com.zaldenex.filemanager.license.datatypes.ProductCatalogImpl;
import com.zaldenex.filemanager.local.StreamUtils;
import com.zaldenex.filemanager.user.DeviceIdentifier;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.socialnmobile.commons.inapppurchase.billing.core.LicenseRequestException;
import com.socialnmobile.commons.inapppurchase.billing.core.LicenseServerException;
import com.socialnmobile.commons.inapppurchase.billing.core.SerializerException;
import com.socialnmobile.commons.inapppurchase.billing.core.SubscriptionLicense;
import com.socialnmobile.commons.inapppurchase.billing.core.VerificationException;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.socialnmobile.commons.inapppurchase.billing.errors.BillingException;
import com.socialnmobile.commons.inapppurchase.billing.errors.InvalidProductIdException;
import com.socialnmobile.commons.inapppurchase.billing.service.BillingServiceWrapper;
import com.socialnmobile.commons.inapppurchase.security.api.Verifier;
import com.socialnmobile.commons.inapppurchase.security.rsa.RsaVerifier;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class LicenseManager implements ServiceConnection {
    private static final Logger logger = LogUtils.getClassLogger(LicenseManager.class);

    public static final String premiumBasicCategory = ProductCatalogImpl.CATEGORY_PREMIUM_BASIC;


    /**
     * Shared instance; stays null until initialize runs, and initialize sets it only once.
     */
    static LicenseManager instance;
    /**
     * Set at the end of loadLicenses so getLatestLicense parses preferences only once; a licensee
     * mismatch returns before this is set, so the next getLatestLicense loads again.
     */
    boolean loaded;
    Context context;
    /**
     * Maps category to a map of product id to token; getCategoryMap creates the inner maps on
     * demand, and they are only emptied, never removed.
     */
    Map<String, Map<String, LicenseToken<?>>> licensesByCategory = new HashMap<>();
    /**
     * Records whether the billing service is bound, so onPostExecute unbinds at most once.
     */
    boolean connected;
    private LicenseComponent serverClient;
    LicenseSerializer serializer;
    Verifier verifier;

    /**
     * Only the first call's context is kept; later calls leave the existing instance unchanged.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        }
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    LicenseManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the raw key resource as X.509-encoded bytes and turns them into an RSA public key; the
     * stream is closed in finally even when parsing throws.
     */
    PublicKey loadPublicKey() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        InputStream in = context.getResources().openRawResource(R.raw.license_server_public_key);
        try {
            byte[] keyBuffer = StreamUtils.readBytes(in, 1024);
            return keyFactory.generatePublic(new X509EncodedKeySpec(keyBuffer));
        } finally {
            in.close();
        }
    }


    /**
     * Builds the client on first use with its own Gson and serializer, apart from those of
     * getSerializer; the server URL comes from a system property with a built-in default, and the
     * licensee id is fixed at creation.
     */
    public LicenseComponent getLicenseServer() {
        if (serverClient == null) {
            Gson gson = LicenseGsonFactory.create();
            LicenseSerializer serializer = new LicenseSerializer(gson);
            String licenseeId = getInstance().getLicenseeId2();
            serverClient = new LicenseComponent(System.getProperty("license.server.url", "https://license-server.example/app/"), getVerifier(), gson, serializer, licenseeId);
        }

        return serverClient;
    }

    /**
     * Joins manufacturer, model and device id with colons; for example manufacturer A, model B and
     * device d give "A:B:d", and loadLicenses rejects tokens issued for any other id.
     */
    public String getLicenseeId2() {
        String deviceId = DeviceIdentifier.getDeviceId(context);
        return Build.MANUFACTURER + ":" + Build.MODEL + ":" + deviceId;
    }

    /**
     * Removes the product from memory and then saves the category again; removing the last product
     * deletes its preference key, and no broadcast is sent.
     */
    public void removeLicense(String category, String productId) {
        Map<String, LicenseToken<?>> map = getCategoryMap(category);
        map.remove(productId);
        saveLicenses(category, map);
    }

    /**
     * Never returns null: a missing category gets an empty map registered right away, so callers
     * can change the returned map directly.
     */
    Map<String, LicenseToken<?>> getCategoryMap(String category) {
        Map<String, LicenseToken<?>> licenses = licensesByCategory.get(category);
        if (licenses == null) {
            licenses = new HashMap<>();
            licensesByCategory.put(category, licenses);
        }

        return licenses;
    }

    /**
     * The token's own category and product id pick its slot, so a new token for the same product
     * replaces the old one; it is saved and then broadcast as valid whatever its expiry.
     */
    public void addLicense(LicenseToken<?> dell) {
        String category = dell.getData().getProductCategory();
        Map<String, LicenseToken<?>> map = getCategoryMap(category);
        map.put(dell.getData().getProductId().id, dell);
        saveLicenses(category, map);
        broadcastStatus(category, true);
    }

    /**
     * Only the raw token strings are stored, as one set per category under "license_token" plus
     * the category; an empty set removes the key, and commit writes synchronously.
     */
    private void saveLicenses(String category, Map<String, LicenseToken<?>> map) {
        Set<String> tokens = new HashSet<>();
        for (LicenseToken<?> license : map.values()) {
            tokens.add(license.getToken());
        }

        SharedPreferences prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        if (tokens.size() > 0) {
            prefs.edit().putStringSet("license_token" + category, tokens).commit();
        } else {
            prefs.edit().remove("license_token" + category).commit();
        }
    }

    /**
     * Scans every preference entry with the token prefix, then parses and verifies each token; the
     * category inside the token data, not the key, decides where it is placed.
     */
    public void loadLicenses() {
        SharedPreferences prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        Map<String, ?> licenses = prefs.getAll();

        for (String key : licenses.keySet()) {
            if (!key.startsWith("license_token")) {
                continue;
            }
            // Assumes each prefixed value is the string set that saveLicenses wrote.
            Set<String> tokens = (Set<String>) licenses.get(key);
            if (tokens == null) {
                continue;
            }
            for (String token : tokens) {
                try {
                    // getVerifier can return null when the key fails to load, and that null is
                    // passed through here.
                    LicenseToken file = LicenseToken.parse(getVerifier(),
                            getSerializer(),
                            token);
                    String license = file.getData().getLicenseeId();

                    // One mismatch reports and stops the whole load, skipping the remaining tokens
                    // in every category and leaving loaded false.
                    if (!getLicenseeId2().equals(license)) {
                        CrashReporter.getInstance().silent().event("LICENSE : LICENSEE ID DOES NOT MATCH!!!").submit();
                        return;
                    }

                    Map<String, LicenseToken<?>> map = getCategoryMap(file.getData().getProductCategory());
                    map.put(file.getData().getProductId().id, file);

                    logger.fine("LICENSE TOKEN LOADED : STATUS = " + getLicenseStatus(file));

                } catch (VerificationException e) {
                    // A token that fails verification or parsing is reported and skipped, and
                    // loading goes on with the next token.
                    CrashReporter.getInstance().silent().event("LOAD LICENSE TOKEN ERROR 1").exception(e).submit();
                } catch (SerializerException e) {
                    CrashReporter.getInstance().silent().event("LOAD LICENSE TOKEN ERROR 2").exception(e).submit();
                }
            }
        }
        loaded = true;

    }

    /**
     * Returns false for every category.
     */
    public boolean isCategoryExpired(String category) {
        return false;
    }

    /**
     * Compares strictly, so a token whose expiry equals the current millisecond is not yet
     * expired; for example, expiry 1000 and now 1000 give false.
     */
    public boolean isExpired(LicenseToken<?> license) {
        Date expiryTime = license.getData().getExpiryTime();
        long now = System.currentTimeMillis();
        return expiryTime.getTime() < now;
    }

    /**
     * Returns null when the product has no token or its data is not a SubscriptionLicense;
     * getLicenseStatus maps that null to NOT_PURCHAED.
     */
    public LicenseToken<SubscriptionLicense> getSubscriptionLicense(String category, String productId) {
        Map<String, LicenseToken<?>> map = getCategoryMap(category);
        LicenseToken<?> dell = map.get(productId);

        if (dell == null) return null;
        if (!(dell.getData() instanceof SubscriptionLicense)){
            return null;
        }
        return (LicenseToken<SubscriptionLicense>) dell;

    }

    /**
     * Looks only at the token with the latest expiry in the category.
     */
    public boolean hasSubscription(String category) {
        LicenseToken<?> license = getLatestLicense(category);
        return license.getData() instanceof SubscriptionLicense;
    }

    /**
     * Keeps the token with the greatest expiry, and on a tie keeps the first one the map iteration
     * returns; for example, expiries 100 and 300 pick 300, and an empty category gives null.
     */
    public LicenseToken<?> getLatestLicense(String category) {
        if (!loaded) {
            loadLicenses();
        }
        Map<String, LicenseToken<?>> map = getCategoryMap(category);
        LicenseToken<?> latest = null;

        for (LicenseToken<?> license : map.values()) {
            if (latest == null || license.getData().getExpiryTime().after(latest.getData().getExpiryTime())) {
                latest = license;
            }
        }

        return latest;

    }

    /**
     * VALID only means a token exists and has not expired; it is not checked against the store.
     */
    LicenseStatus getLicenseStatus(LicenseToken dell) {
        if (dell == null) {
            return LicenseStatus.NOT_PURCHAED;
        }
        if (isExpired(dell)) {
            return LicenseStatus.EXPIRED;
        }
        return LicenseStatus.VALID;
    }

    /**
     * Returns an empty string when the category has no token; otherwise the latest expiry is
     * formatted by AppUtils for the context.
     */
    public String getExpiryText(String category) {
        Date exp = getExpiryDate(category);

        if (exp == null) {
            return "";
        }
        return AppUtils.formatDate(context, exp.getTime());
    }

    public Date getExpiryDate(String category) {
        LicenseToken<?> license = getLatestLicense(category);
        if (license == null) {
            return null;
        }
        return license.getData().getExpiryTime();
    }

    /**
     * Created on first use; when the key fails to load it reports, returns null and caches
     * nothing, so each later call tries to load the key again.
     */
    public Verifier getVerifier() {
        if (verifier == null) {
            // init Verifier
            PublicKey publicKey;
            try {
                publicKey = loadPublicKey();
            } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
                CrashReporter.getInstance().silent().event("PAYMENT INVALID PUBLIC KEY").exception(e).submit();
                return null;
            }
            verifier = new RsaVerifier(publicKey);
        }
        return verifier;
    }

    /**
     * One cached serializer is shared by loadLicenses, the billing wrapper and purchase parsing in
     * the check task.
     */
    public LicenseSerializer getSerializer() {
        if (serializer == null) {
            Gson gson = LicenseGsonFactory.create();

            serializer = new LicenseSerializer(gson);
        }
        return serializer;
    }

    /**
     * Wraps the bound binder as the billing interface, together with this package's name and the
     * shared serializer.
     */
    public BillingServiceWrapper createBillingService(IBinder service) {
        IInAppBillingService serviceInterface = IInAppBillingService.Stub.asInterface(service);
        return new BillingServiceWrapper(context.getPackageName(), serviceInterface, getSerializer());
    }

    /**
     * Sent only inside the app through LocalBroadcastManager, with the validity and category as
     * extras.
     */
    public void broadcastStatus(String category, boolean isValid) {
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        intent.putExtra("VALID", isValid);
        intent.putExtra("PRODUCT_CATEGORY", category);
        LocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Set before the task starts so its onPostExecute knows an unbind is due.
        connected = true;
        BillingServiceWrapper billing = getInstance().createBillingService(iBinder);
        // The check runs in parallel off the main thread because it makes billing and server
        // calls.
        new LicenseCheckTask(billing).executeParallel();

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        connected = false;
    }

    /**
     * Checks store subscriptions against stored tokens in the background, then unbinds the billing
     * connection on the main thread.
     */
    class LicenseCheckTask extends PriorityAsyncTask<Void, Integer, Object> {
        BillingServiceWrapper billingService;

        LicenseCheckTask(BillingServiceWrapper billingService) {
            super(Priority.HIGH);
            this.billingService = billingService;
        }

        @Override
        protected Object doInBackground2(Void... voids) {
            try {
                // Asks only for subscription purchases.
                ArrayList<InAppPurchaseDataSigned> purchases = billingService.getPurchases("subs");
                Set<String> purchased = new HashSet<>();
                if (purchases.size() > 0) {
                    for (InAppPurchaseDataSigned data : purchases) {
                        try {
                            // The category comes from the unverified purchase data; an unknown
                            // product id throws InvalidProductIdException, which is caught below,
                            // and that purchase is skipped.
                            String category = ProductCatalogImpl.getProductCategoryStatic(
                                    data.getUnverifiedPurchaseData(getSerializer()).productId);
                            purchased.add(category);
                            InAppPurchaseData purchase = data.getUnverifiedPurchaseData(getSerializer());

                            // Any purchase state other than 0 is reported and the purchase is
                            // skipped without touching its token.
                            if (purchase.purchaseState != 0) {
                                CrashReporter.getInstance().silent().event("PurchaseState != PURCHASED!!!").extra((Object) data.purchaseData).submit();
                                continue;
                            }

                            // check current license
                            LicenseToken<SubscriptionLicense> l = getSubscriptionLicense(category, purchase.productId);
                            // A missing or non-subscription token gives NOT_PURCHAED, which leads
                            // to the exchange branch below.
                            LicenseStatus status = getLicenseStatus(l);

                            if (status == LicenseStatus.VALID) {
                                // are the valued matched ?
                                InAppPurchaseData data2 = l.getData().getVerifiedPurchaseData();
                                // A valid token counts as current only when both the purchase time
                                // and the purchase token match the verified data inside it; any
                                // difference means the store holds newer purchase data.
                                if (purchase.purchaseTime == data2.purchaseTime &&
                                        purchase.purchaseToken.equals(data2.purchaseToken)) {
                                    // we have a valid license
                                    logger.fine("CURRENT LICENSE IS OK");

                                } else {
                                    // purchases data are updated
                                    try {
                                        // The exchange stores and broadcasts the new token through
                                        // addLicense before its status is checked here.
                                        LicenseStatus renewed = renewLicense(data);
                                        logger.fine("RENEW LICENSE current:" + status + ",renewed:" + renewed);
                                        if (renewed != LicenseStatus.VALID) {
                                            CrashReporter.getInstance().silent().event("PURCHASE IS UPDATED BUT NOT VALID").extra((Object) "EXPIRED").submit();
                                        }
                                    } catch(LicenseServerException | LicenseRequestException | VerificationException e){
                                        CrashReporter.getInstance().silent().event("PURCHASE IS UPDATED BUT RENEW ERROR").exception(e).submit();
                                    } catch (IOException e) {
                                        // do nothing
                                    }

                                }
                            } else {
                                // expired or missing license
                                try {
                                    // Expired and missing tokens are both exchanged for a new one;
                                    // failures are reported, or ignored for IOException, and the
                                    // stored state is left as it was.
                                    LicenseStatus renewed = renewLicense(data);
                                    if (status == LicenseStatus.EXPIRED) {
                                        logger.fine("RENEW EXPIRED LICENSE status:" + renewed);
                                    } else {
                                        logger.fine("GET MISSING LICENSE status:" + renewed);
                                    }
                                    if (renewed != LicenseStatus.VALID) {
                                        CrashReporter.getInstance().silent().event("UNEXPECTED LICENSE EXPIRED").extra((Object) "EXPIRED").submit();
                                    }
                                } catch(LicenseServerException | LicenseRequestException | VerificationException e){
                                    CrashReporter.getInstance().silent().event("LICENSE EXCHANGE ERROR").exception(e).submit();

                                } catch (IOException e) {
                                    // do nothing
                                }
                            }

                        } catch (SerializerException e) {
                            logger.fine("Serializer Error " + data.purchaseData);
                            CrashReporter.getInstance().silent().event("LICENSE : PROCESS PURCHASES DATA SERIALIZE ERROR").exception(e).extra((Object) data.purchaseData).submit();
                        } catch (InvalidProductIdException e) {
                            logger.fine("Unknown ProductId " + data.item);
                            CrashReporter.getInstance().silent().event("LICENSE : PROCESS PURCHASES MALFORMED PRODUCT ID").exception(e).extra((Object) data.purchaseData).submit();
                        }
                    }
                } else {
                    // no subscription: recheck the stored licenses with the license server
                    for (String category : licensesByCategory.keySet()) {
                        // Skips categories whose product map is empty.
                        if (licensesByCategory.get(category).size() <= 0 || purchased.contains(category)) {
                            logger.fine("THERE IS NO LICENSE");
                            continue;
                        }

                        // May cause loadLicenses to run if the tokens have not been loaded yet.
                        LicenseToken<?> license = getLatestLicense(category);
                        LicenseStatus status = getLicenseStatus(license);

                        // With no store purchase, a token that still looks valid is refreshed on
                        // the server; if the server still says valid it is kept and reported,
                        // otherwise the product is removed.
                        if (status == LicenseStatus.VALID) {
                            try {
                                LicenseToken<SubscriptionLicense> l = getLicenseServer().refreshLicense(license.getToken());
                                if (getLicenseStatus(l) == LicenseStatus.VALID) {
                                    CrashReporter.getInstance().silent().event("NO PURCHASE BUT VALID LICENSE").extra((Object) l.getToken()).submit();
                                } else {
                                    removeLicense(category,license.getData().getProductId().id);
                                }
                            } catch (LicenseServerException e) {
                                // do nothing
                            } catch (LicenseRequestException | VerificationException | IOException e) {
                                // do nothing
                            }
                        } else if (status == LicenseStatus.EXPIRED) {
                            // find out licenseServer to renew!
                            try {
                                // For an expired token, a refreshed token that is now valid
                                // replaces it; otherwise the product is removed, and server or
                                // network errors keep the old token.
                                LicenseToken<SubscriptionLicense> l = getLicenseServer().refreshLicense(license.getToken());
                                if (getLicenseStatus(l) == LicenseStatus.VALID) {
                                    LicenseManager.getInstance().addLicense(l);
                                } else {
                                    removeLicense(category,license.getData().getProductId().id);
                                }
                            } catch (LicenseServerException e) {
                                // do nothing
                            } catch (LicenseRequestException | VerificationException | IOException e){
                                // do nothing
                            }
                        } else {
                            logger.fine("LICENSE STATUS IS NOT NORMAL?!!");
                        }
                    }
                }

            } catch (BillingException e) {
                e.printStackTrace();
                // A billing failure ends the whole check and is reported without silent mode,
                // unlike the events for each purchase.
                CrashReporter.getInstance().event("PROCESS PURCHASE").exception(e).submit();
            }
            return null;
        }

        /**
         * Exchanges the signed subscription purchase for a server token, stores and broadcasts it,
         * and reports EXPIRED or VALID from its expiry; server, request, verification and I/O
         * errors go to the caller.
         */
        LicenseStatus renewLicense(InAppPurchaseDataSigned data) throws IOException, LicenseServerException, LicenseRequestException, VerificationException {

            LicenseToken<SubscriptionLicense> license = getLicenseServer().exchangePurchase(
                    "subs",
                    data);
            LicenseManager.getInstance().addLicense(license);
            return isExpired(license) ? LicenseStatus.EXPIRED : LicenseStatus.VALID;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (connected) {
                context.unbindService(LicenseManager.this);
                connected = false;
            }
        }
    }

    /**
     * NOT_PURCHAED means no token; EXPIRED and VALID depend only on the token's expiry time.
     */
    public enum LicenseStatus {
        NOT_PURCHAED,
        VALID,
        EXPIRED,
    }
}
