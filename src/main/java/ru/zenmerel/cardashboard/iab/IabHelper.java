/*
 * Wraps the store's in-app billing service so the app can check billing support, list its verified
 * owned items and start a purchase. startSetup must succeed first, because the other calls use the
 * service handle that its connection callback stores. queryInventoryAsync and launchPurchaseFlow
 * share one busy flag: flagStartAsync claims it and throws while it is held, and flagEndAsync
 * releases it. Inventory queries run queryPurchases and verifyPurchase on a worker thread and hand
 * the result to the main thread through mHandler.
 */
package ru.zenmerel.cardashboard.iab;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API 3) over the store's IInAppBillingService: setup binds the service, the
 * inventory query lists owned items whose signatures verify with the app's public key, and the
 * purchase flow starts the store's buy screen. One asynchronous operation runs at a time.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Non-negative codes come from the store. Negative codes are made by this class itself, for
     * example when a reply bundle lacks RESPONSE_CODE.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Keys of the bundles that the billing service returns.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private Context mContext;
    /**
     * The Base64 of the X.509-encoded RSA public key, which verifyPurchase decodes on every check.
     */
    private String mSignatureBase64;
    /**
     * Bound to the main looper, so results posted here reach listeners on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only in onServiceConnected and cleared on disconnect; the query and purchase calls
     * dereference it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone = false;
    private boolean mAsyncInProgress = false;
    /**
     * Used only in the busy exception's message.
     */
    private String mAsyncOperation = "";

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is used for binding and for every package lookup.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service and checks it supports in-app items. The listener is
     * called on the main thread; when no store service exists it gets a failure result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    // Any non-OK code, such as 3 for billing unavailable, goes to the listener,
                    // and mSetupDone stays false.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the handle is dropped; mSetupDone stays true.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent resolves only to a service in the store's own package.
        serviceIntent.setPackage("com.android.vending");
        // The && short-circuits: bindService is tried only when some service answers the intent. A
        // false from either step reports BILLING_UNAVAILABLE at once, instead of waiting for a
        // connection that never comes.
        boolean bound = !mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Enforces one operation at a time. A call made while the flag is set throws and leaves the
     * running operation's name in place.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * A successful launchPurchaseFlow leaves the flag set, and nothing in this class clears it
     * afterwards. A call here is therefore needed before another async operation can start.
     */
    public void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Queries the owned items off the main thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // This throws before the thread starts, so a rejected call has no effect.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Made before the query so the listener always gets an inventory. After a
                // mid-paging failure, it holds the items from the pages read before the error.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                // Cleared before posting, so the listener can start another operation directly
                // from its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds every owned in-app item whose signature verifies; returns the service's response code.
     */
    private int queryPurchases(Inventory inventory) throws RemoteException {
        // Null asks for the first page; each reply may carry a token for the next one.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A failing page ends the query with its own code, and items from earlier pages
                // stay in the inventory.
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The lists are parallel: signature i belongs to purchase data i.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    try {
                        // Data without a readable productId is logged and skipped, and the query
                        // goes on.
                        inventory.addPurchase(new Purchase(purchaseData));
                    } catch (JSONException e) {
                        Log.w(TAG, "Bad purchase data: " + purchaseData);
                    }
                } else {
                    Log.w(TAG, "Purchase signature verification failed, item skipped.");
                }
            }
            // Paging continues while the token is non-empty; a missing or empty token ends it with
            // OK.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * SHA1withRSA check of the purchase data against the app's public key; false when the key or
     * the signature cannot be read or does not match.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call. A bad key or a bad signature string throws, and
            // the catch turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the store for a buy intent and starts it for result with requestCode. When the store
     * refuses, the listener gets the failure at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The flag is taken before the service call, and every failure path below releases it.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                // The purchase is null on every failure path.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // The buy screen's result returns to act's onActivityResult with requestCode; this
            // class does not handle it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    private static int getResponseCode(Bundle b) {
        // A bundle without RESPONSE_CODE maps to IABHELPER_BAD_RESPONSE (-1002), so it never reads
        // as OK (0).
        return b.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
    }

    /**
     * A checked exception, so callers of both async operations must handle the busy case.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
