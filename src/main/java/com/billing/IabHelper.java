/*
 * Binds the store's billing service, then offers owned-purchase queries, product detail queries, a
 * purchase flow and consumption of "inapp" items. Every call after setup goes through mService,
 * which is set only once the service connection comes up and is cleared again on disconnect or
 * dispose, so startSetup has to finish first. Inventory queries and consumes each run on a new
 * thread and post their listener through mHandler. A purchase flow stores mRequestCode and
 * mPurchaseListener, and handleActivityResult uses that pair once. Purchase data is accepted only
 * after verifyPurchase checks it against mSignatureBase64.
 */
package com.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing v3 service for "inapp" items. Listeners are called on
 * the UI thread; service calls that may block run on a background thread. A purchase counts only
 * when its data verifies against the app's base64 public key.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	/**
	 * Passed as the first argument of every service call.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes below come from this helper when a call fails locally, not from a service
	 * response.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected, and again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so runnables posted from worker threads run on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set together with mPurchaseListener by launchPurchaseFlow; a null listener means no flow is
	 * waiting.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Binds nothing; startSetup must be called before any billing call.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		// Only debug lines are gated; the Log.w and Log.e calls below always log.
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	/**
	 * Binds the billing service and reports whether it supports v3 "inapp" items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// Kept in a field so dispose can unbind this exact connection.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A RemoteException becomes -1001, so the listener always gets a result once
					// connected; for example a response of 3 reports "not supported" and keeps
					// code 3.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing v3 is not supported."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind is refused, the listener is called at once on this thread with code 3, and
		// mServiceConn is cleared so dispose does not unbind a connection that never bound.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// With no listener left, a late activity result makes handleActivityResult return false.
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases on a background thread; those whose signature fails are left out.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Created before the try so the listener gets an Inventory even on failure; it may
				// then hold purchases added before the exception.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// result is assigned in several branches, so it is copied to a final local for the
				// posted runnable.
				final IabResult r = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(r, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the calling thread; a JSONException from a Purchase constructor propagates to the
	 * caller.
	 */
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		// On a non-zero code inv is left unchanged.
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: the i-th signature belongs to the i-th data string.
		for (int i = 0; i < data.size(); i++) {
			// A purchase that fails verification is logged and skipped, while the result stays OK;
			// with two owned items and one bad signature, inv holds one purchase.
			if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i)))
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			else
				Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks details for the owned products and the given ids; returns the service's response.
	 */
	public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		// Owned ids come first, then moreSkus without duplicates; owned [coins] plus [coins,
		// lives] gives [coins, lives].
		for (Purchase p : inv.getAllPurchases())
			skuList.add(p.getSku());
		for (String sku : moreSkus)
			if (!skuList.contains(sku))
				skuList.add(sku);
		// Nothing to ask, so the service is not called and inv is unchanged.
		if (skuList.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = details.getInt("RESPONSE_CODE");
		// inv is left untouched on an error code.
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		for (String json : details.getStringArrayList("DETAILS_LIST"))
			inv.addSkuDetails(new SkuDetails(itemType, json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * A refused buy intent is reported at once; else the store's page is started and its answer
	 * comes back through handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Constructing buy intent for " + sku);
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			// A refusal is reported before any listener is stored, so a later activity result for
			// this request is ignored.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the activity starts, so handleActivityResult can match the result when
			// it arrives.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The answer arrives in the activity's onActivityResult, which must pass it on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * False when the result is not the one the purchase flow waits for.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so each flow reports once; a second result with the same code
		// returns false.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK || data == null)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Built before verification so the failure message can name the sku; a parse error
				// or null data lands in the catch as -1002.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				result = verifyPurchase(mSignatureBase64, purchaseData, signature)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		// The purchase is passed only on success; a failed verification hands the listener null.
		listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
		return true;
	}

	/**
	 * Consumes on a background thread and reports with the same Purchase object.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
					// Consumption is by the purchase token; the service's code becomes the result
					// as is.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult r = result;
				mHandler.post(new Runnable() {
					public void run() {
						// Hands back the same Purchase the caller passed in.
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	/**
	 * SHA1withRSA over the purchase data with the X.509 key in base64; an empty or unreadable key
	 * fails.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			// Bad base64, an unreadable key or a bad signature encoding all throw and end in the
			// catch as false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The data string is verified as bytes in the platform's default charset.
			sig.update(signedData.getBytes());
			// A well-formed signature that does not match returns false without logging.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature check failed: " + e);
			return false;
		}
	}
}
