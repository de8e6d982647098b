/*
 * Drives MainActivity's billing against the StoreBillingService that Launch installs as the
 * store's service, all in one process. Before each test, the activity's inventory and purchase
 * listeners are wrapped so that every result is recorded in arrival order and then passed to the
 * original listener. A title click then opens the payment dialog, and the test waits for the first
 * inventory query. The tests check setup with and without the store, the dialog's buttons, refusal
 * of a second buy while a flow is open, request-code matching, signature-verification failure and
 * unbinding on destroy.
 */
package ixsaza.airomem.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import ixsaza.airomem.Launch;
import ixsaza.airomem.R;
import ixsaza.airomem.utils.IabHelper;
import ixsaza.airomem.utils.IabResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The toast text expected whenever a buy tap cannot start a purchase, whether because setup
     * failed or because a flow is already open.
     */
    private static final String RETRY = "Favor de intantarlo de nuevo.";
    /**
     * Purchase data holding the two fields that Purchase reads, productId and purchaseToken.
     */
    private static final String PURCHASE_50 =
            "{\"productId\":\"ixsaza.airomem.airomem50\",\"purchaseToken\":\"token50\"}";

    /**
     * Index 0 is the query started by start(), and later queries follow in order.
     */
    private final List<IabResult> queries = new ArrayList<>();
    private final List<IabResult> purchases = new ArrayList<>();
    private StoreBillingService store;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Starts the app with the store installed, records what reaches MainActivity's inventory and
     * purchase listeners, and opens the payment dialog once the first inventory query is done.
     */
    @Before
    public void start() {
        store = Launch.installStore();
        controller = Launch.start();
        activity = controller.get();
        // The original listener is captured before it is replaced, so the wrapper can forward to
        // it. queries grows only through this wrapper, so the wait at 619 counts only results that
        // arrive after it is in place.
        IabHelper.QueryInventoryFinishedListener inventoryListener = activity.mReceivedInventoryListener;
        activity.mReceivedInventoryListener = (result, inventory) -> {
            queries.add(result);
            inventoryListener.onQueryInventoryFinished(result, inventory);
        };
        IabHelper.OnIabPurchaseFinishedListener purchaseListener = activity.mPurchaseFinishedListener;
        activity.mPurchaseFinishedListener = (result, purchase) -> {
            purchases.add(result);
            purchaseListener.onIabPurchaseFinished(result, purchase);
        };
        activity.findViewById(R.id.toolbar_title).performClick();
        // waitFor stops after 500 rounds without failing, so a result that never comes surfaces
        // later as an index error on queries.
        Launch.waitFor(() -> queries.size() == 1);
    }

    /**
     * Asks the store directly, without the helper and its verification, how many purchases it
     * still holds, using the same API version and item type as IabHelper.
     */
    private int owned() {
        return store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void dialogOpensWithItsButtonsAndEachOpeningSetsUpAgain() {
        assertTrue(ShadowLog.getLogsForTag("InAppBilling").toString().contains("In-app Billing is set up OK"));
        assertTrue(queries.get(0).isSuccess());
        for (int id : new int[] {R.id.horoscopo50, R.id.horoscopo100, R.id.horoscopo145, R.id.horoscopo150,
                R.id.horoscopo500, R.id.restart, R.id.cerrar}) {
            assertNotNull(activity.alert_listado.findViewById(id));
        }
        // Kept to check that reopening the dialog builds a new helper rather than reusing this
        // one.
        IabHelper first = activity.mHelper;
        activity.cerrar.performClick();
        assertFalse(activity.alert_listado.isShowing());
        activity.toolbar_title.performClick();
        assertTrue(activity.alert_listado.isShowing());
        assertNotSame(first, activity.mHelper);
        // The second result comes from the new helper's own query.
        Launch.waitFor(() -> queries.size() == 2);
        assertTrue(queries.get(1).isSuccess());
    }

    @Test
    public void withoutTheStoreSetupFailsAndABuyTapAsksToRetry() {
        // With no resolve info, queryIntentServices in IabHelper.startSetup returns an empty list,
        // so setup fails at once without binding.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                "com.android.vending");
        // The fresh helper fails synchronously, so the log is already present without waiting.
        activity.toolbar_title.performClick();
        assertTrue(ShadowLog.getLogsForTag("InAppBilling").toString().contains("In-app Billing setup failed"));
        activity.horoscopo50.performClick();
        assertEquals(RETRY, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void buyStartsTheStoreScreenAndOnlyItsOwnResultEndsTheFlow() {
        activity.horoscopo50.performClick();
        // 10001 is the code the helper stores as purchaseRequestCode, and only a result carrying
        // that code ends the flow.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        // The first flow has not ended, so asyncInProgress is still set and this tap is refused.
        activity.horoscopo100.performClick();
        assertEquals(RETRY, ShadowToast.getTextOfLatestToast());
        // Request code 5 does not match, so handleActivityResult returns false and no purchase
        // result is recorded.
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent());
        assertTrue(purchases.isEmpty());
        // RESULT_CANCELED takes precedence over the null data's error code, so the failure
        // reported is USER_CANCELED (1).
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, purchases.size());
        assertTrue(purchases.get(0).isFailure());
    }

    @Test
    public void aPurchaseThatFailsVerificationIsNeitherTakenNorConsumed() {
        activity.horoscopo50.performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        store.own(MainActivity.ITEM_h50, "token50", PURCHASE_50, "c2lnbmF0dXJl");
        // With RESULT_OK and RESPONSE_CODE 0, the only remaining failure path is verifiedPurchase
        // returning null, which gives IABHELPER_VERIFICATION_FAILED (-1003).
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE_50)
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertTrue(purchases.get(0).isFailure());
        activity.reiniciar.performClick();
        assertFalse(activity.alert_listado.isShowing());
        Launch.waitFor(() -> queries.size() == 2);
        // The store still reports the same purchase, it fails verification again, and so the whole
        // query fails.
        assertTrue(queries.get(1).isFailure());
        // Nothing was consumed: the store still holds exactly the one purchase.
        assertEquals(1, owned());
    }

    @Test
    public void onDestroyUnbindsTheStore() {
        controller.destroy();
        // Destroying the activity is expected to unbind the helper's single service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
