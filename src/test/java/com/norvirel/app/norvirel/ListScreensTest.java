/*
 * Drives the paged list screens against the data in the backend package, checking how each screen
 * adds pages as its list is scrolled to the end. scrollToEnd calls the list's own scroll listener
 * directly instead of scrolling. Because of that, the tests wait on adapter counts or on the
 * screens' "loading" config values rather than on views. The first two tests change API_URL to
 * make a page request fail and then put it back, so the same page is requested again against the
 * working backend.
 */
package com.norvirel.app.norvirel;

import android.widget.AbsListView;
import android.widget.ListView;

import com.solveza.android.xframe.XSystem;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ListScreensTest extends Host {
    /** Scrolls the list to its end and lets it settle, as a fling to the bottom does. */
    static void scrollToEnd(ListView list) {
        // ListView has no getter for its scroll listener, so the private field is read through
        // reflection. The screen must already have set a listener, or the calls below fail on
        // null.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        // Reports the last row as the first visible one, with one row visible out of count. For a
        // ten-row page that is onScroll(list, 9, 1, 10), which is what the list reports when the
        // last row is in view. Sending SCROLL_STATE_IDLE afterwards mimics a fling coming to rest.
        listener.onScroll(list, count - 1, 1, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void banksLoadTheNextPageAtTheEndAndStopAfterAShortPage() throws Exception {
        BanksActivity banks = open(BanksActivity.class);
        // The adapter is checked for null first because the list exists before its first page has
        // arrived; the first page holds 10 rows.
        waitFor(() -> banks.listview.getAdapter() != null && banks.listview.getAdapter().getCount() == 10);
        scrollToEnd(banks.listview);
        // The second page adds only 4 rows. After the next scroll and settle(), the count stays at
        // 14 and postPage reads 3.
        waitFor(() -> banks.listview.getAdapter().getCount() == 14);
        scrollToEnd(banks.listview);
        settle();
        assertEquals(14, banks.listview.getAdapter().getCount());
        assertEquals(3, banks.postPage);

        // The view for the last row (index 13) is built fresh from the adapter and clicked; the
        // started screen's params carry the bank name and "14".
        banks.listview.getAdapter().getView(13, null, banks.listview).performClick();
        assertArrayEquals(new String[]{"中国银行", "14"}, started(banks).getStringArrayExtra("params"));
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        BanksActivity banks = open(BanksActivity.class);
        waitFor(() -> banks.listview.getAdapter() != null && banks.listview.getAdapter().getCount() == 10);
        Object api = XSystem.data.get("API_URL");
        // Requests to this URL fail, as the timeout confirmation shows. The saved value is
        // restored before the next scroll, so the retry reaches the backend.
        XSystem.data.put("API_URL", "http://127.0.0.1:1");
        scrollToEnd(banks.listview);
        confirm("请求超时");
        XSystem.data.put("API_URL", api);
        scrollToEnd(banks.listview);
        // Getting 14 rows after the retry shows that the failed page was requested again and not
        // skipped.
        waitFor(() -> banks.listview.getAdapter().getCount() == 14);

        // Every paged list takes the next scroll again once its request has failed.
        login("13800000001");
        // All four screens load with the failing URL. The wait ends only when every one of them
        // has set its "loading" value back to "0".
        XSystem.data.put("API_URL", "http://127.0.0.1:1");
        AgentActivity agents = open(AgentActivity.class);
        AssetActivity asset = open(AssetActivity.class);
        CardProgressActivity progress = open(CardProgressActivity.class);
        // CardsActivity takes the bank name and a bank id as its string params.
        CardsActivity cards = open(CardsActivity.class, "招商银行", "1");
        waitFor(() -> "0".equals(agents.config.get("loading")) && "0".equals(asset.config.get("loading"))
                && "0".equals(progress.config.get("loading")) && "0".equals(cards.config.get("loading")));
    }

    @Test
    public void cardsOfOneBankOpenTheApplyFormAndTheShareScreen() throws Exception {
        CardsActivity cards = open(CardsActivity.class, "招商银行", "1");
        ListView list = find(cards.getWindow().getDecorView(), ListView.class);
        // This bank has two cards in the backend data; the heading combines the bank name with a
        // fixed suffix.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("招商银行 - 办卡中心", text(cards, "招商银行 - 办卡中心").getText().toString());
        ((android.view.ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0).performClick();
        assertArrayEquals(new String[]{"102"}, started(cards).getStringArrayExtra("params"));
        nav(cards, 2).performClick();
        assertEquals(ShareCardActivity.class.getName(), started(cards).getComponent().getClassName());
    }

    @Test
    public void cardProgressToggleKeepsOnlyApplicationsInProgress() throws Exception {
        login("13800000001");
        CardProgressActivity progress = open(CardProgressActivity.class);
        // The logged-in member has four applications, and the first one's result is "已提交".
        waitFor(() -> progress.listview.getAdapter() != null && progress.arraylist.size() == 4);
        assertEquals("已提交", progress.arraylist.get(0).result);
        // After the toggle two entries remain. The second reads "审核中" and shows getMoney as
        // "90.00", with two decimals.
        nav(progress, 2).performClick();
        waitFor(() -> progress.arraylist.size() == 2);
        assertEquals("审核中", progress.arraylist.get(1).result);
        assertEquals("90.00", progress.arraylist.get(1).getMoney);
    }

    @Test
    public void agentsListTheMembersInvited() throws Exception {
        login("13800000001");
        AgentActivity agents = open(AgentActivity.class);
        // The phone field holds both the invited member's number and the membership label; amount
        // has two decimals.
        waitFor(() -> agents.arraylist.size() == 2);
        assertTrue(agents.arraylist.get(0).phone.contains("13800000002"));
        assertTrue(agents.arraylist.get(0).phone.contains("钻石会员"));
        assertEquals("75.00", agents.arraylist.get(0).amount);
    }

    @Test
    public void fundFlowLabelsEachTypeWithASignedAmountInYuan() throws Exception {
        login("13800000001");
        AssetActivity asset = open(AssetActivity.class);
        // Names are wrapped in a font tag. Amounts carry a sign and one decimal, so -30 becomes
        // "-30.0" and 120 becomes "+120.0"; the third entry uses the icon "icon-card".
        waitFor(() -> asset.arraylist.size() == 3);
        assertEquals("<font>余额提现</font>", asset.arraylist.get(0).name);
        assertEquals("-30.0", asset.arraylist.get(0).amount);
        assertEquals("<font>其他记录</font>", asset.arraylist.get(1).name);
        assertEquals("+120.0", asset.arraylist.get(2).amount);
        assertEquals("icon-card", asset.arraylist.get(2).iconName);
    }
}
