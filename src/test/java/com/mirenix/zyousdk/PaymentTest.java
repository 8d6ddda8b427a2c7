/*
 * Pays the way a game does, through ZYouSDK.pay or the user centre's top-up. Google Play billing
 * is answered by StandInPlayStore, whose listProduct sets prices in micros and whose paid flag
 * decides whether a purchase completes. The server lists channels and amounts and records each
 * order and notice, and tests read its orders() JSON to see what the SDK sent. Channel rows in
 * ll_channel_list carry their channel id as view id: 9 for Google Play, present once the price
 * shows, and 1 for the server's Alipay row, which comes later. Results come back as onBuy codes in
 * events, toasts and the result view.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.StandInPlayStore;
import com.mirenix.zyousdk.core.listener.GoodsInfoListener;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtPayInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Paying for an item through Google Play, the pending notice, top-up and store prices. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestBase {

    private void logIn() throws Exception {
        server.addAccount("player01", "secret12");
        // 990000 micros with "USD" shows as "USD 0.99", the text payScreen waits for.
        StandInPlayStore.listProduct("gem_100", 990000, "USD");
        StandInPlayStore.listProduct("gem_500", 4990000, "USD");
        // logInAs clears events, so only the pay flow's callbacks remain.
        logInAs("player01", "secret12");
    }

    private MTPUsercenterRootAty payScreen() throws Exception {
        logIn();
        // The trade number T-1 comes back on the server's order as out_trade_no.
        ZYouSDK.getInstance().pay(activity, MtPayInfo.Builder().setProductId("gem_100").setProductName("100 Gems")
                .setPrice(99).setServerName("s1").setTradeNo("T-1").setNotifyUrl("http://game.invalid/notify"));
        MTPUsercenterRootAty pay = startNext(MTPUsercenterRootAty.class);
        // The total is polled because it does not show at once; it uses the store's currency and
        // amount.
        waitFor(() -> text(pay, "tv_user_charge_total").equals("USD 0.99"));
        return pay;
    }

    private String text(MTPUsercenterRootAty screen, String name) {
        return ((TextView) view(screen, name)).getText().toString();
    }

    private void tapGooglePlay(MTPUsercenterRootAty pay) {
        LinearLayout channels = view(pay, "ll_channel_list");
        // No wait is needed, since the Google Play row is there once the total shows.
        channels.findViewById(9).performClick();
    }

    /** Taps the server's Alipay row (cid 1) once the server's channel list has come. */
    private void tapAlipay(MTPUsercenterRootAty pay) throws InterruptedException {
        LinearLayout channels = view(pay, "ll_channel_list");
        waitFor(() -> channels.findViewById(1) != null);
        channels.findViewById(1).performClick();
    }

    @Test
    public void thePayScreenShowsTheItemAndClosingItReportsCancel() throws Exception {
        MTPUsercenterRootAty pay = payScreen();
        assertEquals("100 Gems", text(pay, "tv_product_name"));
        // Unpaid, the purchase shows a loading dialog at once and hides it when the flow ends,
        // with no onBuy(0).
        tapGooglePlay(pay);
        assertTrue(pay.getLoadingDialog().isShowing());
        waitFor(() -> !pay.getLoadingDialog().isShowing());
        assertFalse(events.contains("onBuy(0)"));
        click(pay, "but_close");
        // Closing reports -2 with no wait.
        assertTrue(events.contains("onBuy(-2)"));

        // A null pay info is refused with a toast and starts no screen.
        ZYouSDK.getInstance().pay(activity, null);
        assertEquals(activity.getString(R.string.mtsdk_message_on_pay_param_err), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // After the close, a new pay opens its screen again.
        ZYouSDK.getInstance().pay(activity, MtPayInfo.Builder().setProductId("gem_500").setProductName("500 Gems").setPrice(499));
        assertEquals("500 Gems", text(startNext(MTPUsercenterRootAty.class), "tv_product_name"));
    }

    @Test
    public void anAlipayOrderIsRecordedAndItsUnpaidAnswerReportsCancel() throws Exception {
        MTPUsercenterRootAty pay = payScreen();
        tapAlipay(pay);
        // The Alipay attempt ends unpaid, reporting -2 and the cancel toast. The server still
        // holds its order, with cid 1 and the item's product id.
        waitFor(() -> events.contains("onBuy(-2)"));
        JSONObject order = server.orders().values().iterator().next();
        assertEquals(1, order.getInt("cid"));
        assertEquals("gem_100", order.getString("product_id"));
        assertEquals(pay.getString(R.string.tips_alipay_pay_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCoinTopUpAfterAnItemSaleChargesCoinsNotTheItem() throws Exception {
        MTPUsercenterRootAty pay = payScreen();
        // The item pay is closed first, so the test can check that the top-up does not carry over
        // its product.
        click(pay, "but_close");
        ZYouSDK.getInstance().showUserCenter(activity);
        MTPUsercenterRootAty uc = startNext(MTPUsercenterRootAty.class);
        click(uc, "ll_user_charge_money");
        waitFor(() -> ((LinearLayout) view(uc, "ll_amount_list")).getChildCount() >= 3);
        ((LinearLayout) view(uc, "ll_amount_list")).getChildAt(0).performClick();
        // The first listed amount is taken and paid through Alipay.
        tapAlipay(uc);
        waitFor(() -> !server.orders().isEmpty());
        // That amount shows as 60.0 in the charge unit. The order has an empty product id and is
        // named 600 in coin and coupon units.
        assertEquals("60.0" + uc.getString(R.string.mtp_defines_charge_unit), text(uc, "tv_user_charge_total"));
        JSONObject order = server.orders().values().iterator().next();
        assertEquals("", order.getString("product_id"));
        assertEquals("600" + uc.getString(R.string.mtp_defines_charge_game_coin_unit) + uc.getString(R.string.mtp_defines_charge_game_coupon_unit),
                order.getString("pname"));
    }

    @Test
    public void aPaidPurchaseIsRechargedConsumedAndNotified() throws Exception {
        MTPUsercenterRootAty pay = payScreen();
        // With paid set, the purchase completes.
        StandInPlayStore.setPaid(true);
        tapGooglePlay(pay);
        waitFor(() -> events.contains("onBuy(0)"));
        // The notice to the server comes after onBuy(0), so it is polled on its own.
        waitFor(() -> server.orders().values().stream().anyMatch(o -> o.optBoolean("notified")));
        JSONObject order = server.orders().values().iterator().next();
        assertEquals("gem_100", order.getString("product_id"));
        assertEquals("T-1", order.getString("out_trade_no"));
        // The result view is polled for, then must show the success text.
        waitFor(() -> view(pay, "tv_operate_result") != null);
        assertEquals(pay.getString(R.string.mtp_user_center_notify_pay_success), text(pay, "tv_operate_result"));
    }

    @Test
    public void aSecondPayWhileOneIsOpenReturnsAtOnce() throws Exception {
        payScreen();
        ZYouSDK.getInstance().pay(activity, MtPayInfo.Builder().setProductId("gem_500").setProductName("500 Gems").setPrice(499));
        // payScreen already took the first intent, so null here means the second pay started
        // nothing.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRefusedRechargeReportsFailure() throws Exception {
        logIn();
        StandInPlayStore.setPaid(true);
        ZYouSDK.getInstance().pay(activity, MtPayInfo.Builder().setProductId("gem_100").setProductName("100 Gems").setPrice(99));
        MTPUsercenterRootAty pay = startNext(MTPUsercenterRootAty.class);
        waitFor(() -> text(pay, "tv_user_charge_total").equals("USD 0.99"));
        // Stopped after the price shows, so the recharge call that follows the paid purchase
        // cannot reach the server, and onBuy reports -1.
        server.stop();
        tapGooglePlay(pay);
        waitFor(() -> events.contains("onBuy(-1)"));
    }

    @Test
    public void aNoticeTheServerRefusedIsSentAgainOnResume() throws Exception {
        MTPUsercenterRootAty pay = payScreen();
        // billingDown makes the server refuse the notice, yet the purchase still reports 0.
        server.billingDown = true;
        StandInPlayStore.setPaid(true);
        tapGooglePlay(pay);
        waitFor(() -> events.contains("onBuy(0)"));
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/mobile/rechargegooglenotify")));
        // The sleep lets the notice call finish off the main thread. The always-true waitFor then
        // runs the looper once, so its result is handled before the flag is read.
        Thread.sleep(300);
        waitFor(() -> true);
        assertFalse(server.orders().values().iterator().next().optBoolean("notified"));

        server.billingDown = false;
        // onResume sends the refused notice again, and this time it is accepted.
        ZYouSDK.getInstance().onResume(activity);
        waitFor(() -> server.orders().values().iterator().next().optBoolean("notified"));
    }

    @Test
    public void topUpListsTheServersAmountsAndWantsAnAmount() throws Exception {
        logIn();
        ZYouSDK.getInstance().showUserCenter(activity);
        MTPUsercenterRootAty uc = startNext(MTPUsercenterRootAty.class);
        click(uc, "ll_user_charge_money");
        waitFor(() -> ((LinearLayout) view(uc, "ll_amount_list")).getChildCount() >= 3);
        // The confirm button stays hidden until an amount is typed.
        assertEquals(View.INVISIBLE, view(uc, "but_sure").getVisibility());
        ((TextView) view(uc, "et_custom_amount")).setText("20000");
        assertEquals(View.VISIBLE, view(uc, "but_sure").getVisibility());
        // Amounts above the limit are cut to 10000: "20000" and "99999999999" both end as "10000".
        // Clearing the field hides the button again.
        assertEquals("10000", text(uc, "et_custom_amount"));
        ((TextView) view(uc, "et_custom_amount")).setText("99999999999");
        assertEquals("10000", text(uc, "et_custom_amount"));
        ((TextView) view(uc, "et_custom_amount")).setText("");
        assertEquals(View.INVISIBLE, view(uc, "but_sure").getVisibility());
    }

    /**
     * Lists two products, registers the listener before asking, then asks for three ids, one of
     * them never listed. waitFor returns on the first call, since success adds all its entries at
     * once.
     */
    private List<String> askPrices() throws Exception {
        logIn();
        List<String> prices = new ArrayList<>();
        ZYouSDK.getInstance().setGoodsInfoListener(new GoodsInfoListener() {
            @Override public void success(ArrayList<String> goodsInfo) { prices.addAll(goodsInfo); }
            @Override public void fail(String message) { prices.add("fail " + message); }
        });
        ZYouSDK.getInstance().getGoodsPrice(activity, new ArrayList<>(Arrays.asList("gem_100", "gem_500", "unknown")));
        waitFor(() -> !prices.isEmpty());
        return prices;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = PlayServicesPresent.class)
    public void theStoreGivesThePricesOfTheProductsItLists() throws Exception {
        List<String> prices = askPrices();
        // Only the two listed ids come back, in the order asked, each as a JSON string with price
        // and price_amount_micros.
        assertEquals(2, prices.size());
        assertEquals("USD 0.99", new JSONObject(prices.get(0)).getString("price"));
        assertEquals(4990000, new JSONObject(prices.get(1)).getLong("price_amount_micros"));
    }

    @Test
    public void withoutPlayServicesTheListenerIsToldSo() throws Exception {
        List<String> prices = askPrices();
        // Without that shadow, the listener gets one fail call with the not_support_GP_pay text
        // and no prices.
        assertEquals(java.util.Collections.singletonList("fail " + activity.getString(R.string.not_support_GP_pay)), prices);
    }
}
