/*
 * Runs in-app billing operations (buying, consuming, listing purchases, querying SKU and product
 * details, checking support) by executing web-service actions configured through ConfigParsor,
 * then turning each result map into an Android Bundle or into BillingState.intent with a
 * RESPONSE_CODE and purchase extras. Every operation copies its configured action template, fills
 * in parameters, and runs it through executeAndWait, which blocks the caller until runAction marks
 * the call done. Results feed shared static caches: skuInfo holds per-SKU strings, skuDetailsCache
 * and productDetailsCache hold whole successful responses, and PurchaseCache holds purchases. Buy
 * flows report back by setting BillingState.intent and then calling the activity's
 * buyActionCallback, and most operations also emit a WrapperEvents billing action carrying the
 * response code.
 */
package com.mileren.wrapper.billing;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.DebugLogger;
import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.SnowPlowManager;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.ws.BillingRequestExternal_;
import com.mileren.wrapper.action.ws.BillingRequest_;
import com.mileren.wrapper.action.ws.ConsumePurchase_;
import com.mileren.wrapper.action.ws.GetProductDetails_;
import com.mileren.wrapper.action.ws.GetPurchases_;
import com.mileren.wrapper.action.ws.GetSkuDetails_;
import com.mileren.wrapper.action.ws.IsBillingSupported_;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.billing.PurchaseEvents.PurchaseItem;
import com.mileren.wrapper.billing.PurchaseEvents.PurchaseOrder;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.SignatureVerificationRequest;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericBillingService implements BillingService, AuthActions {

    public static String billingType = "GENERIC_BILLING";

    private static Object staticLock = new Object();
    private static Object skuLock = new Object();
    /**
     * Whole getSkuDetails result bundles, keyed by the type followed by every requested SKU
     * concatenated in order; entries are only added when the response code is 0.
     */
    private static HashMap<String,Bundle> skuDetailsCache = new HashMap<String,Bundle>();
    /**
     * Flat string store keyed by field prefix + productId + type, e.g. "price_" + "gem100" +
     * "inapp" gives "price_gem100inapp"; cacheSkuDetail fills it and getCachedSkuDetails and the
     * getters read it back.
     */
    private static HashMap<String,String> skuInfo = new HashMap<String,String>();
    /**
     * Same keying and success-only rule as skuDetailsCache, but for getProductDetails responses.
     */
    private static HashMap<String,Bundle> productDetailsCache = new HashMap<String,Bundle>();

    HttpPostStrategy httpStrategy;
    /**
     * Read for the toast messages and as a fallback source for the next renewal date when a buy
     * result carries none.
     */
    PreferenceStore preferences;

    /**
     * One-shot handshake for a single action: runAction records any exception and sets done, while
     * executeAndWait waits on this object's monitor until done is true.
     */
    protected class ActionWaiter {
        public Exception error;
        public boolean done;
    }
    
    private HttpWrapResponse lastResponse = null;
    protected JsonResponse jsonResponse = null;
    
    private final Object actionLock = new Object();

    private boolean authorized=false;
    
    /**
     * Returns true only if Utils reports the user as authenticated, either already or after
     * BillingState.doAuthActions has run with this service as the AuthActions; any exception
     * during that attempt counts as not authorized.
     */
    private boolean ensureAuthorized() {
        boolean isAuthenticated=false;
        try {
            if(!Utils.isAuthenticated()){
                BillingState.doAuthActions((AuthActions)this);
                isAuthenticated=Utils.isAuthenticated();
            }else{
                isAuthenticated=true;
            }
        }catch(Exception e) {
            isAuthenticated=false;
        }
        return isAuthenticated;
    }

    /**
     * Rewrites DETAILS_LIST in place and returns the same bundle: each SkuDetail JSON string is
     * parsed with the given type and re-serialised as ProductDetail JSON. A missing or empty list
     * becomes an empty list, and other keys such as RESPONSE_CODE are left untouched.
     */
    private Bundle convertToProductDetails(String type, Bundle bundle) {
        ArrayList<String> skuDetails = bundle.getStringArrayList("DETAILS_LIST");
        ArrayList<String> details = new ArrayList<String>();
        if (skuDetails != null && skuDetails.size() > 0) {
            for (String skuDetail: skuDetails) {
                SkuDetail skuD = SkuDetail.fromJsonString(type, skuDetail);
                details.add(new ProductDetail(skuD).toJsonString());
            }
        }
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }


    /**
     * Used for every error return of the Bundle-returning queries, so such bundles carry only
     * RESPONSE_CODE and no DETAILS_LIST or purchase lists.
     */
    public static Bundle createResponseBundle(int error) {
        Bundle res = new Bundle();
        res.putInt("RESPONSE_CODE", error);
        return res;
    }

    /**
     * Rebuilds SkuDetail objects from skuInfo by scanning the description_ keys. The suffix
     * decides the type, "inapp" (5 characters) or "subs" (4), and keys with any other ending are
     * ignored. For example "description_gem100inapp" gives subKey "gem100inapp", type "inapp" and
     * productId "gem100".
     */
    public static ArrayList<SkuDetail> getCachedSkuDetails() {
        ArrayList<SkuDetail> result = new ArrayList<SkuDetail>();
        if (skuInfo != null && skuInfo.size()>0 ) {
            Set<String> keys = skuInfo.keySet();
            for(String key: keys) {
                if (key!=null && key.length()>0) {
                    if (key.startsWith("description_")) {
                        int length = 0;
                        if (key.endsWith("inapp")) {
                            length = 5;
                        }
                        else if (key.endsWith("subs")) {
                            length = 4;
                        }
                        if (length>0) {
                            try {
                                SkuDetail skuDetail = new SkuDetail();
                                String subKey = key.substring(12);//12 is length of 'description_'
                                skuDetail.type = key.substring(key.length()-length);
                                skuDetail.productId = key.substring(12, key.length() - length);
                                skuDetail.description = skuInfo.get(key);
                                skuDetail.title = skuInfo.get("title_" + subKey);
                                skuDetail.price = skuInfo.get("price_" + subKey);
                                // Reverses the division in cacheSkuDetail: a stored "2.5" becomes
                                // 2500000 micros, with any fractional micros dropped by the cast.
                                // A missing companion entry makes a parse throw, and the catch
                                // below then silently drops that SKU.
                                skuDetail.price_amount_micros = (long) (Double.parseDouble(skuInfo.get("price_amount_" + subKey)) * 1E06);
                                skuDetail.subtype = Integer.parseInt(skuInfo.get("subtype_" + subKey));
                                result.add(skuDetail);
                            }
                            catch(Exception ex) {

                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    // Richiede se il prodotto è gia stato acquistato tramite i dati in memoria.
    public static boolean isItemPurchased(String type, String sku) {
        // Looks only at PurchaseCache with no network call; it returns false when nothing is
        // cached for the type or when the cached bundle has no item list.
        if (PurchaseCache.getInstance().hasCachedPurchases(type)) {
            Bundle data = PurchaseCache.getInstance().getCachedPurchases(type);
            if (data.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
                ArrayList<String> itemList = data.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                return itemList.contains(sku);
            }
        }
        return false;
    }

    /**
     * Writes five entries per SKU, overwriting any earlier values for the same productId and type,
     * so the last details response received wins.
     */
    public static void cacheSkuDetail(SkuDetail skuDetail, String type) {
        skuInfo.put("description_" + skuDetail.productId + type, skuDetail.description);
        skuInfo.put("title_" + skuDetail.productId + type, skuDetail.title);
        skuInfo.put("price_" + skuDetail.productId + type, skuDetail.price);
        //Ci serve un valore numerico per tracciare il pagamento ma price amount è in micros.
        skuInfo.put("price_amount_" + skuDetail.productId + type, String.valueOf(skuDetail.price_amount_micros / 1E06));
        skuInfo.put("subtype_" + skuDetail.productId + type, String.valueOf(skuDetail.subtype));
    }

    /**
     * Replaces BillingState.intent with a fresh Intent holding only RESPONSE_CODE, so any purchase
     * data or signature extras put there earlier are discarded.
     */
    protected void setResponseCode(int error) {
        BillingState.intent = new Intent();
        BillingState.intent.putExtra("RESPONSE_CODE", error);
    }
    
    /**
     * Runs the configured consumePurchase action. A positive response code is returned after
     * normalization, and a code of 0 also removes the purchase from PurchaseCache by token. A
     * failed call or a missing responseCode yields the default error code 6, and a WrapperEvents
     * action is sent on every path except the missing-code and positive-code returns.
     */
    public int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
        ConsumePurchase_ consumePurchase_ = ConsumePurchase_.getInstance_(MainApplication.context);
        consumePurchase_.copyFrom(ConfigParsor.getAction("consumePurchase"));
        consumePurchase_.results = new HashMap<String, Object>();

        consumePurchase_.putValue("packageName", packageName);
        consumePurchase_.putValue("purchaseToken", purchaseToken);
        try {
            this.executeAndWait(consumePurchase_);
        } catch (Exception e) {
            WrapperEvents.getInstance().sendBillingAction("ConsumePurchase", getDefaultErrorCode(), packageName, null,null);
            return this.normalizeResponseCode(getDefaultErrorCode());
        }
        if (!consumePurchase_.results.containsKey("responseCode"))
            return this.normalizeResponseCode(getDefaultErrorCode());
        // The value may arrive as a JSON number such as 0.0 or as a string; converting through
        // String.valueOf, parseDouble and an int cast accepts "0", "0.0" and 0.0 alike.
        int res = (int)Double.parseDouble(String.valueOf(consumePurchase_.results.get("responseCode")));
        if (res>0)
            return this.normalizeResponseCode(res);
        try {
            if (res==0) {
                PurchaseCache.getInstance().removePurchase(purchaseToken);
            }
            WrapperEvents.getInstance().sendBillingAction("ConsumePurchase", res, packageName, null, null);
            return res;
        } catch (Exception e) {
            WrapperEvents.getInstance().sendBillingAction("ConsumePurchase", getDefaultErrorCode(), packageName, null, null);
            return this.normalizeResponseCode(getDefaultErrorCode());
        }
	}

    /**
     * Fixed code returned to callers when billing is unavailable.
     */
    public static int getBillingUnavailableCode(){
        return 3;
    }

    public static String getDescription(String sku, String type){
        return skuInfo.get("description_" + sku + type);
    }

    public static String getPrice(String sku, String type){
        return skuInfo.get("price_" + sku + type);
    }

    public static double getPriceAmount(String sku, String type){
        return Double.parseDouble(skuInfo.get("price_amount_" + sku + type));
    }

    /**
     * Used wherever an action throws or its result has no parsable responseCode.
     */
    protected static int getDefaultErrorCode(){
        return 6;
    }
    
    /**
     * Used when an action fails with UnsupportedEncodingException, and also when the buy action
     * instance cannot be created.
     */
    protected static int getEncodingErrorCode() {
        return 5;
    }
    
    public static int getDeveloperErrorCode(){return 4;}
    
	/**
	 * Synchronized on the service, so only one action runs per instance at a time. runAction is
	 * called while holding the waiter's monitor. When it finishes on the same thread, done is
	 * already true and the loop is skipped. If an override completes on another thread, wait()
	 * releases the monitor so that thread can notify, and the loop guards against spurious
	 * wake-ups. A captured error is rethrown to the caller with its original type.
	 */
	public synchronized void executeAndWait(final Action ws) throws Exception
	{
		 final ActionWaiter waiter = new ActionWaiter();
		 waiter.error = null;
		 waiter.done = false;

         synchronized (waiter) {
             this.runAction(ws, waiter);
             while (waiter.done == false) {
                 waiter.wait();
             }
         }

		 if(waiter.error != null)
			 throw waiter.error;
	}
	
	/**
	 * Runs the action against the BillingState instance when one exists, otherwise against any
	 * available context. Every exception is stored rather than thrown, and done is always set and
	 * notified, so executeAndWait cannot be left waiting after a failure.
	 */
	protected void runAction(Action ws, ActionWaiter waiter) {
        try {
            ws.execute2(BillingState.getInstance() != null ? BillingState.getInstance() : Utils.getAnyContext());
        } catch (UnsupportedEncodingException e) {
            waiter.error=e;
        }catch(Exception e) {
            waiter.error = e;
        }
        synchronized (waiter) {
            waiter.done = true;
            waiter.notify();
        }
    }
	
	public void buy(BillingActivity activity) {
        requestBuyIntent(activity, null);
	}

    public void requestBuyIntent(BillingActivity activity, Object extra) {
        // Without authorization, the callback sees RESPONSE_CODE 401 in BillingState.intent, and
        // the same code is reported to WrapperEvents.
        if(!ensureAuthorized()) {
            setResponseCode(401);
            activity.buyActionCallback();
            WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", 401, BillingState.packageName, BillingState.sku, BillingState.type);
            return;
        }
		BillingRequest_ getBuyIntent = BillingRequest_.getInstance_(MainApplication.context);
		
		if(getBuyIntent==null) {
            DebugLogger.log("action not found","action getBuyIntent not found");
            setResponseCode(getEncodingErrorCode());
            activity.buyActionCallback();
            WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", getEncodingErrorCode(), BillingState.packageName, BillingState.sku, BillingState.type);
			return;
		}
 
		// Starts from the configured template and then a fresh results map, so values from an
		// earlier call cannot leak into this one.
		getBuyIntent.copyFrom(ConfigParsor.getAction("getBuyIntent"));
		
		/* Set parameters getBuyIntent_Action */
		getBuyIntent.results=new HashMap<String, Object>();
		getBuyIntent.putValue("packageName", BillingState.packageName);			
		getBuyIntent.putValue("type", BillingState.type);
		getBuyIntent.putValue("sku", BillingState.sku); 
		getBuyIntent.putValue("developerPayload", BillingState.developerPayload); 
		/* End set parameters getBuyIntent_Action */

        if (extra != null && extra instanceof SignatureVerificationRequest) {
            getBuyIntent.putValue("huaweiInfos", extra);
        }
 	   
		try {
			this.executeAndWait(getBuyIntent);			
		}
	    catch(UnsupportedEncodingException ue) {
            setResponseCode(normalizeResponseCode(getEncodingErrorCode()));
            activity.buyActionCallback();
            WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", getEncodingErrorCode() , BillingState.packageName, BillingState.sku, BillingState.type);
            return;
        }catch(Exception e) {
            activity.buyActionCallback();
            WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", getDefaultErrorCode(), BillingState.packageName, BillingState.sku, BillingState.type);
			return;
        }
		
		/* Execute getBuyIntent_Action */
		BillingState.intent = new Intent();

		int responseCode = -1;
		try {
            // A missing responseCode becomes the string "null", parseDouble throws, and the flow
            // ends with the default error code.
            responseCode = (int)Double.parseDouble(String.valueOf(getBuyIntent.results.get("responseCode")));
		}
		catch(Exception e) {
            activity.buyActionCallback();
            WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", getDefaultErrorCode(), BillingState.packageName, BillingState.sku, BillingState.type);
			return;
		}
		BillingState.intent.putExtra("RESPONSE_CODE", responseCode);
        // A positive code replaces the intent through setResponseCode with the same code. A code
        // of 0 or a negative code keeps the intent built just above.
        if (responseCode > 0)
            setResponseCode(responseCode);

        // Any code up to 400 other than -1 may carry purchase data, so 0 continues to the data
        // handling while 401 and above go straight to the callback.
        if(responseCode<=400 && responseCode!=-1) {
			String data = "";
			String signature = "";
			try { 						
				// A value that is not a String throws ClassCastException here, which is caught,
				// leaving the variable at its previous value.
				data = (String) getBuyIntent.results.get("data");
				signature = (String) getBuyIntent.results.get("signature");			
			}
			catch(Exception e)
			{
				
			}
			
			// Both parts must be present: the purchase JSON is parsed so its purchaseToken can key
			// the cached purchase.
			if(data != null && signature != null)
			{
				Gson gson = new Gson();			
				Type type = new TypeToken<Map<String,Object>>(){}.getType();	
				Map<String,Object> map = gson.fromJson(data, type);
				
				try {
					BillingState.intent.putExtra("INAPP_PURCHASE_DATA", data);
					BillingState.intent.putExtra("INAPP_DATA_SIGNATURE", signature);							
				}
				catch(Exception e) {
                    responseCode = getDefaultErrorCode();
                    setResponseCode(normalizeResponseCode(responseCode));
                }
				String nextReconductionDate = null;
                try {
                    // If extraInfo is absent or not a map, the exception sends the code to the
                    // stored preference value. If extraInfo exists but lacks the key, the date
                    // stays null and the preference is not consulted.
                    Map<String,String> extraInfo = (Map) getBuyIntent.results.get("extraInfo");
                    nextReconductionDate = extraInfo.get("nextReconductionDate");
                } catch(Exception e) {
                    nextReconductionDate = preferences.getString("extraInfos_nextReconductionDate", null);
                }


				// The purchase is cached before the callback runs, so the callback can already see
				// it through isItemPurchased or the purchase cache.
				PurchaseCache.getInstance().addPurchase(BillingState.type, BillingState.sku, data, signature, nextReconductionDate, map.get("purchaseToken").toString());
				activity.buyActionCallback();

                String price = null;
                try { price = GenericBillingService.getPrice(BillingState.sku, BillingState.type);} catch (Exception ex) {}
                // Appends the cached display price to the event label when one is known, e.g.
                // "gem100 | $0.99".
                WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", responseCode, BillingState.packageName, BillingState.sku + (price != null ? (" | " + price) : ""), BillingState.type);
                double priceAmt = 0;
                // The amount stays 0 when the SKU's details were never cached, because
                // getPriceAmount then throws and the throw is swallowed.
                try { priceAmt = GenericBillingService.getPriceAmount(BillingState.sku, BillingState.type);} catch (Exception ex) {}
                recordPurchase(map, BillingState.sku, BillingState.type, priceAmt);
				return;
			}
			
			else {
				activity.buyActionCallback();
                WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", responseCode, BillingState.packageName, BillingState.sku, BillingState.type);
			}
        }
		else {
			activity.buyActionCallback();
            WrapperEvents.getInstance().sendBillingAction("GetBuyIntent", responseCode, BillingState.packageName, BillingState.sku, BillingState.type);
		}
		
		/* End execute getBuyIntent_Action */
	}
	
	/**
	 * Same result handling as requestBuyIntent, but the action takes only the service URL and is
	 * not copied from configuration. No WrapperEvents actions are sent, and the renewal date
	 * always comes from preferences.
	 */
	public void requestExternalBilling(BillingState buyActivity, String WSURL) {
        if(!ensureAuthorized()) {
            setResponseCode(401);
            buyActivity.buyActionCallback();
            return;
        }
		BillingRequestExternal_ getExternalBuyIntent = BillingRequestExternal_.getInstance_(Utils.getAnyContext());
		
		/* Set parameters getExternalBuyIntent */
		getExternalBuyIntent.results=new HashMap<String, Object>();
		getExternalBuyIntent.putValue("WSURL", WSURL);
		/* End set parameters */
		
		try {
			this.executeAndWait(getExternalBuyIntent);
		}
		catch(UnsupportedEncodingException ue) {
            setResponseCode(normalizeResponseCode(getEncodingErrorCode()));
            buyActivity.buyActionCallback();
            return;
        }catch(Exception e) {
            buyActivity.buyActionCallback();
			return;
		}
		
		/* Execute getExternalBuyIntent */
		BillingState.intent = new Intent();

		int responseCode = -1;
		try {
            responseCode = (int)Double.parseDouble(String.valueOf(getExternalBuyIntent.results.get("responseCode")));
		}
		catch(Exception e) {
            buyActivity.buyActionCallback();
			return;
		}
		BillingState.intent.putExtra("RESPONSE_CODE", responseCode);
        if (responseCode > 0)
            setResponseCode(responseCode);

        if(responseCode<=400 && responseCode!=-1) {
			String data = "";
			String signature = "";
			try { 						
				data = (String) getExternalBuyIntent.results.get("data");
				signature = (String) getExternalBuyIntent.results.get("signature");			
			}
			catch(Exception e)
			{
				
			}

			Gson gson = new Gson();			
			Type type = new TypeToken<Map<String,String>>(){}.getType();
			Map<String,String> map = gson.fromJson(data, type);			
			
			try {
				BillingState.intent.putExtra("INAPP_PURCHASE_DATA", data);
				BillingState.intent.putExtra("INAPP_DATA_SIGNATURE", signature);							
			}
			catch(Exception e) {
                setResponseCode(normalizeResponseCode(getDefaultErrorCode()));
            }

            String nextReconductionDate = preferences.getString("extraInfos_nextReconductionDate", null);
            PurchaseCache.getInstance().addPurchase(BillingState.type, BillingState.sku, data, signature, nextReconductionDate, map.get("purchaseToken"));
            buyActivity.buyActionCallback();
			return;
        }
		else {
			buyActivity.buyActionCallback();
		}
		
		/* End execute getExternalBuyIntent */
	}
	
	/**
	 * Returns the code unchanged in this class; every error path passes through it, so an override
	 * can remap all codes returned to callers in one place.
	 */
	protected int normalizeResponseCode(int responseCode) {
		// Map response code
		return responseCode;
	}
	
	/**
	 * With no configured getProductDetails action, this falls back to SKU details converted to
	 * product details. Otherwise the cache key is the type plus the joined SKUs, e.g. "inapp" with
	 * ["a","b"] gives "inappab", and a cache hit returns the stored bundle without any network
	 * call.
	 */
	public Bundle getProductDetails(int apiVersion, String packageName,
			String type, Bundle skusBundle){
        Action getProductDetails = ConfigParsor.getAction("getProductDetails");

        if (getProductDetails == null)
            return getProductDetailsFromSkus(apiVersion, packageName, type, skusBundle);
        else {

            String cacheKey = type;
            ArrayList<String> skuList = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (String item : skuList) {
                cacheKey += item;
            }
            if (productDetailsCache.containsKey(cacheKey)) {
                return productDetailsCache.get(cacheKey);
            }

            GetProductDetails_ getProductDetails_ = GetProductDetails_.getInstance_(MainApplication.context);
            getProductDetails_.copyFrom(getProductDetails);

        /* Set parameters getProductDetails_ */
            getProductDetails_.results=new HashMap<String, Object>();
            getProductDetails_.putValue("packageName", packageName);
            getProductDetails_.putValue("type", type);
            getProductDetails_.putValue("skuList", skusBundle.getStringArrayList("ITEM_ID_LIST"));
		/* End set parameters */
            try {
                this.executeAndWait(getProductDetails_);
            }catch(UnsupportedEncodingException ue)
            {
                WrapperEvents.getInstance().sendBillingAction("GetProductDetails", getEncodingErrorCode(), packageName, null,type);
                return createResponseBundle(normalizeResponseCode(getEncodingErrorCode()));
            }catch(Exception e) {
                WrapperEvents.getInstance().sendBillingAction("GetProductDetails", getDefaultErrorCode(), packageName, null, type);
                return createResponseBundle(normalizeResponseCode(getDefaultErrorCode()));
            }

            Bundle skuDetails = new Bundle();


            // Gson yields each entry as a LinkedTreeMap, so it is serialised back to JSON and
            // parsed into ProductDetail. Each entry is also written into skuInfo through
            // cacheSkuDetail.
            ArrayList<LinkedTreeMap> productDetailsList = (ArrayList<LinkedTreeMap>) getProductDetails_.results.get("productDetailsList");
            ArrayList<String> productDetailsStringList = new ArrayList<String>();
            if (productDetailsList != null) {
                for (LinkedTreeMap o : productDetailsList) {
                    Gson gson = new Gson();
                    ProductDetail productDetail = gson.fromJson(gson.toJson(o), ProductDetail.class);

                    // For one hard-coded package name, products without a price get "N/A"
                    // placeholders so that callers still receive a price field.
                    if (packageName.equals("com.chillingo.abyssattack.android.rowgplay") && !productDetail.hasPrice()){
                        productDetail.setPrice("N/A", 0L, "N/A", null);
                    }

                    productDetailsStringList.add(productDetail.toJsonString());
                    cacheSkuDetail(productDetail.getSkuDetail(), type);
                }
            }
            skuDetails.putStringArrayList("DETAILS_LIST", productDetailsStringList);

            // With no responseCode in the result, the bundle reports error 6 and is not cached,
            // although DETAILS_LIST is still filled.
            int responseCode = getDefaultErrorCode();
            if (getProductDetails_.results.containsKey("responseCode"))
                responseCode = (int)Double.parseDouble(String.valueOf(getProductDetails_.results.get("responseCode")));

            skuDetails.putInt("RESPONSE_CODE", normalizeResponseCode(responseCode));
            if (responseCode == 0){
                productDetailsCache.put(cacheKey, skuDetails);
            }
            WrapperEvents.getInstance().sendBillingAction("GetProductDetails", responseCode, packageName, null, type);
            return skuDetails;
        }
	}

    /**
     * When authorization fails, a silent call returns null. A non-silent call shows a toast and
     * returns empty lists with RESPONSE_CODE 0, so the user simply appears to own nothing.
     */
    protected Bundle getPurchases(int apiVersion, String packageName,
                                  String type, String continuationToken, boolean silent, SignatureVerificationRequest extra){
        if(!ensureAuthorized()) {
            if(silent) {
                return null;
            }
            showToast(preferences.getString("subscription_notAuth_toastMessage", ""));
            Bundle response = new Bundle();
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            response.putInt("RESPONSE_CODE", 0);
            WrapperEvents.getInstance().sendBillingAction("GetPurchases", 0, packageName, null, type);
            return response;
        }
		GetPurchases_ getPurchases_ = GetPurchases_.getInstance_(MainApplication.context);
		
		try {
			getPurchases_.copyFrom(ConfigParsor.getAction("getPurchases"));
		}catch(NullPointerException e) {
            DebugLogger.log("getPurchases", "getPurchases not defined in json");
            return null;
        }
		getPurchases_.results=new HashMap<String, Object>();
		getPurchases_.putValue("packageName", packageName);
		getPurchases_.putValue("apiVersion", apiVersion);
		getPurchases_.putValue("type", type);

        if (extra != null)
            getPurchases_.putValue("huaweiInfos", extra);
		
		try {
			this.executeAndWait(getPurchases_);
		}catch(UnsupportedEncodingException ue) {
            WrapperEvents.getInstance().sendBillingAction("GetPurchases", getEncodingErrorCode(), packageName,null,type);
            return createResponseBundle(normalizeResponseCode(getEncodingErrorCode()));
        }catch(Exception e) {
            WrapperEvents.getInstance().sendBillingAction("GetPurchases", getDefaultErrorCode(), packageName, null, type);
            return createResponseBundle(normalizeResponseCode(getDefaultErrorCode()));
        }

        ArrayList<String> purchaseTokenList = new ArrayList<String>();
        ArrayList<String> nextReconductionDateList = new ArrayList<String>();
		
		// The action returns lists keyed by type prefix, e.g. "subs_skuList", "subs_dataList" and
		// "subs_signatureList"; a missing list is replaced by an empty one below.
		ArrayList<String> skuList = (ArrayList<String>) getPurchases_.results.get(type+"_skuList");
		ArrayList<String> dataList = (ArrayList<String>) getPurchases_.results.get(type+"_dataList");
		ArrayList<String> signatureList = (ArrayList<String>) getPurchases_.results.get(type+"_signatureList");

		Bundle purchases = new Bundle();

        if (skuList == null)
            skuList = new ArrayList<String>();
        if (dataList == null)
            dataList = new ArrayList<String>();
        if (signatureList == null)
            signatureList = new ArrayList<String>();

        // Renewal dates are collected only for subscriptions, in the same order as the extra-info
        // entries.
        ArrayList<LinkedTreeMap> extraInfoTemp = (ArrayList<LinkedTreeMap>) getPurchases_.results.get("extraInfoList");
        if (extraInfoTemp != null) {
            for (LinkedTreeMap o : extraInfoTemp) {
                if ("subs".equals(type)) {
                    nextReconductionDateList.add((String) o.get("nextReconductionDate"));
                }
            }
        }


		// Each purchase's token is taken from its data JSON, so purchaseTokenList lines up index
		// by index with dataList.
		for(int i=0;i<dataList.size();i++)
		{
			Gson gson = new Gson();
			Type jsonType = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String, Object> map = gson.fromJson(dataList.get(i), jsonType);
            purchaseTokenList.add(map.get("purchaseToken").toString());
		}
		
		
		purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skuList);
		purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		
		// The continuation token is only echoed back; it is not sent to the action.
		if (continuationToken != null)
			purchases.putString("INAPP_CONTINUATION_TOKEN", continuationToken);

        int responseCode = getDefaultErrorCode();
        if (getPurchases_.results.containsKey("responseCode"))
            responseCode=(int)Double.parseDouble(String.valueOf(getPurchases_.results.get("responseCode")));

		purchases.putInt("RESPONSE_CODE", responseCode);
        // The purchase cache is refreshed only on success; any other code leaves the cache as it
        // was and shows the configured error toast.
        if (responseCode == 0) {
            PurchaseCache.getInstance().updatePurchases(type, skuList, dataList, signatureList, nextReconductionDateList, purchaseTokenList);
        }else{
            showToast(preferences.getString("subscription_error_toastMessage", ""));
        }

        WrapperEvents.getInstance().sendBillingAction("GetPurchases", responseCode, packageName, null, type);

		return purchases;
	}

    /**
     * When purchases are cached, the cached bundle is fetched first, then a silent refresh runs
     * synchronously before returning, so the caller waits for the network yet receives the data
     * captured before the refresh.
     */
    public Bundle getPurchasesPreferCache(int apiVersion, String packageName,
                                          String type, String continuationToken){
        if (PurchaseCache.getInstance().hasCachedPurchases(type)) {
            Bundle res = PurchaseCache.getInstance().getCachedPurchases(type);
            refreshPurchases(apiVersion, packageName, type, continuationToken);
            return res;
        }else{
            return getPurchasesWithFlag(apiVersion, packageName, type, continuationToken, false);
        }
    }

    /**
     * The silent flag suppresses the not-authorized toast and its fabricated empty result,
     * returning null instead.
     */
    protected Bundle getPurchasesWithFlag(int apiVersion, String packageName,
                                  String type, String continuationToken, boolean silent){
        return getPurchases(apiVersion, packageName, type, continuationToken, silent, null);
    }

    protected void refreshPurchases(int apiVersion, String packageName,
                                          String type, String continuationToken){
        getPurchasesWithFlag(apiVersion, packageName, type, continuationToken, true);
    }
	
	/**
	 * Uses the same cache scheme as getProductDetails: type plus the concatenated SKUs as key,
	 * with only code-0 bundles stored and a hit returned without a network call.
	 */
	public Bundle getSkuDetails(int apiVersion, String packageName,
			String type, Bundle skusBundle) {
        String cacheKey = type;
        ArrayList<String> skuList = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String item: skuList) {
            cacheKey+=item;
        }
        if (skuDetailsCache.containsKey(cacheKey)) {
            return skuDetailsCache.get(cacheKey);
        }

		GetSkuDetails_ getSkuDetails_ = GetSkuDetails_.getInstance_(MainApplication.context);		
		getSkuDetails_.copyFrom(ConfigParsor.getAction("getSkuDetails"));
		
	    /* Set parameters getSkuDetails_ */
		getSkuDetails_.results=new HashMap<String, Object>();
		getSkuDetails_.putValue("packageName", packageName);
		getSkuDetails_.putValue("type", type);

		getSkuDetails_.putValue("skuList", skusBundle.getStringArrayList("ITEM_ID_LIST"));
		/* End set parameters */
		
		try {
			this.executeAndWait(getSkuDetails_);
        }catch(UnsupportedEncodingException ue)
        {
            WrapperEvents.getInstance().sendBillingAction("GetSkuDetails", getEncodingErrorCode(), packageName, null, type);
            return createResponseBundle(normalizeResponseCode(getEncodingErrorCode()));
        }catch(Exception e) {
            WrapperEvents.getInstance().sendBillingAction("GetSkuDetails", getDefaultErrorCode(), packageName, null, type);
            return createResponseBundle(normalizeResponseCode(getDefaultErrorCode()));
		}

        Bundle skuDetails = new Bundle();


        ArrayList<LinkedTreeMap> skusDetailsList = (ArrayList<LinkedTreeMap>) getSkuDetails_.results.get("skuDetailsList");
        ArrayList<String> skuDetailsStringList = new ArrayList<String>();
        if (skusDetailsList != null) {
            for (LinkedTreeMap o : skusDetailsList) {
                Gson gson = new Gson();
                SkuDetail skuDetail = gson.fromJson(gson.toJson(o), SkuDetail.class);

                // For the same hard-coded package, an empty or null price becomes "N/A".
                if (packageName.equals("com.chillingo.abyssattack.android.rowgplay")) {
                    String price = skuDetail.price;
                    if (price != null && !"".equals(price)) {
                    }else{
                        skuDetail.price = "N/A";
                    }
                }

                skuDetailsStringList.add(skuDetail.toJsonString());
                // Every returned SKU is also stored in skuInfo, which feeds getPrice,
                // getPriceAmount and getTitle later in the buy flow.
                cacheSkuDetail(skuDetail,type);
            }
        }
        skuDetails.putStringArrayList("DETAILS_LIST", skuDetailsStringList);

        int responseCode = getDefaultErrorCode();
        if (getSkuDetails_.results.containsKey("responseCode"))
            responseCode = (int)Double.parseDouble(String.valueOf(getSkuDetails_.results.get("responseCode")));

        skuDetails.putInt("RESPONSE_CODE", normalizeResponseCode(responseCode));
        if (responseCode == 0){
            skuDetailsCache.put(cacheKey, skuDetails);
        }

        WrapperEvents.getInstance().sendBillingAction("GetSkuDetails", responseCode, packageName, null, type);

		return skuDetails;
	}

    public Bundle getProductDetailsFromSkus(int apiVersion, String packageName,
                                      String type, Bundle skusBundle){
        return convertToProductDetails(type, getSkuDetails(apiVersion, packageName, type, skusBundle));
    }

	/**
	 * Returns 1 when the action class or its configuration is unavailable. Otherwise the code is
	 * read from the result under "isBillingSupported_" + type, e.g. "isBillingSupported_inapp".
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		IsBillingSupported_ isBillingSupported_ = IsBillingSupported_.getInstance_(MainApplication.context);
        Action action = ConfigParsor.getAction("isBillingSupported");
        if (isBillingSupported_ == null || action == null)
            return 1;
        isBillingSupported_.copyFrom(action);

		/* Set parameters isBillingSupported_ */
		isBillingSupported_.results=new HashMap<String, Object>();
		isBillingSupported_.putValue("packageName", packageName);
		isBillingSupported_.putValue("apiVersion", apiVersion);
		isBillingSupported_.putValue("type", type);
		/* End set parameters */
		try {
			this.executeAndWait(isBillingSupported_);
		}catch(UnsupportedEncodingException ue)
        {
            return this.normalizeResponseCode(getEncodingErrorCode());
        }catch(Exception e) {
            return this.normalizeResponseCode(getDefaultErrorCode());
		}
		int responseCode = -1;
		try {
            responseCode = (int) Double.parseDouble(String.valueOf(isBillingSupported_.results.get("isBillingSupported_" + type)));
		} catch(Exception e) {
			return this.normalizeResponseCode(getDefaultErrorCode());
		}
		return this.normalizeResponseCode(responseCode);
	}

	/**
	 * Builds a single-item order with quantity 1 from the purchase JSON and passes it to the
	 * tracker. Numeric fields parsed by Gson arrive as doubles, so a purchaseState of 0.0 becomes
	 * "0". Any failure is swallowed so that tracking cannot break the buy flow.
	 */
	public void recordPurchase(Map<String, Object> purchaseData, String sku, String type, double price){
        try {
            PurchaseItem item = new PurchaseItem(sku, price, 1);
            item.setType(type);
            item.setPurchaseToken((String) purchaseData.get("purchaseToken"));
            List<PurchaseItem> items = new ArrayList<PurchaseItem>();
            items.add(item);

            PurchaseOrder purchase = new PurchaseOrder(
                    (String) purchaseData.get("orderId"),
                    new Double(price), items);
            purchase.setPurchaseTime((long) Double.parseDouble(String.valueOf(purchaseData.get("purchaseTime"))));
            purchase.setPurchaseState(String.valueOf((int) Double.parseDouble(String.valueOf(purchaseData.get("purchaseState")))));
            SnowPlowManager.trackSelfDescribing(purchase);
        }catch (Exception e){}
    }

    public String getTitle(String sku, String type){
        return skuInfo.get("title_" + sku + type);
    }

    /**
     * A SKU counts as cached only when both its title and its price are stored.
     */
    public boolean isSkuCached(String sku, String type){
        return skuInfo.containsKey("title_" + sku + type) && skuInfo.containsKey("price_" + sku + type);
    }

    /**
     * Empty or missing messages are skipped, so a preference left at its "" default shows nothing.
     */
    protected void showToast(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(MainApplication.context, message, Toast.LENGTH_LONG).show();
        }
    }

}
