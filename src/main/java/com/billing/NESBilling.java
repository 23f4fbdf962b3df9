/*
 * Bridges Google Play in-app billing (through IabHelper) to the game's JavaScript layer through
 * one shared instance. initBilling records product ids and starts the helper on the UI thread; a
 * successful setup sets hasInit and queries the inventory, which sends product details and any
 * unconsumed purchases to JavaScript. Purchases run through launchPurchaseFlow and come back in
 * onIabPurchaseFinished, and consumes are queued so only the head of queueConsume is being
 * consumed at a time. Every result reaches JavaScript as a JSON string through JSConnect.
 */
package com.billing;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import gbc.emulator.GBC;
import gbc.emulator.JSConnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NESBilling implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,IabHelper.OnConsumeFinishedListener,IabHelper.OnIabSetupFinishedListener {
	static NESBilling _inst = null;
	static final String TAG="GoogleBilling";
	static final int RESULT_PURCHASE_SUCCESS = 1;
	static final int RESULT_PURCHASE_WAITING = 2;
	static final int RESULT_PURCHASE_ERROR = 3;
	static final int IAP_REQUEST_CODE=130889;
	static final String IAP_PRODUCT_DETAILS="iap_products_detail";
	static final String CLIENT_REQUEST_PURCHASE="iap_purchase_state";
	/**
	 * Set to null by onDestroy, so callbacks that check for null stop early once billing is torn
	 * down.
	 */
	IabHelper mHelper;
	/**
	 * Product ids in request order; callbackProductsDetail emits one JSON key per entry in this
	 * order.
	 */
	List<String> productIds;
	/**
	 * The head entry is the purchase currently being consumed; later entries wait for
	 * onConsumeFinished to start them.
	 */
	List<Purchase> queueConsume;
	/**
	 * Becomes true only when onIabSetupFinished receives a successful result.
	 */
	boolean hasInit=false;
	String iapBaseCode;
	
	public NESBilling(){
		hasInit=false;
		queueConsume = new ArrayList<Purchase>();
		productIds=new ArrayList<String>();
		iapBaseCode = GBC.instance.getIAPBaseCode();
	}
	
	public static NESBilling instance(){
		if(_inst==null)
			_inst = new NESBilling();
		return _inst;
	}
	
	/**
	 * An empty string returns before the helper is created. The split keeps trailing empty parts
	 * and the loop drops them, so "a,,b," adds only a and b; ids are appended, so repeated calls
	 * accumulate them.
	 */
	public void initBilling(String pIds){
		Log.i(TAG, "Request Product Info "+pIds);
		if(pIds.equalsIgnoreCase("")) return;
		String[] arr = pIds.split(",",-1);
		for(int i=0;i<arr.length;i++){
			if(!arr[i].equalsIgnoreCase(""))
				productIds.add(arr[i]);
		}
		
		GBC.instance.runOnUiThread( new Runnable() {
			public void run() {
				try{
					// The helper is created and set up on the UI thread, with the shared instance
					// registered as the setup listener.
					NESBilling.this.mHelper =new IabHelper(GBC.instance, NESBilling.this.iapBaseCode);
					NESBilling.this.mHelper.enableDebugLogging(true);
					NESBilling.this.mHelper.startSetup(NESBilling.this.instance());
					NESBilling.this.hasInit = false;
				}catch(Exception e){
					Log.i(TAG, "initBilling error "+e.getMessage());
				}
			}
		});
	}
	
	public void onDestroy(){
		try{
			if(mHelper != null) {
		        mHelper.dispose();
		        mHelper = null;
		        Log.d(TAG, "IAP destroy");
		   }
		}
		catch(Exception e){
			Log.i(TAG, "Destroy Billing Error "+e.getMessage());
		}
	}
	
	public void onIabSetupFinished(IabResult result){
		if (mHelper == null || result == null || !result.isSuccess()){
			hasInit=false;
			return;
		}
		// After a successful setup the inventory is queried at once, so product details and
		// pending purchases reach JavaScript without a separate call.
		hasInit = true;
		try{
			mHelper.queryInventoryAsync(this);
		}
		catch(Exception e){
			Log.i(TAG, "queryInventoryAsync error "+e.getMessage());
		}
	}
	
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if(mHelper == null || !result.isSuccess()){
			int resCode = RESULT_PURCHASE_ERROR;
			// -1005: purchase cancelled by the user
			if(result.getResponse()==-1005) resCode=4;
			JSONObject object = new JSONObject();
            try{
            	object.put("result",resCode);
            	JSConnect.onPurchaseSuccess(object.toString());
            }
            catch(Exception ex){
            }
			return;
		}
		// On success, the single purchase is reported through callbackPurchaseSuccess with its
		// sku, original JSON and signature.
		Log.i(TAG, "Purchase "+info.getOriginalJson()
				+ " \n ##Sig: "+info.getSignature()
				+ "\n ## OrderId : "+info.getOrderId()
				+ "\n ## Payload : "+info.getDeveloperPayload());
		
		callbackPurchaseSuccess(info);
	}
	
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		
		// Entries are matched by reference and the loop runs backwards so removing one does not
		// skip the next index; removal happens whatever the result was.
		for(int i=queueConsume.size()-1;i>=0;i--){
			if(queueConsume.get(i)==purchase){
				queueConsume.remove(i);
			}
		}
	    
		// start consuming the next queued purchase
		if(queueConsume.size()>0){
			// The chain continues here: with [A, B] queued, finishing A leaves [B], and B's
			// consume is started from this callback.
			final Purchase p = queueConsume.get(0);
			GBC.instance.runOnUiThread( new Runnable() {
				public void run() {
					try{
						mHelper.consumeAsync(p,NESBilling.this.instance());
					}
					catch(Exception e){
						Log.i(TAG, "consume item "+p.getSku()+" error "+e.getMessage());
					}
				}
			});
		}
	}
	
	public void onQueryInventoryFinished(IabResult result,Inventory inv) {
		if (mHelper == null || result == null || inv == null || !result.isSuccess())
			return;
		int resultCode;
		try {
			// Details are requested for the stored product ids, and JavaScript receives them only
			// when the response code is OK.
			resultCode = mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, productIds);
			if(resultCode==IabHelper.BILLING_RESPONSE_RESULT_OK){
				callbackProductsDetail(inv);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Purchases still owned in the inventory are reported even when the detail query failed,
		// so JavaScript can deliver and consume them.
		List<Purchase> p = inv.getAllPurchases();
		if(p.size()>0){
			callbackPurchaseWaitSuccess(inv.getAllPurchases());
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try{
			if (mHelper != null){
				mHelper.handleActivityResult(requestCode, resultCode, data);	
			}
		}
		catch(Exception e){}
	}
	
	public void onPurchaseItem(final String id) {
		if(!hasInit){
			this.initBilling("");
			return;
		}
		// While any consume is pending, a new purchase is refused with RESULT_PURCHASE_WAITING.
		if(queueConsume.size()>0){
			JSONObject obj = new JSONObject();
            try{
				obj.put("result",RESULT_PURCHASE_WAITING);
            	JSConnect.onPurchaseSuccess(obj.toString());
            }
            catch(Exception ex){
            }
			return;
		}
	
		GBC.instance.runOnUiThread( new Runnable() {
			public void run() {
				try{
					// The outcome is reported to onIabPurchaseFinished, since the shared instance
					// is passed as the purchase listener.
					NESBilling.this.mHelper.launchPurchaseFlow(GBC.instance, id, IAP_REQUEST_CODE, NESBilling.this.instance(), "");
				}
				catch(Exception e){
					Log.e(TAG, "purchase item error "+id);
				}
			}
		});	
    }
	
	public void onOpenBilling(){
		GBC.instance.runOnUiThread( new Runnable() {
			public void run() {
				if(!NESBilling.this.hasInit){
					NESBilling.this.initBilling("");
				}
				else{
					// With billing ready, a fresh inventory query resends product details and any
					// still-owned purchases.
					try{
						mHelper.queryInventoryAsync(NESBilling.this.instance());
					}
					catch(Exception e){
						Log.i(TAG, "queryInventoryAsync error "+e.getMessage());
					}
				}
			}
		});
	}
	
	public void onConsumeItem(final Purchase p){
		// Only the first queued purchase starts a consume here; the rest are started one by one
		// from onConsumeFinished.
		queueConsume.add(p);
		if(queueConsume.size()>1){
			Log.i(TAG, "Queue consume "+p.getSku());
		}
		else
		GBC.instance.runOnUiThread( new Runnable() {
			public void run() {
				try{
					NESBilling.this.mHelper.consumeAsync(p,NESBilling.this.instance());
				}
				catch(Exception e){
					Log.i(TAG, "consumeAsync "+p.getSku()+" error "+e.getMessage());
				}
			}
		});	
	}
	
	public void callbackPurchaseSuccess(Purchase p){
		// Same shape as callbackPurchaseWaitSuccess with num 1 and index 0, so JavaScript can
		// parse both replies the same way.
		JSONObject obj = new JSONObject();
    	try{
			obj.put("result",RESULT_PURCHASE_SUCCESS);
    		obj.put("num", 1);
    		obj.put("productId0", p.getSku());
    		obj.put("data0", p.getOriginalJson());
    		obj.put("signature0" ,p.getSignature());
    		
    		JSConnect.onPurchaseSuccess(obj.toString());
		}
    	catch(Exception ex){
    		Log.e(TAG, "generate purchase response error "+ex.toString());
    	}
	}
	
	public void callbackPurchaseWaitSuccess(List<Purchase> list){
		// Purchases are flattened into indexed keys: two purchases give num 2 plus productId0,
		// data0, signature0, productId1, data1 and signature1.
		JSONObject obj = new JSONObject();
    	try{
    		obj.put("result",RESULT_PURCHASE_SUCCESS);
    		obj.put("num", list.size());
    		for(int i=0;i<list.size();i++){
				obj.put("productId"+i, list.get(i).getSku());
				obj.put("data"+i, list.get(i).getOriginalJson());
				obj.put("signature"+i ,list.get(i).getSignature());
    		}
    	
    		JSConnect.onPurchaseSuccess(obj.toString());
		}
    	catch(Exception ex){
    		Log.e(TAG, "callbackPurchaseWaitSuccess "+ex.toString());
    	}
	}
	
	public void callbackProductsDetail(Inventory inv){
		// If reading any product's details throws, the catch only logs it and JavaScript receives
		// no details at all.
		try{
			SkuDetails sku;
			JSONObject obj = new JSONObject();
			for(int i=0;i<productIds.size();i++){
				sku=inv.getSkuDetails(productIds.get(i));
				obj.put(productIds.get(i),sku.mJson);
			}
			
			JSConnect.onResponseProductDetails(obj.toString());
		}
		catch(Exception ex){
			Log.e(TAG, "callbackProductsDetail "+ex.toString());
		}
	}
	
}
