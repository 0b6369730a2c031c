package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fentatix.xunqiu64.net.ApiClient;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules the screens rest on: async delivery and slots, and the server's refusals as shown. */
public class RulesTest extends AppTestBase {
    /**
     * The rules the screens rest on, tested one by one. Async slots keep their screen order
     * whatever order the answers come in. Failures become error cards. A result that comes in
     * after finish is never delivered. The server's refusals of a repeat follow and of a match
     * action for another team are shown to the user.
     */
    @Test
    public void slotsKeepTheirOrderWhenTheSecondAnswerComesFirst() {
        loggedIn();
        // Clearing the content first leaves only the two slots on screen.
        activity.content().removeAllViews();
        CountDownLatch release = new CountDownLatch(1);
        // The first loader blocks on the latch, so the second answer is sure to come in first.
        activity.loadJsonInto("第一段", () -> {
            release.await();
            return new JSONObject();
        }, (slot, json) -> slot.addView(activity.text("first answer", 12, Color.WHITE, false)));
        activity.loadJsonInto("第二段", JSONObject::new, (slot, json) -> slot.addView(activity.text("second answer", 12, Color.WHITE, false)));
        waitForText("second answer");
        // While the first answer is pending, its slot shows its loading label above the second
        // answer.
        assertTrue(screenText().indexOf("第一段...") < screenText().indexOf("second answer"));
        release.countDown();
        waitForText("first answer");
        // Once released, the first answer fills its own slot, which stays above the second.
        assertTrue(screenText().indexOf("first answer") < screenText().indexOf("second answer"));
    }

    @Test
    public void failuresBecomeErrorCardsAndNothingReachesAFinishedActivity() throws Exception {
        loggedIn();
        activity.loadJsonInto("加载甲", () -> {
            throw new IllegalStateException("boom");
        }, (slot, json) -> { });
        activity.loadJson("加载乙", () -> {
            throw new IllegalStateException();
        }, json -> { });
        waitForText("加载甲失败：boom");
        // An exception with no message falls back to its simple class name.
        waitForText("加载乙失败：IllegalStateException");

        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean delivered = new AtomicBoolean();
        // The work is still blocked when the activity finishes, so neither the value nor the error
        // callback may run.
        activity.run(() -> {
            release.await();
            return "late";
        }, value -> delivered.set(true), error -> delivered.set(true));
        activity.finish();
        release.countDown();
        // The sleep lets the background work end after its release, and idle runs anything posted
        // to the main thread, so a false flag means nothing was delivered.
        Thread.sleep(200);
        idle();
        assertFalse(delivered.get());
    }

    @Test
    public void aRepeatFollowIsShownAsAlreadyFollowed() throws Exception {
        loggedIn();
        activity.showTweets(false);
        waitForText("周四晚 8 点约球，观音桥球场缺一名前锋。");
        tapIn("周四晚 8 点约球，观音桥球场缺一名前锋。", "关注");
        waitUntil("the answer", () -> "韩知夏：已关注".equals(lastToast()));
        // The repeat follow adds no second entry, and the list still holds one user.
        assertEquals(1, ApiClient.getFollowing(activity.session(), 10001).getJSONArray("datas").length());
    }

    @Test
    public void aMatchActionForAnotherTeamIsRefused() throws Exception {
        loggedIn();
        tap("发现");
        tap("赛事");
        waitForText("重庆城市五人制周赛");
        tapIn("重庆城市五人制周赛", "查看详情");
        waitForText("周末拾光FC vs 山城飞鹰FC");
        tapIn("周末拾光FC vs 山城飞鹰FC", "查看详情");
        waitForText("报名成员");
        tap("报名");
        // The user is not on this match's team, and the member list of match 304 stays without
        // them.
        waitForText("操作状态：报名失败：你不是该球队成员，不能操作");
        assertFalse(ApiClient.getMatchMembers(activity.session(), 304).toString().contains("潘文辉"));
    }
}
