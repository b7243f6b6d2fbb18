package net.taldario.app

import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import net.taldario.app.overlay.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Billing, sign-in, push registration and sign-out, as the page asks for them. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun withoutPlayBillingPricesAreEmptyAndNoPurchaseOpens() {
        val a = launch()
        val prices = a.call("loadPrices", """{"skus":["coins_100","coins_500"]}""")
        assertTrue(prices.getBoolean("ok"))
        assertEquals(0, prices.getJSONObject("prices").length())
        assertFalse(a.call("buy", """{"sku":"coins_100"}""").getBoolean("opened"))
    }

    @Test fun purchaseEventsReachTheUserAndThePage() {
        val a = launch()
        a.billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        await { a.lastReply?.first == MainActivity.EVENT_BILLING }
        assertEquals("Đã huỷ giao dịch", ShadowToast.getTextOfLatestToast())
        assertFalse(a.lastReply!!.second.getBoolean("ok"))
    }

    @Test fun anUnpaidPurchaseIsNotCreditedNorConsumed() {
        val a = launch()
        Backend.signIn("buyer")
        val bought = Purchase("""{"orderId":"GPA.1","packageName":"net.taldario.app","productId":"coins_100","purchaseTime":1,"purchaseState":0,"purchaseToken":"tok-buyer","quantity":1}""", "sig")
        a.billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(bought))
        await { a.lastReply?.first == MainActivity.EVENT_BILLING }
        assertEquals("Chưa cộng được thỏi vàng: Chưa nhận được thanh toán cho giao dịch này", a.lastReply!!.second.getString("message"))
        assertEquals("coins_100", Backend.events("iap_verify").last { it.optString("sid") == "buyer" }.getString("product_id"))
    }

    @Test fun signInTurnsTheDevicesGoogleAccountIntoAFirebaseSession() {
        addGoogleAccount("minh@example.vn")
        val reply = launch().call("signIn")
        assertTrue(reply.toString(), reply.getBoolean("ok"))
        assertEquals("minh@example.vn", reply.getString("email"))
        assertEquals("minh", reply.getString("name"))
        val claims = JSONObject(String(Base64.decode(reply.getString("idToken").split('.')[1], Base64.URL_SAFE)))
        assertEquals("minh@example.vn", claims.getString("email"))
    }

    @Test fun signInWithoutAGoogleAccountRepliesTheCodesOwnFailure() {
        val reply = launch().call("signIn")
        assertEquals("native_failed", reply.getString("error"))
        assertTrue(reply.getString("message"), reply.getString("message").startsWith("Không đăng nhập được bằng Google"))
    }

    @Test fun thePageTellsWhoIsSignedIn() {
        val a = launch()
        a.call("setAccount", """{"accountId":"u-42"}""")
        assertEquals("u-42", app.prefs.accountId)
        assertTrue(app.prefs.loggedIn)
    }

    @Test fun registerPushMarksTheDeviceSignedInAndRepliesTheRegisteredToken() {
        val a = launch()
        Backend.signIn("pusher")
        app.prefs.loggedIn = false
        val token = a.call("registerPush").getString("token")
        assertTrue(app.prefs.loggedIn)
        assertTrue(token.isNotEmpty())
        assertEquals(token, Backend.events("push_register").last { it.optString("sid") == "pusher" }.getString("token"))
    }

    @Test fun stopServicesAndSignOutCleanUp() {
        val a = launch()
        Backend.signIn("leaver")
        app.prefs.lastRegisteredToken = "fcm-leaver"
        app.prefs.lastShopWatch = "{}"
        assertTrue(a.call("signOut").getBoolean("ok"))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(app.prefs.lastShopWatch)
        assertNull(app.prefs.lastRegisteredToken)
        assertEquals("fcm-leaver", Backend.events("push_unregister").last { it.optString("sid") == "leaver" }.getString("token"))
        assertFalse(app.prefs.loggedIn)
        assertEquals("", app.prefs.accountId)
    }
}
