/*
 * Robolectric tests of AppActivity that check, through luaHeard, what reached the Lua bridge stub.
 * One test expects a failed pay when Play billing cannot bind, and the other expects a Lua
 * function callback to be delivered and then released.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.star.frameworks.Google_SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** The app on a device without Play Store: billing never becomes ready. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Returns each message the bridge stub wrote, in logging order; PurchaseTest imports it too.
     */
    static List<String> luaHeard() {
        return ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void startsWithoutPlayStoreAndPayFails() {
        // Every bind to Play's billing service now fails, so setup shows the toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                ShadowToast.getTextOfLatestToast());

        Google_SDK.onPay("{\"payCode\":\"gems_60\",\"title\":\"60 gems\",\"money\":6,\"count\":1}");
        // Lua hears the failure through the global PlatformJavaCallLuaFunc, with nothing after
        // onPay_failed_.
        assertEquals(List.of("callLuaGlobalFunctionWithString PlatformJavaCallLuaFunc onPay_failed_"), luaHeard());
    }

    @Test
    public void luaFunctionHearsTextThenIsReleased() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Google_SDK.platformCallLuaFunctionWithString(7, "hello");
        // Runs whatever is queued on the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("callLuaFunctionWithString 7 hello", "releaseLuaFunction 7"), luaHeard());
    }
}
