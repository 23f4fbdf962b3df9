package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's JSON gives them; mJson is handed to the script as is.
 */
public class SkuDetails {
	String mSku;
	public String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(mJson).optString("productId");
	}
}
