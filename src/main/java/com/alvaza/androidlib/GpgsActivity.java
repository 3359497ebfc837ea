/*
 * Connects a Unity game to Google sign-in, in-app billing and GCM registration. Sign-in fetches an
 * ID token on a background task. Billing sets up the helper, then queries the inventory into a
 * purchase map and a JSON list of SKU details. Most outcomes are status strings such as
 * "connecting", "succeeded" or "failed" that callers poll through getters. Purchase and consume
 * results are pushed to the Unity object "GoogleBuyer" with UnitySendMessage. Product ids must be
 * queued before connectBilling's setup finishes, and buyProduct and consumeInAppPurchase need
 * connectBilling to have created mIabHelper.
 */
package com.alvaza.androidlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import com.alvaza.billing.util.IabHelper;
import com.alvaza.billing.util.IabResult;
import com.alvaza.billing.util.Inventory;
import com.alvaza.billing.util.Purchase;
import com.alvaza.billing.util.SkuDetails;
import com.alvaza.gcm.RegistrationIntentService;
import com.alvaza.shared_db.SharedDataBase;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * onSignInSucceeded, onSignInFailed, connectGoogle and onActivityResult hook into the base
 * activity's sign-in flow; only the billing request is handled here before falling back to the
 * base class.
 */
public class GpgsActivity extends BaseGameActivity{
	
	static final String TAG = "GpgsActivity";
	
	/**
	 * Guards mConnectionResult, which GetUsernameTask writes from its background thread while
	 * getConnectionResult reads it from the caller's thread.
	 */
	final Object mConnectionResultLock = new Object();
	
	String mConnectionResult;
	
	String mAccountEmail;
	String mAccountToken;
	
	IabHelper mIabHelper;
	String mInventoryResult;
	
	/**
	 * Keyed by SKU, so a later purchase of the same SKU replaces the earlier entry.
	 */
	Map<String, Purchase> mPurchasedProducts = new HashMap<String, Purchase>();
	String mPurchaseResult = "";
	
	String mGcmSenderId = "";
	String mGcmConnectionResult = "";
	
	void SetGoogleConnectionResult(String connectionResult){
		synchronized(mConnectionResultLock){
			mConnectionResult = connectionResult;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onSignInFailed() {
		SetGoogleConnectionResult("failed");
	}
	
    /**
     * The result is the public key handed to IabHelper in connectBilling.
     */
    String Makebase64EncodedPublicKey()
    {
    	String key = "M`I`I`A`B`k`h`i`9`0`A`E`A`O`A`8`M`I`C`K`A`E`i`v`B`z`V`/`l`f`J`Y`y`X`8`o`z`o`k`2`6`/`6`9`P`I`p`3`S`N`Y`Z`5`Y`2`a`0`h`n`1`h`n`w`Y`d`L`w`h`/`j`R`A`2`g`0`g`B`c`Q`E`w`d`/`0`u`7`k`X`F`g`6`D`g`X`W`H`w`q`i`E`X`J`3`m`J`O`p`a`W`P`E`O`W`l`B`I`L`Q`L`y`G`S`C`T`0`U`Q`T`D`z`F`k`Y`M`X`q`c`l`R`R`n`M`L`V`m`V`0`A`q`w`g`5`S`S`+`3`l`M`e`j`P`S`H`l`G`1`m`S`0`T`5`N`e`7`J`h`3`t`Q`5`6`t`5`H`c`S`T`d`V`R`M`w`s`I`A`A``I`B`j`N`g`q`k`G`w`B`Q`F`A`C`Q`A`I`B`g`C`Q`A`U`h`Z`v`7`B`d`T`0`d`W`v`4`6`/`Y`u`M`T`P`M`9`J`N`4`e`y`D`A`U`I`d`m`l`X`P`I`r`3`K`H`V`w`l`j`B`n`D`I`7`D`V`G`J`R`i`X`N`b`G`c`N`K`y`4`A`6`k`O`Q`H`p`X`J`h`U`e`2`n`5`M`z`Q`W`d`8`L`N`G`5`3`5`f`a`J`0`P`a`z`5`i`O`t`1`A`b`t`s`P`P`a`B`w`o`s`w`q`F`q`j`k`Q`r`s`a`f`N`B`G`8`g`W`M`O`F`5`u`a`M`q`m`q`V`6`r`A`z`l`z`E`C`p`X`P`r`q`n`i`R`a`/`G`D`b`T`U`0`R`u`I`Q`D`Q`B";
    	return MergeCrossString(key);
    }
    // Even positions come from the first half, odd positions from the second half.
    String MergeCrossString(String source){
    	String values = "";
    	for(int idx = 0; idx < source.length() / 2; ++idx){
    		if(idx % 2 == 0)
    			values += source.charAt(idx);
    		else
    			values += source.charAt(source.length() / 2 + idx);
    	}
    	return values;
    }
    /**
     * The two ids are combined character by character. If their lengths differ, the result is
     * empty and the token scope ends with an empty client id.
     */
    String MakeWebClientId(){
    	String value1 = "936473564585-aq1qfa5l4hdhdpedb4d9c4d8f5ved2ms.apps.googleusercontent.com";
    	String value2 = "153421534071-j2538u2brcc57f130fjs0crgldjd6fms.apps.googleusercontent.com";
    	
    	return MergeCrossString(value1, value2);
    }
    // Even positions come from value1, odd positions from value2; empty if lengths differ.
    String MergeCrossString(String value1, String value2){
    	String mergeValue = "";
    	if(value1.length() != value2.length())
    		return mergeValue;
    	
    	for(int idx = 0; idx < value1.length(); ++idx){
    		if(idx % 2 == 0)
    			mergeValue += value1.charAt(idx);
    		else
    			mergeValue += value2.charAt(idx);
    	}
    	return mergeValue;
    }
	
	@Override
	public void onSignInSucceeded() {
		
		// Takes the first Google account whose name is an email address. With no such account the
		// result becomes "failed" and no token is requested.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		Account account = null;
		for(Account a : accounts){
			if(emailPattern.matcher(a.name).matches()){
				account = a;
				break;
			}
		}
		if(account != null){
			mAccountEmail = account.name;
			
			try{
				String webClientId = MakeWebClientId();
				String scopes = "audience:server:client_id:" + webClientId;
				// GoogleAuthUtil.getToken blocks, so it runs in an AsyncTask rather than on the UI
				// thread. The audience scope asks for an ID token for the merged web client id.
				new GetUsernameTask(GpgsActivity.this, mAccountEmail, scopes).execute();
			}
			catch(Exception e){
				SetGoogleConnectionResult("failed");
			}
		}
		else{
			SetGoogleConnectionResult("failed");
		}
	}
	
	/**
	 * Non-static inner class, so it writes the activity's mAccountToken and connection result
	 * directly.
	 */
	public class GetUsernameTask extends AsyncTask<Void, Void, Void>{
		Activity mActivity;
		
		String mScope;
		String mEmail;
		
		GetUsernameTask(Activity activity, String name, String scope){
			this.mActivity = activity;
			this.mScope = scope;
			this.mEmail = name;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				String token = fetchToken();
				// A null token means fetchToken has set "failed" or opened the consent screen.
				if(token !=null){
					mAccountToken = token;
					SetGoogleConnectionResult("succeeded");
				}
			}
			catch(IOException ex){
				SetGoogleConnectionResult("failed");
			}
			return null;
		}
		protected String fetchToken() throws IOException{
			try{
				return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
			}
			// Auth failures yield no token. First use needs the player's consent: its screen
			// answers as the sign-in does, so agreeing fetches the token again and backing out fails.
			catch(final UserRecoverableAuthException userRecoverableException){
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// RC_SIGN_IN routes the consent screen's result to the base class through
						// onActivityResult, because the billing helper does not claim it.
						mActivity.startActivityForResult(userRecoverableException.getIntent(), GameHelper.RC_SIGN_IN);
					}
				});
			}
			catch(GoogleAuthException fatalException){
				SetGoogleConnectionResult("failed");
			}
			return null;
		}
		
	}
	
	/**
	 * When already signed in, the base connect is skipped and the token fetch starts at once. The
	 * status moves from "connecting" to "succeeded" or "failed".
	 */
	public void connectGoogle(){
		SetGoogleConnectionResult("connecting");
		
		if(isSignedIn())
			onSignInSucceeded();
		else{
			
			super.connectGoogle();
		}
	}
	
	/**
	 * Returns the email once and then clears it to "". It is null before any successful sign-in.
	 */
	public String popAccountEmail(){
		String email = mAccountEmail;
		mAccountEmail = "";
		return email;
	}
	public String getConnectionResult(){
		synchronized(mConnectionResultLock){
			return mConnectionResult;
		}
	}
	
	/**
	 * Same one-shot read as popAccountEmail. It stays null until GetUsernameTask stores a token.
	 */
	public String popAccountToken(){
		String token = mAccountToken;
		mAccountToken = "";
		return token;
	}
	/**
	 * Setup and the inventory query are asynchronous. mInventoryResult stays "connecting" until
	 * the setup listener or mGotInventoryListener sets "succeeded" or "failed".
	 */
	public void connectBilling(){
		mInventoryResult = "connecting";
		
		String base64EncodedPublicKey = Makebase64EncodedPublicKey();

        // Both checks set "failed" first and then throw, so the caller gets a RuntimeException
        // instead of a pending status.
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
        	mInventoryResult = "failed";
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
        	mInventoryResult = "failed";
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        mIabHelper = new IabHelper(this, base64EncodedPublicKey);

        mIabHelper.enableDebugLogging(true);

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
			public void onIabSetupFinished(IabResult result){
            	
                if (!result.isSuccess()) {
                    mInventoryResult = "failed";
                    complain("Problem setting up in-app billing: " + result);
                }
                else{
                	
                    // Setup can finish after onDestroy has disposed the helper and set it to null.
                    // In that case the query is skipped and the status stays "connecting".
                    if (mIabHelper == null) {
                    	return; 
                    }
                    
                    // Copies the queued product ids into the SKU query. If neither
                    // initProductQueryList nor addProductIdToQueryList has run, mShopProductIds is
                    // null and this copy throws.
                    ArrayList<String> additionalSkuList = new ArrayList<String>(mShopProductIds);
                    mIabHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                }
            }
        });
	}
	void complain(String message) {
		alert("Error: " + message);
    }
	
	void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
	
	String mJsonAllSkuDetailsText;
	/**
	 * Returns "" until an inventory query succeeds with SKU details, and a bracketed JSON array
	 * after that.
	 */
	public String getJsonAllSkuDetails(){
		if(mJsonAllSkuDetailsText == null)
			return "";
		
		return mJsonAllSkuDetailsText;
	}
	/**
	 * Joins each purchase's JSON into an array and skips null entries or null JSON. Two purchases
	 * give "[a,b]" and an empty map gives "[]".
	 */
	public String getJsonAllPurchases(){
		
		String jsonAllPuchsesText = "";
		
		
		if(mPurchasedProducts != null){
			for(Map.Entry<String, Purchase> elem : mPurchasedProducts.entrySet()){
				if(elem.getValue() != null){
					String value = elem.getValue().GetJsonPurchase();
				
					if(value != null){
						if(jsonAllPuchsesText != "")
							jsonAllPuchsesText += ",";
						
						jsonAllPuchsesText += value;
					}
				}
				
			}
			
			jsonAllPuchsesText = "[" + jsonAllPuchsesText + "]";
			
			return jsonAllPuchsesText;
		}
		
		return jsonAllPuchsesText;
	}
	public String getInventoryResult(){
		return mInventoryResult;
	}
	
	ArrayList<String> mShopProductIds;
	/**
	 * Empties the existing list rather than replacing it, so ids queued before this call are
	 * dropped.
	 */
	public void initProductQueryList(){
		if(mShopProductIds == null)
			mShopProductIds = new ArrayList<String>();
		else
			mShopProductIds.clear();
	}
	public void addProductIdToQueryList(String id){
		if(mShopProductIds == null)
			mShopProductIds = new ArrayList<String>();
		
		mShopProductIds.add(id);
	}
	
    /**
     * On success the purchase is stored under its SKU, which is the key consumeInAppPurchase later
     * looks up.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            
            if (mIabHelper == null) {
            	mPurchaseResult = "failed";
            	return;
            }
            
            if (result.isFailure()) {
            	mPurchaseResult = "failed";
                return;
            }
            
            mPurchasedProducts.put(purchase.getSku(), purchase);
            mPurchaseResult = "succeeded";
            
            return;
        }
    };
    
    /**
     * requestCodeOffset is passed straight to launchPurchaseFlow. Its outcome reaches Unity
     * through onActivityResult and SendPurchsedMessageToUnity, not as a return value.
     */
    public void buyProduct(String productId, int requestCodeOffset, String payload){
    	mPurchaseResult = "purchasing";
    	mIabHelper.launchPurchaseFlow(this, productId, requestCodeOffset, mPurchaseFinishedListener, payload);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The billing helper gets the first chance at every result. When it claims one, Unity
    	// receives whatever mPurchaseResult holds at that moment. Results it does not claim, such
    	// as the sign-in consent screen, go to the base class.
    	boolean isInAppHandle = false;
    	if(mIabHelper != null){
    		if(!mIabHelper.handleActivityResult(requestCode, resultCode, data)){
            }
    		else{
    			isInAppHandle = true;
    			
    			SendPurchsedMessageToUnity();
    		}
    	}
    	if(!isInAppHandle)
    		super.onActivityResult(requestCode, resultCode, data);
    }
    void SendPurchsedMessageToUnity(){
    	UnityPlayer.UnitySendMessage("GoogleBuyer","OnPurchaseGoogleProduct", mPurchaseResult);
    }
	
	/**
	 * The product id is used as the SKU key. An unknown id gives a null product, the call throws,
	 * and Unity receives "error". The JSON is read before the entry is removed, so Unity still
	 * gets the consumed purchase's data.
	 */
	public void consumeInAppPurchase(String productId){
		Purchase product = mPurchasedProducts.get(productId);
		
		try{
			mIabHelper.consumeSync(product);
			String jsonPurchaseString = product.GetJsonPurchase();
			
			if(mPurchasedProducts.containsKey(product.getSku()))
				mPurchasedProducts.remove(product.getSku());
			
			SendConsumedMessageToUnity(jsonPurchaseString);
			
		}
		catch(Exception e){
			SendConsumedMessageToUnity("error");
		}
	}
	void SendConsumedMessageToUnity(String jsonPurchaseString){
		UnityPlayer.UnitySendMessage("GoogleBuyer","OnConsumeInAppPurchse", jsonPurchaseString);
	}
    /**
     * Copies each owned purchase into mPurchasedProducts and erases it from the inventory. It then
     * rebuilds the SKU details JSON and sets the status to "succeeded" before building it.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            if (mIabHelper == null) {
            	mInventoryResult = "failed";
            	return;
            }
            
            if (result.isFailure()) {
            	mInventoryResult = "failed";
                complain("Failed to query inventory: " + result);
                return;
            }
            mInventoryResult = "succeeded";
            List<Purchase> allPurchases = inventory.getAllPurchases();
            for(int i = 0; i < allPurchases.size(); i++){
            	
            	Purchase purchase = new Purchase(allPurchases.get(i));
            	mPurchasedProducts.put(purchase.getSku(),purchase);
            	inventory.erasePurchase(allPurchases.get(i).getSku());
            }
            
            List<SkuDetails> allSkuDetails = inventory.getAllSkuDetails();
            
            mJsonAllSkuDetailsText = "";
            // A null details list leaves the text as "", so getJsonAllSkuDetails returns "" rather
            // than "[]".
            if(allSkuDetails != null){
            	for(int i = 0; i < allSkuDetails.size(); i++){
            		String jsonSkuDetail = allSkuDetails.get(i).GetJsonSkuDetails();
            		
            		if(mJsonAllSkuDetailsText != ""){
            			mJsonAllSkuDetailsText += ",";
            		}
            		mJsonAllSkuDetailsText += jsonSkuDetail;
            	}
            	mJsonAllSkuDetailsText = "[" + mJsonAllSkuDetailsText +  "]";
            }
        }
    };
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	if(mIabHelper != null){
    		mIabHelper.dispose();
    		mIabHelper = null;
    	}
    }

    /**
     * Returns "true" or "false" as strings. "true" only means the registration service was
     * started; the token is read later through getGcmToken.
     */
    public String connectGcm() {
        SharedDataBase.getSharedDb();

        if (!checkPlayServices()) {
            return "false";
        }

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
        
        return "true";
    }

    /**
     * Reads whatever token the shared database holds at the time of the call.
     */
    public String getGcmToken(){
        return SharedDataBase.getSharedDb().getGcmToken();
    }

    /**
     * There are three outcomes. If services are available it returns true. If the error is
     * user-resolvable it shows the error dialog and returns false. Otherwise it finishes the
     * activity and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                String errorString = googleAPI.getErrorString(result);
                Dialog dlg = GameHelper.makeSimpleDialog(this, errorString);
                dlg.show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
