/*
 * Connects a game's purchase commands to the Google Play Billing client and runs all work through
 * one queue, so only one request item is active at a time. changeConfigs stores the server URLs
 * and product ids and builds the billing client; sendCommand queues price lookups or purchases;
 * doWorks drains the queue while the service is connected. A purchase asks generateUrl for an
 * invoice, then launches the billing flow. Each PURCHASED result is posted to verifyUrl and then
 * consumed. workingItem is the shared busy marker: every async completion must clear it and call
 * doWorks again, or the queue stalls.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own listener for purchase updates, connection state and SKU details, so all
 * billing callbacks land here and share the fields below.
 */
public class PluginWallet implements InterfacePlugin,
		PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
	private static final String TAG_WALLET = "PluginWallet";
	
	/**
	 * These codes tag queued items and differ from the func values sendCommand receives, where 0
	 * means purchase and 3 means price list.
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;
	
	/**
	 * Sent as the "func" parameter to both the invoice server and the verify server.
	 */
	private static final String PayFunc = "google";
	
	//=========  Config  ========
	private int clientId;
	private String key = null;
	private String generateUrl;
	private String verifyUrl = null;
	/**
	 * In-app SKU ids whose details are fetched; onSkuDetailsResponse also uses this list to decide
	 * which map a returned SKU goes into.
	 */
	private List<String> products;
	
	//========  Working   =======
	private int cmdRequestCode;
	/**
	 * The cmd fields carry sendCommand's arguments to the UI-thread runnable; a second sendCommand
	 * before that runnable runs overwrites them.
	 */
	private int cmdFunc;
	private JSONObject cmdParams;
	
	/**
	 * Non-null means an item is in progress; doWorks starts nothing new until a completion
	 * callback sets it back to null.
	 */
	private RequestListItem workingItem = null;
	private BillingClient billingClient = null;
	/**
	 * Set when a purchase is queued and cleared by onPurchasesUpdated or a failed invoice request;
	 * while set, another purchase command gets code 2.
	 */
	private boolean inPurchase = false;
	private boolean serviceConnected = false;
	/**
	 * Items come from sendCommand, purchase queries and billing callbacks, and are taken one at a
	 * time by doWorks.
	 */
	private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<RequestListItem>();
	
	/**
	 * Maps a SKU id to the key used for it in the price answer; filled only when the config has
	 * both products and productNames.
	 */
	private Map<String, String> productNames = new HashMap<String, String>();
	
	private Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	private Map<String, SkuDetails> skuDetailsMapForSubs = new HashMap<String, SkuDetails>();
	/**
	 * Stays null until a config with "products" arrives, and doWorks calls size() on it during a
	 * price lookup.
	 */
	private List<String> productsForSubs = null;
	
	/**
	 * Set when a purchase query finds a purchase that is not yet PURCHASED; together with
	 * delayWaiting it blocks new purchases.
	 */
	private boolean hasUnfinished = false;
	private String _myUid = null;
	/**
	 * The analytics order and uid created when the billing flow launches, kept so verification or
	 * cancellation can report on the same order.
	 */
	private TalkingDataOrder _myOrder = null;
	
	// ========= 重连所需要的变量 ==========
	private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
	private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
	/**
	 * Bound to the main looper, so the delayed purchase queries run on the UI thread like the
	 * other billing calls.
	 */
	private Handler _handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());
	/**
	 * True while a delayed query is scheduled, so repeated calls never stack more than one timer.
	 */
	private boolean delayWaiting = false;
	
	/**
	 * Runs once: it needs secret and verifyUrl set and no client yet. The queued GetItems item has
	 * request code -1, so the SKU details load as soon as setup finishes, but answerSkuList sends
	 * no result for it.
	 */
	private void initIabHelper(){
		if(this.key != null && this.verifyUrl != null && this.billingClient == null){

			RequestListItem listItem = new RequestListItem(-1, Func_GetItems, "Init", null);
			workList.add(listItem);
			
			billingClient =  BillingClient.newBuilder(PluginUtils.getInstance().getMainActivity())
					.enablePendingPurchases().setListener(this).build();
			billingClient.startConnection(this);
		}
	}
	/**
	 * Builds a JSON object from display key to formatted price, with an empty string where details
	 * are null. For example, SKU "gem0" named "Gems" at "$1.99" gives {"Gems":"$1.99"}. It answers
	 * 0, or 4 if the JSON cannot be built, and always clears workingItem, even for negative
	 * request codes that get no answer.
	 */
	private void answerSkuList(){
		if(workingItem != null && workingItem.getRequestCode() >= 0){
			try {
				JSONObject result = new JSONObject();
				if(!skuDetailsMap.isEmpty()){
					String productName;
					SkuDetails skuDetails;
					for (String sku : skuDetailsMap.keySet()){
						skuDetails = skuDetailsMap.get(sku);
						productName = productNames.containsKey(sku) ? productNames.get(sku) : sku;
						if(skuDetails != null){
							result.put(productName, skuDetails.getPrice());
						} else {
							result.put(productName, "");
						}
					}
				}
				workingItem.result(0, result.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				workingItem.result(4, null);
			}
		}
		
		workingItem = null;
	}
	
	@Override
	public int getPluginFunc() {
		return 9;
	}

	@Override
	public void setDebugMode(boolean isDebug) {
	}
	
	/**
	 * Names pair with products by index, and missing names fall back to the id: products ["a","b"]
	 * with productNames ["A"] gives a→A and b→b. Any exception skips the remaining keys and the
	 * client setup.
	 */
	@Override
	public void changeConfigs(JSONObject args) {
		if (args != null) {
			try {
				if (args.has("secret"))
					this.key = args.getString("secret");
				
				if(args.has("verifyUrl"))
					this.verifyUrl = args.getString("verifyUrl");
				if(args.has("generateUrl"))
					this.generateUrl = args.getString("generateUrl");
				
				if (args.has("products")) {
					JSONArray jsonArray = args.getJSONArray("products");
					products = new ArrayList<String>();

					int count;
					for (count = 0; count < jsonArray.length(); count++) {
						products.add(jsonArray.getString(count));
					}
					productsForSubs = new ArrayList<String>();
					
					if(args.has("productNames")){
						jsonArray = args.getJSONArray("productNames");
						productNames.clear();
						for(count = 0; count < products.size(); count++){
							if(count >= jsonArray.length()){
								productNames.put(products.get(count), products.get(count));
							} else {
								productNames.put(products.get(count), jsonArray.getString(count));
							}
						}
					}
				}
				
				if(args.has("clientId"))
					this.clientId = args.getInt("clientId");

				// The client is created on the UI thread, the same thread the command and queue
				// code run on.
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable(){
		        	@Override
		            public void run() {
		        		initIabHelper();
		        	}
		        });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		this.cmdRequestCode = requestCode;
		this.cmdFunc = func;
		this.cmdParams = params;
		
		PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable(){
        	@Override
            public void run() {
        		_doCommand();
        	}
        });
	}
	
	/**
	 * Answers 1 when no client exists yet. Other func values queue nothing but still run doWorks.
	 * Items queued while disconnected wait until onBillingSetupFinished calls doWorks.
	 */
	public void _doCommand() {
		int requestCode = this.cmdRequestCode;
		int func = this.cmdFunc;
		JSONObject params = this.cmdParams;
		
		if (billingClient == null) {
			PluginUtils.onPluginResultAsync(requestCode, 1, null);
			return;
		}
		if (func == 0) {
			if(inPurchase){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			if(hasUnfinished && delayWaiting){ // 100%有玩家未处理的订单时，不可以发起商业。
				PluginUtils.onPluginResultAsync(requestCode, 2, "PendingPurchase");
				return;
			}
			inPurchase = true;
			RequestListItem listItem = new RequestListItem(requestCode, Func_Purchase, null, params);
			workList.add(listItem);
		} else if (func == 3) {
			RequestListItem listItem = new RequestListItem(requestCode, Func_GetItems, "Init", null);
			workList.add(listItem);
		}
		if(serviceConnected)
			doWorks();
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle cycle, Bundle lifecycleInfo) {
		// Each resume checks for purchases finished outside the app, such as ones that completed
		// while it was paused.
		if(cycle.equals(ActivityLifeCycle.Resume)){
			startAsyncRequest(false);
		}
	}
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }
	
	@Override
	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; " +
	           "Platform:Android; Programmer:coder";
	}
	
	/**
	 * Queries at once only when idle and not forced. Otherwise it schedules at most one delayed
	 * query. Error responses retry through the forced path. PURCHASED purchases are queued for
	 * verification with code -1. Any other state marks hasUnfinished and schedules one retry per
	 * response, because status is no longer 0 after the first.
	 */
	private void startAsyncRequest(boolean certainToBeAnswered){
		if(serviceConnected){
			final PurchasesResponseListener autoQueryListener = new PurchasesResponseListener(){
				@Override
				public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
					int responseCode = billingResult.getResponseCode();
					delayWaiting = false;
					
					if(responseCode != BillingClient.BillingResponseCode.OK){
						MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
						startAsyncRequest(true);
					} else {
						hasUnfinished = false;
						int status = 0;
						for (Purchase purchase : list) {
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){ //send to the server for verification.
								RequestListItem listItem = new RequestListItem(-1, Func_Verify, purchase, null);
								workList.add(listItem);
								status = 2;
							} else if(status == 0) { //unfinished purchase: query again later.
								hasUnfinished = true;
								startAsyncRequest(true);
								status = 1;
							}
						}
						// When an item is active, its own completion calls doWorks and picks up
						// the new verify items.
						if(status == 2 && workingItem == null)
							doWorks();
					}
				}
			};
			if(certainToBeAnswered || delayWaiting || inPurchase || (!workList.isEmpty()) || workingItem != null ){
				if(!delayWaiting){ //Query again after 30 seconds.
					delayWaiting = true;
					_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, autoQueryListener);
						}
					}, 30000L);
				}
			} else {
				billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, autoQueryListener);
			}
		}
	}
	/**
	 * The loop polls until an item starts async work. Then break or return leaves workingItem set,
	 * and that work's callback calls doWorks to continue. Items that finish at once, such as a
	 * cached price answer or a failure, clear workingItem so the loop takes the next one.
	 */
	private void doWorks(){
		while(workingItem == null){
			workingItem = workList.poll();
			if(workingItem == null)
				break;
			// Verify items may run while disconnected because they only contact the server; every
			// other item fails at once with 4.
			if(!serviceConnected && workingItem.getFunc() != Func_Verify){
				workingItem.result(4, null);
				workingItem = null;
				continue;
			}
			if(workingItem.getFunc() == Func_GetItems){
				// With no cached details the answer is sent later from onSkuDetailsResponse. With
				// cached details it is answered now and the loop continues.
				if(skuDetailsMap.isEmpty()){
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable(){
			        	@Override
			            public void run() {
			        		billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(products).build(), PluginWallet.this);
			        		startAsyncRequest(false);
			        		if(productsForSubs.size() > 0){
			        			billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(productsForSubs).build(), PluginWallet.this);
			        			billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener(){
			        				@Override
			        				public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
			        					int responseCode = billingResult.getResponseCode();
			        					if(responseCode != BillingClient.BillingResponseCode.OK){
			        						MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
			        					}
			        				}
			        			});
			        		}
			        			
			        	}
			        });
					break;
				} else {
					answerSkuList();
				}
			} else if(workingItem.getFunc() == Func_Purchase){
				// The captured item lets the invoice callback ignore a reply once workingItem has
				// moved to another item.
				final RequestListItem myWorkItem = workingItem;
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable(){
		        	@Override
		            public void run() {
		        		TaskCallback callback = new TaskCallback(){
							@Override
							public void onTaskCallback(boolean result, String info) {
								if(workingItem != myWorkItem)
									return;
								
								if(result){
									try{
										 JSONObject obj;
										 String productId = null;
										 String invoice;
										 String profileId;
										 // The invoice server replies either with JSON holding
										 // "invoice" and an optional "product", or with the bare
										 // invoice string. Either way the invoice goes into
										 // profileId as JSON so verification can read it back from
										 // the purchase.
										 if(info.startsWith("{")){
											 obj = new JSONObject(info);
											 if(obj.has("product"))
												 productId = obj.getString("product");
											 invoice = obj.getString("invoice");
											 profileId = String.format("{\"invoice\":\"%s\"}", invoice);
										 } else {
											 profileId = String.format("{\"invoice\":\"%s\"}", info);
											 invoice = info;
										 }
										 if(productId == null)
												 productId = workingItem.getParams().getString("product");
										 // A purchase needs cached SKU details for the product;
										 // without them it fails with ItemNotExist.
										 if(skuDetailsMap.containsKey(productId)){
											 // Price in cents for the analytics order, reported in
											 // USD. For example, "gem1" gives 499, and any id not
											 // listed keeps 0.
											 int price = 0;
											 switch (productId){
											 	case "gem0":
												case "lansalia.gem0":
													price = 199;
													break;
												case "gem1":
												case "lansalia.gem1":
													price = 499;
													break;
												case "gem2":
												case "card0":
												case "card1":
												case "lansalia.gem2":
												case "lansalia.card0":
												case "lansalia.card1":
													price = 999;
													break;
												case "gem3":
												case "lansalia.gem3":
													price = 2499;
													break;
												case "gem4":
												case "lansalia.gem4":
													price = 4999;
													break;
												case "gem5":
												case "lansalia.gem5":
													price = 9999;
													break;
											 }
											 
											_myOrder = TalkingDataOrder.createOrder(invoice, price, "USD");
											_myUid = "";
											if(myWorkItem.getParams() != null){
												if(myWorkItem.getParams().has("uid"))
													_myUid = myWorkItem.getParams().optString("uid");
											}
											TalkingDataSDK.onPlaceOrder(_myOrder, _myUid);
											 
											 BillingFlowParams.Builder builder =
								                        BillingFlowParams.newBuilder()
								                            .setSkuDetails(skuDetailsMap.get(productId))
								                            .setObfuscatedAccountId("test")
								                            .setObfuscatedProfileId(profileId);
											 
											 billingClient.launchBillingFlow(PluginUtils.getInstance().getMainActivity(), builder.build());
											 
											 // Returns with workingItem and inPurchase still set;
											 // onPurchasesUpdated clears them after the billing
											 // flow ends.
											 return;
										 } else {
											 workingItem.result(4, "{\"reason\":\"ItemNotExist\"}");
											 workingItem = null;
										 }
									}catch(Exception ex){
										 workingItem.result(4, "{\"reason\":\"JSON error!\"}");
										 workingItem = null;
									}
								} else {
									workingItem.result(4, info);
									workingItem = null;
								}
								
								// Reached only on failure, so the purchase lock is released and
								// the queue moves on.
								inPurchase = false;
								doWorks();
							}
		        		};
		        		HttpRequestTask task = new HttpRequestTask(generateUrl, callback);
		        		task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
		        		task.execute();
		        	}
		        });
				return;
			} else if(workingItem.getFunc() == Func_Verify){
				final RequestListItem myWorkingItem = workingItem;
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable(){
		        	@Override
		            public void run() {
		        		// Skips the run if another item replaced workingItem before this runnable
		        		// ran.
		        		if(myWorkingItem != workingItem){
		        			return;
		        		}
		        		
		        		final Purchase purchase = (Purchase)workingItem.getPluginParam();
		        		TaskCallback callback = new TaskCallback(){
							@Override
							public void onTaskCallback(boolean result, String info) {
								if(result){
									// A "success" reply answers the caller with 0. Items from
									// background queries (code -1) instead send a refresh event to
									// the game thread.
									if("success".equals(info)){
										if(workingItem.getRequestCode() >= 0)
											workingItem.result(0, null);
										else {
											Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
												@Override
												public void run() {
													//返回商业结果给C++.
													VelverelActivity.sendEvent(5, 2, "PayRefresh");
												}
											}, false);
										}
										
										if(_myOrder != null){
											TalkingDataSDK.onOrderPaySucc(_myOrder, "GoogleWallet", _myUid);
											_myOrder = null;
										}
									} else {
										if(_myOrder != null){
											TalkingDataSDK.onCancelOrder(_myOrder);
											_myOrder = null;
										}
										workingItem.result(4, null);
									}
									 
									// Consume is queued whenever the server replied, success or
									// not. A failed request skips it, so the purchase stays owned
									// and a later purchase query finds it again.
									RequestListItem item = new RequestListItem(-1, Func_Consume, purchase, null);
									workList.add(item);
								} else {
									if(_myOrder != null){
										TalkingDataSDK.onCancelOrder(_myOrder);
										_myOrder = null;
									}
									workingItem.result(4, info);
								}
								
								workingItem = null;
								doWorks();
							}
		        		};
		        		
		        		HttpRequestTask task = new HttpRequestTask(verifyUrl, callback);
		        		Map<String, String> params = new HashMap<String, String>();
		        		params.put("clientId", String.valueOf(clientId));
		        		params.put("func", PayFunc);
		        		params.put("signature", purchase.getSignature());
		        		params.put("response", purchase.getOriginalJson());
		        		// An invoice in the profile JSON is sent as "invoice"; otherwise roleId
		        		// and sid are sent as uid and sid. If the JSON cannot be parsed, neither
		        		// is sent.
		        		String profileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
		        		try {
							JSONObject json = new JSONObject(profileId);
							if(json.has("invoice"))
								params.put("invoice", json.optString("invoice"));
							else {
								params.put("uid", json.optString("roleId"));
								params.put("sid", json.optString("sid"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		
		        		task.setParams(params);
		        		task.execute();
		        	}
		        });
				break;
			} else if(workingItem.getFunc() == Func_Consume) {
				// The consume result is not checked; any response clears the item and continues
				// the queue.
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable(){
		        	@Override
		            public void run() {
		        		Purchase purchase = (Purchase)workingItem.getPluginParam();
		        		ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		        			@Override
		        			public void onConsumeResponse(BillingResult billingResult, String s) {
		        				workingItem = null;
								doWorks();
		        			}
		        		};
		        		ConsumeParams req = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		        		billingClient.consumeAsync(req, consumeListener);
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Only marks the service down; queued non-verify items will then fail with 4 in doWorks.
	 */
	@Override
	public void onBillingServiceDisconnected() {
		serviceConnected = false;
	}
	
	/**
	 * On failure the active item gets 1 for billing or item unavailable and 4 for other errors.
	 * doWorks then fails the queued non-verify items.
	 */
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		MoYuLog.d(TAG_WALLET, "onBillingSetupFinished", responseCode + " " + billingResult.getDebugMessage());
		
		if(responseCode == BillingClient.BillingResponseCode.OK){
			serviceConnected = true;
		} else {
			if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE){
				if(workingItem != null)
					workingItem.result(1, null);
			} else {
				if(workingItem != null)
					workingItem.result(4, null);
			}
			serviceConnected = false;
			workingItem = null;
		}
		doWorks();
	}

	/**
	 * Any non-OK result, including user cancel, cancels the analytics order and answers 4. It
	 * refreshes SKU details when the cache is empty, and also after ITEM_ALREADY_OWNED, which
	 * clears the cache first.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		MoYuLog.d(TAG_WALLET, "onPurchasesUpdated", responseCode + " " + billingResult.getDebugMessage());
		
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			if (_myOrder != null) {
				TalkingDataSDK.onCancelOrder(_myOrder);
				_myOrder = null;
			}
			if(workingItem != null)
				workingItem.result(4, null);
		
			if(skuDetailsMap.isEmpty()){
				RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
				workList.add(item);
			} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				skuDetailsMap.clear();
				RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
				workList.add(item);
			}
			
	    } else {
	    	if(workingItem != null){
				int status = 0;
				for (Purchase purchase : purchases) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// Verify items inherit the purchase's request code, so the original caller
						// gets its answer after server verification.
						RequestListItem item = new RequestListItem(workingItem.getRequestCode(), Func_Verify , purchase, workingItem.getParams());
						workList.add(item);
						status = 2;
					} else if(status == 0){
						hasUnfinished = true;
						startAsyncRequest(true);
						status = 1;
					}
				}
				
				// A purchase that is still pending answers code 2. With a PURCHASED one, the
				// answer comes later from the verify step.
				if(status == 1) {
					workingItem.result(2, null);
				}
			} else {
				// An update with no active item, such as one finished outside the app, is picked
				// up through a normal purchase query.
				startAsyncRequest(false);
			}
	    }
		
		// Always cleared, so the next purchase can start and the queued verify items run.
		inPurchase = false;
		workingItem = null;
		doWorks();
	}

	/**
	 * Sorts returned details into the in-app or subscription map. It answers the active item even
	 * when the query failed, using whatever prices are already cached. This callback can run twice
	 * when subscription details are also requested.
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
		int responseCode = billingResult.getResponseCode();
		MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", responseCode + " " + billingResult.getDebugMessage());
		
		if(responseCode == BillingClient.BillingResponseCode.OK && list != null){
			String sku;
			for (SkuDetails skuDetails : list) {
				sku = skuDetails.getSku();
				if(products.contains(sku))
					skuDetailsMap.put(sku, skuDetails);
				else if(productsForSubs.contains(sku))
					skuDetailsMapForSubs.put(sku, skuDetails);
		    }
		}
		
		answerSkuList();
		doWorks();
	}
}
