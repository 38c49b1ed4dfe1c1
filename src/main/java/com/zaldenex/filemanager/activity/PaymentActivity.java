/*
 * Runs the premium upgrade screen: it binds to the in-app billing service, shows either the
 * current license state or the yearly product's price, and runs purchases and coupon redemptions.
 * Binding comes first, since the billing helper that the later steps need is only created in
 * onServiceConnected, which then calls refreshPremiumState. A purchase takes three steps:
 * PurchaseIntentTask gets a buy intent, the billing UI returns its result to onActivityResult, and
 * HandlePurchaseTask sends the signed purchase to the license server. Coupons go straight to the
 * license server through RedeemCouponTask. All failures are mapped to the ERROR_ codes and shown
 * through showError.
 */
package com.zaldenex.filemanager.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.PromoCodeDialog;
import com.zaldenex.filemanager.license.catalog.LicenseProducts;
import com.zaldenex.filemanager.license.components.LicenseComponent;
import com.zaldenex.filemanager.license.datatypes.LicenseByCoupon;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseResult;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.SkuDetail;
import com.socialnmobile.commons.inapppurchase.billing.exception.BillingException;
import com.socialnmobile.commons.inapppurchase.billing.exception.BillingResponseException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.BillingErrorException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.BillingUnavailableException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.DeveloperErrorException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ItemAlreadyOwnedException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ItemNotOwnedException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ItemUnavailableException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.ServiceUnavailableException;
import com.socialnmobile.commons.inapppurchase.billing.exception.response.UserCanceledException;
import com.socialnmobile.commons.inapppurchase.billing.helper.BillingHelper;
import com.socialnmobile.commons.inapppurchase.billing.server.InvalidResponseException;
import com.socialnmobile.commons.inapppurchase.billing.server.PurchaseLicense;
import com.socialnmobile.commons.inapppurchase.billing.server.SerializationException;
import com.socialnmobile.commons.inapppurchase.billing.server.ServerException;
import com.socialnmobile.commons.inapppurchase.billing.server.VerificationException;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class PaymentActivity extends AppCompatActivity implements ServiceConnection, PromoCodeDialog.PromoCodeListener  {

    /**
     * Error codes passed to showError, which maps most of them to a snackbar message;
     * ERROR_PAYMENT_OK_BUT_FAILED instead swaps the payment panel for the error panel with a retry
     * button.
     */
    protected static final int ERROR_UNKNOWN = 1;

    protected static final int ERROR_NETWORK = 10;

    protected static final int ERROR_BILLING = 20;

    protected static final int ERROR_LIST = 30;

    protected static final int ERROR_SERVER = 40;

    protected static final int ERROR_LIST_NO_SERVER = 50;

    protected static final int ERROR_PAYMENT_OK_BUT_FAILED = 60;

    protected static final int ERROR_INVALID_PROMO_CODE = 70;

    protected static final int ERROR_PROMO_CODE_NOT_FOUND = 80;

    /**
     * Last purchase handed to handlePurchase. HandlePurchaseTask reads this field rather than its
     * params, and retryPurchase resends it after a failed verification.
     */
    InAppPurchaseDataSigned signedPurchase;

    private TextView descriptionText;
    private Button buyButton;
    private Button promoCodeButton;
    private View progressView;
    private TextView priceText;

    private View paymentContainer;
    private View retryButton;
    private View errorContainer;
    private View billContainer;
    private View expireContainer;
    private TextView expiredOnText;
    private View manageSubscriptionView;

    private TextView errorMessageText;

    /**
     * Set only when LoadSkuDetailsTask succeeds. PurchaseIntentTask uses it for the product id,
     * type and payload, and HandlePurchaseTask uses its type.
     */
    private SkuDetail selectedSku;

    /**
     * Kept so startPurchase can skip a second tap while a buy intent is still being fetched.
     */
    PurchaseIntentTask purchaseTask;

    private Toolbar toolbar;

    /**
     * Set in onServiceConnected and cleared on disconnect or destroy, so onDestroy only unbinds a
     * live connection.
     */
    private boolean serviceBound;

    /**
     * Null until onServiceConnected. Every billing call in the tasks and in restorePurchases goes
     * through it.
     */
    private BillingHelper billingService;
    /**
     * Kept so startCouponRedeem ignores a new code while a redemption is running.
     */
    RedeemCouponTask couponTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        toolbar = findViewById(R.id.toolbar);
        buyButton = findViewById(R.id.payment_buy);
        promoCodeButton = findViewById(R.id.payment_promo_code);
        descriptionText = findViewById(R.id.payment_desc);
        errorMessageText = findViewById(R.id.error_message);
        progressView = findViewById(R.id.progress);
        priceText = findViewById(R.id.price);
        paymentContainer = findViewById(R.id.payment_container);
        retryButton = findViewById(R.id.retry_button);
        errorContainer = findViewById(R.id.error_container);
        billContainer = findViewById(R.id.payment_bill_container);
        expireContainer = findViewById(R.id.payment_expire_container);
        expiredOnText = findViewById(R.id.payment_expired_on);
        manageSubscriptionView = findViewById(R.id.manage_subscription);

        setSupportActionBar(toolbar);
        // Uses the same expiry check as refreshPremiumState, so the title agrees with the panel
        // that is shown later.
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            setTitle(R.string.title_premium);
        } else {
            setTitle(R.string.upgrade_to_premium);
        }
        toolbar.setNavigationIcon(R.drawable.ic_clear_material);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        // Stays hidden until refreshPremiumState shows the expiry view or LoadSkuDetailsTask shows
        // the price, so no buy button appears before a product is known.
        paymentContainer.setVisibility(View.GONE);
        // The throttled listeners keep quick repeated taps from starting overlapping work; the
        // task guards in startPurchase and startCouponRedeem add a second check.
        buyButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                startPurchase();
            }
        });
        promoCodeButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                openPromoCodeDialog();
            }
        });

        retryButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                retryPurchase();
            }
        });

        manageSubscriptionView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                openSubscriptionManagement();
            }
        });

        // With BIND_AUTO_CREATE, a successful bind leads to onServiceConnected, which builds the
        // billing helper and loads the screen. If binding fails, the screen keeps only its initial
        // views.
        if (!bindService(BillingHelper.getServiceIntent(), this, Context.BIND_AUTO_CREATE)) {
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding a connection that was never made would throw, hence the flag check.
        if (serviceBound == true) {
            unbindService(this);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceBound = true;
        // The helper wraps the service binder; it must exist before refreshPremiumState starts any
        // task that calls billingService.
        billingService = LicenseManager.getInstance().createBillingService(service);
        refreshPremiumState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 30001 is handled, which is the code PurchaseIntentTask passes to
        // startIntentSenderForResult. A null data intent is ignored.
        switch (requestCode) {
            case 30001: {
                if (data != null) {
                    try {
                        // parsePurchaseResult returns the signed purchase or throws a response
                        // exception; each type below picks its own reaction.
                        InAppPurchaseDataSigned signed = BillingHelper.parsePurchaseResult(data);
                        handlePurchase(signed);
                    } catch (UserCanceledException e) {
                        // cancelled is good. ignore it.
                    } catch (ServiceUnavailableException e) {
                        // Errors are only shown when the billing UI reported RESULT_OK, so other
                        // result codes fail without a message.
                        if (resultCode == Activity.RESULT_OK) {
                            showError(ERROR_NETWORK, null);
                        }
                    } catch (DeveloperErrorException | ItemUnavailableException | BillingErrorException
                            | BillingUnavailableException e) {
                        CrashReporter.getInstance().event("PAYMENT BILLING ERROR").withException(e).send();
                        if (resultCode == Activity.RESULT_OK) {
                            showError(ERROR_UNKNOWN, null);
                        }
                    } catch (ItemAlreadyOwnedException e) {
                        // An already-owned item is not shown as an error; the owned subscription
                        // is looked up and verified instead.
                        restorePurchases();
                    } catch (ItemNotOwnedException e) {
                        if (resultCode == Activity.RESULT_OK) {
                            showError(ERROR_SERVER, null);
                        }
                    } catch (BillingResponseException e) {
                        if (resultCode == Activity.RESULT_OK) {
                            showError(ERROR_UNKNOWN, null);
                        }
                    }
                }
            }
                break;
        }
    }

    /**
     * Called once billing connects and again after a license is added. When isCategoryExpired
     * returns true, it shows the expiry date and, for a subscription, the manage link; otherwise
     * it loads the product price.
     */
    void refreshPremiumState() {
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            paymentContainer.setVisibility(View.VISIBLE);
            expireContainer.setVisibility(View.VISIBLE);
            billContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            expiredOnText.setText(getString(R.string.premium_expires_on,
                    LicenseManager.getInstance().getExpiryText(LicenseManager.premiumBasicCategory)));
            if (LicenseManager.getInstance().hasSubscription(LicenseManager.premiumBasicCategory)) {
                manageSubscriptionView.setVisibility(View.VISIBLE);
            } else {
                manageSubscriptionView.setVisibility(View.GONE);
            }
        } else {
            new LoadSkuDetailsTask().executeParallel();
        }
    }

    void startPurchase() {
        // A new task object is created each time rather than rerunning the finished one.
        if (purchaseTask == null || purchaseTask.getStatus() != PriorityAsyncTask.Status.RUNNING) {
            purchaseTask = new PurchaseIntentTask();
            purchaseTask.executeParallel();
        }
    }

    void startCouponRedeem(String couponCode) {
        if (couponTask == null || couponTask.getStatus() != PriorityAsyncTask.Status.RUNNING) {
            couponTask = new RedeemCouponTask(couponCode);
            couponTask.executeParallel();
        }
    }

    /**
     * Runs verification again with the stored signed purchase; the retry button appears only after
     * HandlePurchaseTask has failed.
     */
    void retryPurchase() {
        handlePurchase(signedPurchase);
    }

    void openSubscriptionManagement() {
        // First tries the account page restricted to the Play Store app. If no such app exists, it
        // retries with any handler for the link, and shows a toast if none is found.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/account"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // retry without restricting the intent to the Play Store app
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/account"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the buy intent off the main thread. errorCode and error are written in
     * doInBackground2 and read in onPostExecute; they are only read when no intent came back.
     */
    class PurchaseIntentTask extends PriorityAsyncTask<Void, Integer, PendingIntent> {

        int errorCode;
        Throwable error;

        PurchaseIntentTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected PendingIntent doInBackground2(Void... params) {
            PendingIntent intent = null;

            LicenseComponent server = LicenseManager.getInstance().getLicenseServer();
            // Without a license server there is no payload to sign the purchase with, so the buy
            // intent is not requested.
            if (server == null) {
                errorCode = ERROR_SERVER;
            } else {
                try {
                    // The payload comes from the license server for this product and is passed to
                    // getBuyIntent along with the product id and type.
                    String payload = server.createPurchasePayload(selectedSku);
                    intent = billingService.getBuyIntent(selectedSku.productId,selectedSku.type, payload);
                } catch (IOException e) {
                    errorCode = ERROR_NETWORK;
                    error = e;
                } catch (InvalidResponseException e) {
                    errorCode = ERROR_UNKNOWN;
                    error = e;
                } catch (ServerException e) {
                    // Server failures are split by their numeric code in mapListError.
                    errorCode = mapListError(e);
                    error = e;
                } catch (BillingException e) {
                    errorCode = ERROR_BILLING;
                    error = e;
                }
            }
            return intent;
        }

        @Override
        protected void onPostExecute(PendingIntent intent) {
            progressView.setVisibility(View.GONE);
            if (intent != null) {
                IntentSender intentSender = intent.getIntentSender();
                Intent fillInIntent = new Intent();
                try {
                    // Opens the billing UI; its result comes back to onActivityResult under
                    // request code 30001.
                    startIntentSenderForResult(intentSender, 30001, fillInIntent, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // A buy intent that cannot be sent is shown as a billing error.
                    showError(ERROR_BILLING, null);
                }
            } else {
                showError(errorCode, error);
            }
        }
    }


    /**
     * Redeems a promo code with the license server. On success the returned license is added and
     * the screen refreshed; on failure only errorCode is kept, so showError receives a null
     * Throwable.
     */
    class RedeemCouponTask extends PriorityAsyncTask<Void, Integer, LicenseResult<LicenseByCoupon>>{
        String couponCode;

        int errorCode;
        RedeemCouponTask(String couponCode) {
            super(Priority.HIGHER);
            this.couponCode = couponCode;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseResult<LicenseByCoupon> doInBackground2(Void... voids) {
            LicenseResult<LicenseByCoupon> licenseResult = null;

            LicenseComponent server = LicenseManager.getInstance().getLicenseServer();
            if (server == null) {
                errorCode = ERROR_SERVER;
            } else {
                try {
                    licenseResult = server.redeemCoupon(couponCode);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCode = ERROR_NETWORK;
                } catch (InvalidResponseException e) {
                    e.printStackTrace();
                    errorCode = ERROR_UNKNOWN;
                } catch (VerificationException e) {
                    e.printStackTrace();
                    errorCode = ERROR_UNKNOWN;
                } catch (ServerException e) {
                    e.printStackTrace();
                    // mapCouponError turns the server code into one of the promo code messages,
                    // for example 40401 into ERROR_PROMO_CODE_NOT_FOUND.
                    errorCode = mapCouponError(e);
                }
            }
            return licenseResult;
        }

        @Override
        protected void onPostExecute(LicenseResult<LicenseByCoupon> licenseResult) {
            progressView.setVisibility(View.GONE);
            if (licenseResult != null) {
                LicenseManager.getInstance().addLicense(licenseResult);
                refreshPremiumState();
            } else {
                showError(errorCode, null);
            }
        }

    }

    /**
     * Stores the purchase before starting the task, because HandlePurchaseTask reads
     * signedPurchase and receives no params.
     */
    void handlePurchase(InAppPurchaseDataSigned signed) {
        signedPurchase = signed;
        new HandlePurchaseTask().executeParallel();
    }

    /**
     * Runs on the caller's thread, from onActivityResult when the item is already owned. It lists
     * "subs" purchases and hands the first one whose purchaseState is 0 to handlePurchase; the
     * break ensures at most one verification starts.
     */
    void restorePurchases() {
        new Object().equals(null);
        try {
            ArrayList<InAppPurchaseDataSigned> purchases = billingService.getPurchases("subs");
            if (purchases.size() > 0) {
                for (InAppPurchaseDataSigned signed : purchases) {
                    try {
                        if (signed.getUnverifiedPurchaseData(LicenseManager
                                .getInstance().getSerializer()).purchaseState == 0) {
                            handlePurchase(signed);
                            break;
                        }
                    } catch (SerializationException e) {
                        CrashReporter.getInstance().event().withMessage("ALREADY PAYED : SERIALIZE ").withException(e)
                                .withData(signed.purchaseData).send();
                    }
                }
            } else {
                // An empty list is only reported; the user sees no message in this case.
                CrashReporter.getInstance().event().withMessage("PAYMENT ALREADY OWNED BUT PURCHASES 0").send();
            }
        } catch (BillingException e) {
            CrashReporter.getInstance().event().withMessage("ALREADY PAYED : BILLING").withException(e).send();
            showError(ERROR_BILLING, null);
        }
    }

    /**
     * Sends the signed purchase to the license server for verification. A missing server or any of
     * the four failures returns null, which onPostExecute turns into ERROR_PAYMENT_OK_BUT_FAILED.
     * Each failure is reported with its own event label so they can be told apart.
     */
    class HandlePurchaseTask extends PriorityAsyncTask<InAppPurchaseDataSigned, Integer, LicenseResult<PurchaseLicense>> {

        HandlePurchaseTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseResult<PurchaseLicense> doInBackground2(InAppPurchaseDataSigned... params) {
            LicenseComponent server = LicenseManager.getInstance().getLicenseServer();
            if (server == null) {
                return null;
            }
            try {
                // Uses the type of selectedSku, so it relies on LoadSkuDetailsTask having
                // succeeded earlier.
                LicenseResult<PurchaseLicense> licenses = server.verifyPurchase(selectedSku.type, signedPurchase);
                return licenses;
            } catch (IOException e) {
                e.printStackTrace();
                CrashReporter.getInstance().event("HANDLE PURCHASE ERROR 1").withException(e).send();
            } catch (InvalidResponseException e) {
                e.printStackTrace();
                CrashReporter.getInstance().event("HANDLE PURCHASE ERROR 2").withException(e).send();
            } catch (VerificationException e) {
                e.printStackTrace();
                CrashReporter.getInstance().event("HANDLE PURCHASE ERROR 3").withException(e).send();
            } catch (ServerException e) {
                e.printStackTrace();
                CrashReporter.getInstance().event("HANDLE PURCHASE ERROR 4").withException(e).send();
            }
            return null;
        }

        @Override
        protected void onPostExecute(LicenseResult<PurchaseLicense> result) {
            progressView.setVisibility(View.GONE);
            if (result != null) {
                // Adding the license and then refreshing switches the screen to the expiry panel
                // whenever isCategoryExpired now returns true.
                LicenseManager.getInstance().addLicense(result);
                refreshPremiumState();
            } else {
                showError(ERROR_PAYMENT_OK_BUT_FAILED, null);
            }
        }
    }

    /**
     * Finds the premium basic yearly product on the license server, then asks billing for the
     * details of that one id. A product missing from either step gives ERROR_SERVER.
     */
    class LoadSkuDetailsTask extends PriorityAsyncTask<Void, Integer, SkuDetail> {

        int errorCode;

        Throwable error;

        LoadSkuDetailsTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected SkuDetail doInBackground2(Void... params) {
            SkuDetail detail = null;

            LicenseComponent server = LicenseManager.getInstance().getLicenseServer();
            if (server != null) {
                try {
                    LicenseProducts products = server.getProducts();
                    if (products.getPremiumBasicYearly() != null) {
                        ArrayList<String> skus = new ArrayList<>();
                        skus.add(products.getPremiumBasicYearly().id);
                        Map<String, SkuDetail> details = billingService.getSkuDetails(skus);
                        // The map is keyed by product id; a missing entry means billing does not
                        // know the product.
                        SkuDetail skuDetail = details.get(products.getPremiumBasicYearly().id);
                        if (skuDetail != null) {
                            detail = skuDetail;
                        } else {
                            errorCode = ERROR_SERVER;
                        }
                    } else {
                        errorCode = ERROR_SERVER;
                    }
                } catch (IOException e) {
                    errorCode = ERROR_NETWORK;
                    error = e;
                } catch (InvalidResponseException e) {
                    errorCode = ERROR_UNKNOWN;
                    error = e;
                } catch (ServerException e) {
                    errorCode = mapListError(e);
                    error = e;
                } catch (BillingException e) {
                    // Only billing failures are reported here. Server failures are reported, or
                    // not, by mapListError.
                    CrashReporter.getInstance().event().withMessage("BILLING EXCEPTION").withException(e).send();
                    errorCode = ERROR_BILLING;
                    error = e;
                }
            } else {
                errorCode = ERROR_SERVER;
            }
            return detail;
        }

        @Override
        protected void onPostExecute(SkuDetail detail) {
            progressView.setVisibility(View.GONE);
            if (detail != null) {
                // Setting selectedSku here enables the buy flow. The same price string fills both
                // the description template and the price label.
                selectedSku = detail;
                paymentContainer.setVisibility(View.VISIBLE);
                expireContainer.setVisibility(View.GONE);
                billContainer.setVisibility(View.VISIBLE);
                String text = getString(R.string.payment_description, detail.price);
                descriptionText.setText(text);
                priceText.setText(detail.price);
            } else {
                showError(errorCode, error);
            }
        }
    }

    /**
     * The activity implements PromoCodeDialog.PromoCodeListener and receives submitted codes
     * through onCodeSubmitted.
     */
    void openPromoCodeDialog() {
        PromoCodeDialog dialog = new PromoCodeDialog();
        AppUtils.showFragment(getSupportFragmentManager(), dialog, "promo", true);
    }

    @Override
    public void onCodeSubmitted(String code) {
        startCouponRedeem(code);
    }

    /**
     * Maps a server failure from the product or purchase-intent call. Example: code 40002 becomes
     * ERROR_LIST and is reported, and showError then puts "40002" into the error_payment_server
     * message. Code 50300 becomes ERROR_LIST_NO_SERVER and is not reported; any other code is
     * reported and becomes ERROR_UNKNOWN.
     */
    int mapListError(ServerException e) {
        int errorCode;
        if (e.code == 50300) {
            errorCode = ERROR_LIST_NO_SERVER;
        } else if (e.code == 40001) {
            errorCode = ERROR_LIST;
            CrashReporter.getInstance().event().withMessage("PAYMENT BAD SIGNATURE").withException(e).send();
        } else if (e.code == 40002) {
            errorCode = ERROR_LIST;
            CrashReporter.getInstance().event().withMessage("PAYMENT ALREADY REVOKED").withException(e).send();
        } else {
            CrashReporter.getInstance().event().withMessage("PAYMENT LIST EXCEPTION").withException(e).send();
            errorCode = ERROR_UNKNOWN;
        }

        return errorCode;
    }

    /**
     * Maps a server failure from coupon redemption. 50300 gives the server-down message, 40401
     * gives not found, and 40003 or 40004 give invalid code. Any other code is reported with its
     * value and becomes ERROR_UNKNOWN.
     */
    int mapCouponError(ServerException e) {
        int errorCode;
        if (e.code == 50300) {
            errorCode = ERROR_LIST_NO_SERVER;
        } else if (e.code == 40401) {
            errorCode = ERROR_PROMO_CODE_NOT_FOUND;
        } else if (e.code == 40003 || e.code == 40004) {
            errorCode = ERROR_INVALID_PROMO_CODE;
        } else {
            CrashReporter.getInstance().event().withMessage("COUPON LICENSE SERVICE EXCEPTION UNKNOWN").withException(e)
                    .withData(e.code).send();
            errorCode = ERROR_UNKNOWN;
        }
        return errorCode;
    }

    /**
     * Both snackbar helpers attach to the window's content view, so they work whichever panel is
     * visible.
     */
    void showSnackbarResId(int resId) {
        Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_LONG).show();
    }

    void showSnackbarText(String errorText) {
        Snackbar.make(findViewById(android.R.id.content), errorText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Maps an error code to what the user sees. A code with no case, such as an errorCode left at
     * its default 0, shows nothing.
     */
    void showError(int errorCode, Throwable error) {
        String errorText;
        switch (errorCode) {
            case ERROR_NETWORK:
                showSnackbarResId(R.string.error_network);
                break;
            case ERROR_BILLING:
                showSnackbarResId(R.string.error_payment);
                break;
            case ERROR_SERVER:
                showSnackbarResId(R.string.error_payment);
                break;
            case ERROR_LIST:
                // The code is shown only when a ServerException is passed. Example: a
                // ServerException with code 40001 shows "40001", while a null error shows "0".
                errorText = getString(R.string.error_payment_server, String.valueOf(
                        (error instanceof ServerException) ? ((ServerException) error).code : 0));
                showSnackbarText(errorText);
                break;
            case ERROR_LIST_NO_SERVER:
                showSnackbarResId(R.string.error_payment_server_down);
                break;
            case ERROR_UNKNOWN:
                showSnackbarResId(R.string.error_payment);
                break;
            case ERROR_INVALID_PROMO_CODE:
                showSnackbarResId(R.string.error_promo_code_invalid);
                break;
            case ERROR_PROMO_CODE_NOT_FOUND:
                showSnackbarResId(R.string.error_promo_code_not_found);
                break;
            case ERROR_PAYMENT_OK_BUT_FAILED:
                // Unlike the other cases, this one changes the layout: the payment panel is hidden
                // and the error panel with its retry button is shown. retryPurchase then resends
                // signedPurchase.
                retryButton.setVisibility(View.VISIBLE);

                paymentContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                errorMessageText.setText(R.string.error_payment_ok_but_failed);
                break;
        }
    }
}
