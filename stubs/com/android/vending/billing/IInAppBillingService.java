/*
 * Stand-in for the Play Store's in-app billing AIDL interface (IInAppBillingService, API 3), which
 * no registry serves. Written in the shape the AIDL compiler gives: an IInterface with a nested
 * Stub (a Binder) whose asInterface hands back the local object.
 *
 * The methods, as ru.zenmerel.cardashboard.iab.IabHelper calls them:
 *   int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
 *   Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
 *                       String developerPayload) throws RemoteException
 *   Bundle getPurchases(int apiVersion, String packageName, String type,
 *                       String continuationToken) throws RemoteException
 * Bundles carry "RESPONSE_CODE" (int); getBuyIntent adds "BUY_INTENT" (PendingIntent) on success;
 * getPurchases adds "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
 * "INAPP_DATA_SIGNATURE_LIST" (ArrayList<String>) and "INAPP_CONTINUATION_TOKEN" when more follow.
 * Response codes: 0 OK, 1 user canceled, 3 billing unavailable, 4 item unavailable, 5 developer
 * error, 6 error, 7 item already owned, 8 item not owned.
 * The service stand-in answering these is BillingServiceStandIn (always unpaid).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service lives in the same process here, so the binder always carries the local
         * interface; null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
