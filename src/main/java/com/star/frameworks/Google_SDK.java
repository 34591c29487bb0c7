/*
 * Connects a Cocos2d-x Lua game to Google Play in-app billing through the anjlab BillingProcessor.
 * init must run first: it stores the host AppActivity and its context in static fields and starts
 * the processor, and onBillingInitialized later sets readyToPurchase. Lua then calls onPay with a
 * JSON order, and the purchase flow starts for its pay code. The result comes back through
 * onProductPurchased or onBillingError, which report to the global Lua function
 * PlatformJavaCallLuaFunc. All state is static, so a second onPay before the first finishes
 * overwrites the tracked pay code.
 */
package com.star.frameworks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Google_SDK extends Cocos2dxActivity implements BillingProcessor.IBillingHandler {
    private static final String LICENSE_KEY="YOUR_PLAY_LICENSE_KEY";
    private static final String TAG = "AppActivity";
    private static Google_SDK _this = null;
    private static BillingProcessor bp;
    /**
     * Stays false until onBillingInitialized runs, and onPay refuses every purchase until then.
     */
    private static boolean readyToPurchase = false;
    private static Context context;
    private static AppActivity appActivity;
    /**
     * Pay code of the purchase in flight, echoed back to Lua on success in place of the product id
     * the callback receives.
     */
    private static String _payCode = "";
    public static final String LuaName = "PlatformJavaCallLuaFunc";

    public static Google_SDK ins() {
        if (_this == null) {
            _this = new Google_SDK();
        }
        return _this;
    }

    public void init(AppActivity appActivity) {
        this.appActivity = appActivity;
        context = AppActivity.getContext();
        if (!BillingProcessor.isIabServiceAvailable(this.appActivity)) {
            makeText("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
        // The service check only shows a warning, and the processor is created and initialized
        // either way.
        bp = new BillingProcessor(this.appActivity, LICENSE_KEY, this.appActivity);
        bp.initialize();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(TAG, "onProductPurchased= " + productId);
        // Lua receives a single string such as "onPay_sucess_" followed by the pay code, built by
        // platformJavaCallLuaFunc.
        platformJavaCallLuaFunc("onPay", "sucess", _payCode);
        //消费
        bp.consumePurchase(productId);
    }

    //支付失败回调
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d(TAG, "onBillingError errorCode= " + errorCode);
        platformJavaCallLuaFunc("onPay", "failed", "onBillingError errorCode:" + errorCode);
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "onBillingInitialized");
        readyToPurchase = true;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "onPurchaseHistoryRestored");
        for (String sku : bp.listOwnedProducts()) {
            Log.d(TAG, "Owned Managed Product= " + sku);
        }
        for (String sku : bp.listOwnedSubscriptions()) {
            Log.d(TAG, "Owned Subscription= " + sku);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult requestCode= " + requestCode + " resultCode= " + resultCode);
        // handleActivityResult returns true when the result belongs to the billing flow, and only
        // other results go to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // bp is still null here if init never ran.
        if (bp != null)
            bp.release();
        super.onDestroy();
    }


    public static void makeText(CharSequence info) {
        // Relies on the context stored by init, so it cannot show a toast before init.
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public static void onPay(String data) {
        try {
            // On malformed JSON or a missing field, the exception is only printed, and the method
            // goes on with whatever _payCode then holds.
            JSONObject object = new JSONObject(data);

            _payCode = object.getString("payCode");
            // Remaining fields are only checked for presence
            object.getString("title");
            object.getInt("money");
            object.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "onPay _productId= " + _payCode);

        // Before initialization, Lua gets "onPay_failed_" with an empty detail, and no purchase
        // starts.
        if (readyToPurchase == false){
            platformJavaCallLuaFunc("onPay", "failed", "");
            return;
        }

        bp.purchase(appActivity, _payCode);
    }

    public static void platformCallLuaFunctionWithString(final int functionId, final String ret) {
        // The Lua call is posted to the GL thread, and the function reference is released after
        // this one use, so each functionId serves a single callback.
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, ret);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void platformJavaCallLuaFunc(String funcName, String funcType, String funcStr){
        // Joins the parts with underscores, so ("onPay", "failed", "x") becomes "onPay_failed_x".
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LuaName, funcName + "_" + funcType + "_" + funcStr);
    }

}
