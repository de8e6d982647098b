package ixsaza.airomem.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3, in-app products). One operation runs
 * at a time: a purchase flow from launch to its activity result, an inventory query or a consume.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Results from background threads are posted here, so every query and consume listener runs on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection connection;
    private IInAppBillingService service;
    private boolean setupDone;
    private boolean asyncInProgress;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so that no activity is held. Binding and unbinding go
        // through this same context.
        context = ctx.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the store's billing service and asks whether it supports in-app products; the
     * listener hears the answer, or a failure at once where the device has no such service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Only an OK answer marks setup done. Otherwise every later operation throws from
                // startAsync.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        setupDone ? "Setup successful." : "In-app billing not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, operations throw until startSetup succeeds again.
                service = null;
                setupDone = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // If no service resolves, there is no bind attempt. connection is kept only once bound, so
        // dispose unbinds only a bound connection.
        if (!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            connection = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Asks the store for a buy intent and starts it for a result with requestCode; the answer
     * reaches the listener through handleActivityResult.
     *
     * @throws IllegalStateException before setup is done or while another operation runs
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Each exit below must either clear the busy mark or leave it for handleActivityResult.
        // The success path keeps it set until the store's result arrives.
        startAsync();
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE reads as 0, which counts as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are saved before the store screen starts, so that handleActivityResult can
            // match its result.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            flagEndAsync();
            // Cleared so that a later result with the same code is not taken as this flow's.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Takes the store's answer to a purchase flow that this helper started.
     *
     * @return false for any other request code, which the activity handles itself
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from another request leaves the busy mark untouched.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The listener is detached and the mark cleared before the call, so the listener may start
        // the next operation.
        flagEndAsync();
        // Missing data is an error. Data without RESPONSE_CODE counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A cancel gives 1. Otherwise the store's own non-zero code is used; for example
            // RESULT_OK with code 7 gives 7. A non-OK result with code 0 gives 6.
            int failure = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                    : response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR;
            listener.onIabPurchaseFinished(new IabResult(failure, "Purchase canceled or failed."), null);
        } else {
            // A null purchase means verification failed, and the listener then gets a null
            // purchase.
            Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(purchase == null
                    ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
                    : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    /**
     * Asks the store for the owned products off the main thread; the listener is called on the
     * main thread with the verified ones, or with a failure when any purchase fails verification.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        startAsync();
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                // A non-OK response skips the loop, leaving the inventory empty.
                result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh.");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read in parallel by index. The loop stops at the first
                // purchase that fails verification, but the ones verified before it stay in the
                // inventory the listener receives.
                for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                    Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                    if (purchase == null) {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                    } else {
                        inventory.purchases.put(purchase.getSku(), purchase);
                    }
                }
            } catch (RemoteException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Inventory refresh failed: " + e);
            }
            IabResult finalResult = result;
            mainHandler.post(() -> {
                // The mark is cleared on the main thread just before the listener runs, so the
                // listener may start another operation.
                flagEndAsync();
                listener.onQueryInventoryFinished(finalResult, inventory);
            });
        }).start();
    }

    /**
     * Consumes an owned purchase off the main thread, so it can be bought again; the listener is
     * called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        startAsync();
        new Thread(() -> {
            int response;
            try {
                response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
            } catch (RemoteException e) {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
            // The store's code is passed on unchecked, and the purchase is handed back whatever
            // the outcome.
            IabResult result = new IabResult(response, "Consume " + purchase.getSku());
            mainHandler.post(() -> {
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            });
        }).start();
    }

    /**
     * Ends the running operation's busy mark, so that the next one may start.
     */
    public void flagEndAsync() {
        // Lets a caller clear a mark left by a purchase flow whose result never arrives.
        asyncInProgress = false;
    }

    /**
     * Unbinds the billing service; the helper is of no further use.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        // After dispose, every operation throws until startSetup succeeds again.
        setupDone = false;
        purchaseListener = null;
    }

    private void startAsync() {
        // Setup is checked first, so an unset helper reports that rather than being busy.
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        if (asyncInProgress) {
            throw new IllegalStateException("Another IAB operation is in progress.");
        }
        asyncInProgress = true;
    }

    /**
     * The purchase when its signature verifies with SHA1withRSA against the store's X.509 public
     * key, else null: a missing or malformed key, data or signature verifies nothing.
     */
    private Purchase verifiedPurchase(String purchaseData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The signature covers the purchase data bytes exactly as received, read as UTF-8.
            verifier.update(purchaseData.getBytes("UTF-8"));
            // Purchase is built inside the try, so unparsable JSON also gives null.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
