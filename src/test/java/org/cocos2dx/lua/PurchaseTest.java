/*
 * Tests purchases end to end against a billing service registered behind Play's bind intent. start
 * wires the given service into Robolectric's package manager and bindService, builds AppActivity,
 * and waits until AppActivity has logged onBillingInitialized twice. pay sends a JSON request
 * through Google_SDK.onPay, and playAnswers replies to the last intent-sender request as the
 * purchase screen would. Results are read from luaHeard, from AppActivity's log, and from what
 * SellingPlay records.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.AppActivityTest.luaHeard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.star.frameworks.Google_SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The app with the Play billing stand-in installed behind the bind intent, as Play Store is on a device. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Prefix of every pay result the bridge stub logs, so each expected message is this prefix
     * plus the result string.
     */
    private static final String LUA = "callLuaGlobalFunctionWithString PlatformJavaCallLuaFunc ";

    /** Play as these tests need it: it sells, and owns what a test gives it. The stand-in itself never does. */
    static class SellingPlay extends InAppBillingService {
        /**
         * asked records each requested sku, consumed records each consumed token, and
         * ownedProducts lists what getPurchases reports as owned.
         */
        final List<String> asked = new ArrayList<>();
        final List<String> consumed = new ArrayList<>();
        final ArrayList<String> ownedProducts = new ArrayList<>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            asked.add(sku);
            Bundle bundle = response(RESULT_OK);
            // A RESULT_OK bundle with a BUY_INTENT makes the library start this intent for a
            // result; Robolectric records that request, and playAnswers answers it by its request
            // code.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return RESULT_OK;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The inherited bundle holds empty lists that are filled in place; only purchase data
            // is added, so the item and signature lists stay empty and subscriptions stay unowned.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (type.equals("inapp")) {
                for (String sku : ownedProducts) {
                    bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + sku + "\"}");
                }
            }
            return bundle;
        }
    }

    private static ActivityController<AppActivity> start(InAppBillingService play) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = InAppBillingService.class.getName();
        // Binding needs both registrations: the package manager must resolve the intent, and
        // bindService must hand back play as the binder.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", resolveInfo.serviceInfo.name), play);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The library binds twice, and each time restores purchase history on a background task before billing is ready.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("AppActivity").stream()
                .filter(log -> log.msg.equals("onBillingInitialized")).count() < 2; i++) {
            // Idling runs main-looper work and the sleep gives background tasks time. After at
            // most 500 rounds, about five seconds of sleep, the loop ends without error.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return controller;
    }

    private static void pay(String payCode) {
        Google_SDK.onPay("{\"payCode\":\"" + payCode + "\",\"title\":\"Gems\",\"money\":6,\"count\":1}");
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        start(new InAppBillingService());
        pay("gems_60");
        // The base service answers every buy with RESULT_USER_CANCELED, so Lua hears a billing
        // error with errorCode:101.
        assertEquals(List.of(LUA + "onPay_failed_onBillingError errorCode:101"), luaHeard());
    }

    private static void playAnswers(Activity activity, String productId) {
        // Mimics the purchase screen's reply: RESPONSE_CODE 0 and purchase data carrying token-1
        // but no signature, sent to the request code of the last intent-sender launch.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-1\"}");
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, data);
    }

    @Test
    public void paidTestProductSucceedsAndIsConsumed() throws Exception {
        SellingPlay play = new SellingPlay();
        AppActivity activity = start(play).get();
        pay("android.test.purchased");
        assertEquals(List.of("android.test.purchased"), play.asked);

        playAnswers(activity, "android.test.purchased");
        // Unsigned data is still accepted for Google's static test sku, and its purchaseToken is
        // then consumed.
        assertEquals(List.of(LUA + "onPay_sucess_android.test.purchased"), luaHeard());
        assertEquals(List.of("token-1"), play.consumed);
    }

    @Test
    public void unsignedPurchaseOfRealProductIsRefused() throws Exception {
        SellingPlay play = new SellingPlay();
        AppActivity activity = start(play).get();
        pay("gems_60");
        playAnswers(activity, "gems_60");
        // The same unsigned answer for gems_60 is refused with errorCode:102, and token-1 is never
        // consumed.
        assertEquals(List.of(LUA + "onPay_failed_onBillingError errorCode:102"), luaHeard());
        assertEquals(List.of(), play.consumed);
    }

    @Test
    public void restoredHistoryLogsOwnedProducts() throws Exception {
        SellingPlay play = new SellingPlay();
        play.ownedProducts.add("no_ads");
        start(play);
        // The history restored during start logs each owned product under the AppActivity tag.
        assertTrue(ShadowLog.getLogsForTag("AppActivity").stream()
                .anyMatch(log -> log.msg.equals("Owned Managed Product= no_ads")));
    }

    @Test
    public void destroyUnbindsBilling() throws Exception {
        ActivityController<AppActivity> controller = start(new InAppBillingService());
        // Nothing is unbound while the activity runs; destroying it unbinds exactly one
        // connection.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        controller.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
