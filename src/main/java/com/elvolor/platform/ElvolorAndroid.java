/*
 * Bridges native game code to Android in-app billing, dialogs, links and the app's signing
 * certificate, through static jni methods that act on the single instance stored in ta. A purchase
 * starts in jniPay, which stores the SKU in purchaseId and queries inventory on the UI thread.
 * mGotInventoryListener then either consumes an already owned item or launches the purchase flow.
 * mPurchaseFinishedListener consumes a successful matching purchase, and every outcome reaches
 * payCallback, which clears purchaseId and reports 0 or 1 to native code on the GL thread. The
 * constructor must run before any static method, since they all dereference ta.
 */
package com.elvolor.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabHelper.IabAsyncInProgressException;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.elvolor.juqing.JuQing;
import com.elvolor.juqing.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ElvolorAndroid {
	/**
	 * SKU of the purchase in progress, set by jniPay and reset to empty by payCallback; while it
	 * is empty, the inventory listener neither consumes nor launches anything.
	 */
	static String purchaseId = "";
	/**
	 * Request code passed to launchPurchaseFlow to tag the purchase activity's result.
	 */
	static final int RC_REQUEST = 10001;
	static final String TAG = "ElvolorAndroid";
	
	/**
	 * Most recently constructed instance; the static methods and the listeners reach the helper,
	 * activity and handler through it.
	 */
	public static ElvolorAndroid ta;
    public IabHelper mHelper;
    public Context main_context;
    public Activity main_activity;
    
    
    /**
     * Stores the activity as both context and activity, then starts billing setup asynchronously;
     * on failure, the listener only posts and logs the result, and no inventory query is made
     * here.
     */
    public ElvolorAndroid(Activity main) {
    	ta = this;
    	
    	main_context = main;
    	main_activity = main;
    	
    	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAloqKwIn1UfoQ0RCPuKYFU4BetPa8XYIkj95ceDtBYWKL2EpkCLDI2wicYegPQ2pZesrh3z0uHkDaVsQKYCszZLIWGxqVi2dx+qGRp2lDXV6XXnU23Ejc+D87kbGuM3xJGQwN+bic1os8o0/PbO4eMAN1QurIh8SAFIQfxx+IkYS7HCFqSAC9WfvAKz7udOilyfw6H/6sryA7oTVKRkoMWnX7bN4+w4ZEovV+4IQ8i9aUml85LIMTVf4bWsCMJkr1SWrP01a80aZhjanf7+glT6+WPFWLQxiu8lYrBKd8KgMCI0qXAdyv+XnxG+KNg33b5/uZRBNPfEPNUG5+DD/kMQIDAQAB";
        
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(main_context, base64EncodedPublicKey);
        
        mHelper.enableDebugLogging(false);
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                	sendMsgToHandler(0, "Problem setting up in-app billing: " + result);
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                if (mHelper == null) return;
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
        
    }
    
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}
    /**
     * Runs after queryInventoryAsync from jniPay; an owned but unconsumed item with the requested
     * SKU is consumed rather than bought again.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) {
				sendMsgToHandler(0, "mHelper 1");
				ta.payCallback(1);
				return;
			}
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				ta.payCallback(1);
				return;
			}
			
			Log.d(TAG, "Query inventory was successful.");
			sendMsgToHandler(0, "Query inventory was successful.");
			// With no pending SKU, this listener returns without calling payCallback, so native
			// code gets no status for that query.
			if(!"".equals(purchaseId)){
				Purchase gasPurchase = inventory.getPurchase(purchaseId);
				if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
					Log.d(TAG, "We have gas. Consuming it.");
					try {
						mHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						ta.payCallback(1);
						Log.e(TAG, "Error consuming gas. Another async operation in progress.");
					}
				}else{
					try {
						// The empty string is the developer payload, and
						// ta.mPurchaseFinishedListener receives the outcome.
						mHelper.launchPurchaseFlow(ta.main_activity, purchaseId, RC_REQUEST, ta.mPurchaseFinishedListener, "");
					} catch (IabAsyncInProgressException e) {
						ta.payCallback(1);
						e.printStackTrace();
					}
				}
			}
			
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};
	
	/**
	 * Final step of every successful path: status 0 is sent only when consumption succeeds; every
	 * other branch sends 1.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (mHelper == null){
				sendMsgToHandler(0, "mHelper 1");
				ta.payCallback(1);
				return;
			}
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				sendMsgToHandler(0, "Consumption successful. Provisioning.");
				ta.payCallback(0);
			}else {
				Log.e(TAG, "Error while consuming: " + result);
				sendMsgToHandler(0, "Error while consuming: " + result);
				ta.payCallback(1);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};
	
    /**
     * Posts an informational message to ta.handler; its handleMessage has no cases, so the message
     * reaches only the default Handler behaviour.
     */
    private static synchronized void sendMsgToHandler(int what, Object obj) {
        Message msg = ta.handler.obtainMessage(what);
        msg.obj = obj;
        msg.sendToTarget();
    }
	
    
    /**
     * Clearing purchaseId first means a late inventory result cannot act on a finished purchase.
     * The native call is posted to the GL thread, which requires main_context to be a JuQing, else
     * the cast throws.
     */
    void payCallback(final int status){
    	purchaseId = "";
		((JuQing) main_context).runOnGLThread(new Runnable() {
	        public void run() {
	        	nativePayCallback(status);
	        }});
    }
    public static native void nativePayCallback(int status);
    public static native void nativeLogin();
    public static native void nativeLogout();
    public static native void nativeGameOut();
    
    /**
     * Only a result that succeeds, passes verifyDeveloperPayload and has a SKU equal to purchaseId
     * is consumed; a different SKU is reported as status 1.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null){
				sendMsgToHandler(0, "mHelper 2");
				ta.payCallback(1);
				return;
			}
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				sendMsgToHandler(0, "Error purchasing: " + result);
				ta.payCallback(1);
				return;
			}      
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				sendMsgToHandler(0, "Error purchasing. Authenticity verification failed.");
				ta.payCallback(1);
				return;
			}
			        
			Log.d(TAG, "Purchase successful.");
			sendMsgToHandler(0, "Purchase successful.");

			if (purchase.getSku().equals(purchaseId)) {
				Log.d(TAG, "Purchase is gas. Starting gas consumption.");
				try {
		        	sendMsgToHandler(0, "consumeAsync");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabAsyncInProgressException e) {
					sendMsgToHandler(0, e.toString());
					ta.payCallback(1);
					e.printStackTrace();
				}
			}else{
				ta.payCallback(1);
			}
		}
	};
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:{
                    super.handleMessage(msg);
                }
                break;
            }
        }
    };
    
    
    /**
     * Title and price chosen by jniPay for the requested id; ids outside 1 to 8 leave the previous
     * values in place.
     */
    static int pay_id = 0;
    static String pay_userId = "";
    static String pay_title = "商品标题";
    static String pay_orderId = "";
    static String pay_price = "0";
    
    private boolean checkPlayServices() {
        return true;
    }
    
    public static void jniShowLog() {
    	ta.main_activity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		
	    	}
    	});
    }

    public static void jniSetLevel(int index) {
    }
    /**
     * Builds an identifier from the app's signing certificate: the subject DN with its first three
     * characters dropped, followed by the serial number. For example, DN "CN=Dev, O=Org" with
     * serial 12345 gives "Dev, O=Org12345". Any exception, including a null signature or a DN
     * shorter than three characters, leaves the result as the empty string.
     */
    public static String jniGetSerialNumber() {
    	String serialNumber = "";
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c =
                    (X509Certificate) cf
                            .generateCertificate(new ByteArrayInputStream(
                                    ta.getSignature()));
            String PublicKy=c.getPublicKey().toString();
            String signNumber = c.getSerialNumber().toString(); // 签名序列号
            String userDN=c.getSubjectDN().toString(); // 用户标识名
            serialNumber=userDN.substring(3)+signNumber;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    	return serialNumber;
    }
    
    /**
     * The dialog is built on the UI thread; the negative button only dismisses it, and the
     * positive one calls nativeGameOut.
     */
    public static void jniShowExitDialog() {
    	ta.main_activity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    	    new AlertDialog.Builder(ta.main_activity)
	    	    .setIcon(R.drawable.icon)
	    	    .setTitle(R.string.app_name)
	    	    .setMessage(R.string.exit_tips)
	    	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }) 
	    	    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	nativeGameOut();
	                    }
	                }) 
	    	    .show();
	    	}
    	});
    }
    
    /**
     * The SKU is the decimal id, so id 3 becomes purchaseId "3". The inventory query is posted to
     * the UI thread, and a query already in progress is reported to native code as status 1.
     */
    public static void jniPay(int id) {
    	if(id == 1){
    		
    	        pay_title = "激活正版游戏";
    	        pay_price = "2.00";
    	}else if(id == 2){
    		
    	        pay_title = "补充15点好感度";
    	        pay_price = "5.00";
    	}else if(id == 3){
    		
    	        pay_title = "补充10天时间";
    	        pay_price = "3.00";
    	}else if(id == 4){
    		
    	        pay_title = "超值礼包";
    	        pay_price = "8.00";
    	}else if(id == 5){
    		
    	        pay_title = "解锁中级锻炼";
    	        pay_price = "2.00";
    	}else if(id == 6){
    		
    	        pay_title = "解锁高级锻炼";
    	        pay_price = "4.00";
    	}else if(id == 7){
    		
    	        pay_title = "解锁中级打工";
    	        pay_price = "2.00";
    	}else if(id == 8){
    		
    	        pay_title = "解锁高级打工";
    	        pay_price = "4.00";
    	}
    	

        purchaseId = "" + id;
        if(ta.checkPlayServices()){
        	ta.main_activity.runOnUiThread(new Runnable() {
                public void run() {
                	try {
        				ta.mHelper.queryInventoryAsync(ta.mGotInventoryListener);
        			} catch (IabAsyncInProgressException e) {
        				ta.payCallback(1);
        				e.printStackTrace();
        			}
                }
            });
        }else{
        	ta.payCallback(1);
        }
    }
    
	public static void jniLogin() {
		ta.main_activity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	    		
	    	}
	    });
	}
	public static void jniLogout() {
	} 
	/**
	 * Runs on the calling thread and starts an ACTION_VIEW activity for the parsed URL; if no
	 * activity can handle it, startActivity throws and this method does not catch it.
	 */
	public static void jniOpenURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.setData(Uri.parse(url));  
		ta.main_activity.startActivity(i);  
	}

	/**
	 * Returns the bytes of the package's first signing signature, or null if the lookup fails;
	 * jniGetSerialNumber parses these bytes as an X.509 certificate.
	 */
	public byte[] getSignature() {
        PackageInfo packageInfo;
        byte[] ret = null;
        try {
            packageInfo =ta.main_context.getPackageManager().getPackageInfo(ta.main_context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            System.out.println(packageInfo.signatures[0].toCharsString());
            ret = sign.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
