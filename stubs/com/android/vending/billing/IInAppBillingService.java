// Stand-in for the Play Store's in-app billing v3 service, which cannot be had here. No Play Store
// hands a binder, so Stub.asInterface answers with this stand-in. It answers unpaid: billing is
// supported, each asked product has details, nothing is owned (unless a test's own call adds a
// purchase), a buy answers 1 (user cancelled, nothing paid) and a consume answers 8 (not owned).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub implements IInAppBillingService {
		/** Owned purchases and their signatures: none, unless a test's own call adds them. */
		public static final ArrayList<String> ownedData = new ArrayList<String>();
		public static final ArrayList<String> ownedSignatures = new ArrayList<String>();

		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub();
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
					details.add(new JSONObject().put("productId", sku).put("type", type).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			Bundle answer = response(0);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			return response(1);
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = response(0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 8;
		}

		private static Bundle response(int code) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}
	}
}
