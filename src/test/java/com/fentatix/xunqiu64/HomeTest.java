/*
 * Exercises the home page: the team, schedule and tweets it loads from the server, in their order,
 * and every entry point on it. reaches taps an entry, waits for the target page, presses back and
 * waits for home again. Each call therefore starts and ends on the home page, so the calls in
 * everyTapReachesItsPage can run one after another in any order.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertTrue;

import com.fentatix.xunqiu64.net.ApiClient;

import org.junit.Test;

/** The home page and where each of its taps leads. */
public class HomeTest extends AppTestBase {
    private void reaches(Runnable tap, String page) {
        tap.run();
        waitForText(page);
        activity.onBackPressed();
        waitForText("球队首页");
    }

    @Test
    public void showsTheServersTeamScheduleAndTweets() throws Exception {
        loggedIn();
        waitForText("山城飞鹰FC 本周训练照常进行。");
        String screen = screenText();
        assertTrue(screen.contains("喜阳阳"));
        assertTrue(screen.contains("寻球五人制训练场"));
        assertTrue(screen.contains("寻球 球衣工场"));
        assertTrue(screen.contains("北京夜舟联队招募门将，周末夜场。"));
        // Team news must sit above the city tweets on the page.
        assertTrue(screen.indexOf("山城飞鹰FC 本周训练") < screen.indexOf("北京夜舟联队招募门将"));
        // An activity created straight through ApiClient after the page has loaded must show up
        // once the home tab is entered again, so the schedule is fetched on each visit.
        ApiClient.createActivity(activity.session(), "201", "夜训：三人传切配合", "2026-12-18T19:00Z", "寻球五人制训练场", "");
        tap("发现");
        tap("寻球");
        waitForText("夜训：三人传切配合");
    }

    @Test
    public void everyTapReachesItsPage() {
        loggedIn();
        waitForText("山城飞鹰FC 本周训练照常进行。");
        // The first two entries are image buttons and are found by their drawable, while the rest
        // are found by their labels.
        reaches(() -> tapImage(R.drawable.icon_teamlist), "队伍和队内活动");
        reaches(() -> tapImage(R.drawable.icon_main_notice), "日程提醒 · 新粉丝");
        reaches(() -> tap("球队日程"), "日程列表");
        reaches(() -> tap("保险"), "保险安全页");
        reaches(() -> tap("邀请"), "邀请球友加入");
        reaches(() -> tap("球员"), "选择球队");
        reaches(() -> tap("数据"), "球队日程统计");
        reaches(() -> tap("队费"), "队费安全页");
        reaches(() -> tap("战术"), "战术安全页");
        reaches(() -> tap("约球广场"), "球队比赛与活动");
        reaches(() -> tap("打卡"), "打卡 / 兑换");
        reaches(() -> tap("查看全部"), "同城");
        reaches(() -> tap("北京夜舟联队招募门将，周末夜场。"), "动态详情");
    }
}
