/*
 * Tests the pages MainActivity builds in code. Apart from the discover loop, each is opened by
 * calling its show method directly rather than by navigating. Each test logs in, renders a page
 * and checks the text it shows from the stub server's seed data. Most tests then tap through to a
 * linked page, a local preview, the clipboard or the activity's stored values.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pages MainActivity draws itself. */
public class PagesTest extends AppTestBase {
    @Test
    public void discoverLeadsToEachEntry() {
        loggedIn();
        // Each row pairs a discover entry label with text that only its target page shows.
        String[][] rows = {{"球场", "球场列表"}, {"赛事", "全部赛事"}, {"约球广场", "球队比赛与活动"}, {"球队", "队伍和队内活动"},
                {"球员", "选择球队"}, {"动态", "同城"}, {"球币", "打卡 / 兑换"}};
        for (String[] row : rows) {
            // Discover is tapped again on every pass because each entry leaves the discover page
            // behind.
            tap("发现");
            waitForText("球场 · 赛事 · 球队");
            tap(row[0]);
            waitForText(row[1]);
        }
    }

    @Test
    public void matchSquareListsTheTeamsMatchesAndCreates() {
        loggedIn();
        activity.showMatchSquare();
        waitForText("夜舟联队 vs 夜航联队");
        assertTrue(screenText().contains("周末传接训练"));
        tap("创建活动");
        waitForText("发起一场球队活动");
    }

    @Test
    public void messagesShowRemindersAndNewFollowers() {
        loggedIn();
        activity.showMessages();
        waitForText("陈一鸣");
        String screen = screenText();
        assertTrue(screen.contains("山城飞鹰FC vs 喜阳阳"));
        assertTrue(screen.contains("周末传接训练"));
        // New followers come under their own heading, below the reminders.
        assertTrue(screen.indexOf("新粉丝") < screen.indexOf("韩知夏"));
        tap("周末传接训练");
        waitForText("日程列表");
    }

    @Test
    public void myTeamsTweetsAndVideosUseTheProfileBlocks() {
        loggedIn();
        activity.showMyTeams();
        waitForText("角色：队长");
        assertTrue(screenText().contains("夜舟联队"));
        activity.showMyTweets();
        // The tweet page states how many tweets it got back, and the seed account has one.
        waitForText("已返回 1 条");
        assertTrue(screenText().contains("山城飞鹰FC 本周训练照常进行。"));
        activity.showMyVideos();
        waitForText("训练片段：控球热身与传接");
        // Only the user's own videos are listed, and another user's highlight stays out.
        assertFalse(screenText().contains("比赛集锦：三脚配合破门"));
    }

    @Test
    public void teamPlayersOpenTheChosenTeam() {
        loggedIn();
        activity.showTeamPlayers();
        // Each team row holds its name, member count, role and ID on separate lines, and it is
        // matched and tapped as one whole text.
        waitForText("夜舟联队\n2 人 · 队员 · ID 202");
        tap("夜舟联队\n2 人 · 队员 · ID 202");
        waitForText("我的角色：队员\n成员：2 人\n球队 ID：202");
        tap("返回");
        waitForText("山城飞鹰FC\n4 人 · 队长 · ID 201");
        tap("山城飞鹰FC\n4 人 · 队长 · ID 201");
        waitForText("我的角色：队长");
        tap("球队日程");
        waitForText("日程列表");
    }

    @Test
    public void teamDataCountsTheSchedule() {
        loggedIn();
        activity.showTeamData();
        // All counts derive from the schedule: 3 entries split into 2 matches and 1 activity, with
        // 3 sign-ups across them.
        waitForText("日程：3 条\n比赛：2 场\n活动：1 场\n报名人次：3");
    }

    @Test
    public void safePagesPreviewTheirInputLocally() {
        loggedIn();
        activity.showTeamFund();
        type("本次队费金额（元）", "300");
        tap("生成本地预览");
        waitForText("300\n状态：仅本地预览，未提交。");
        activity.showTacticalBoard();
        tap("生成本地预览");
        // With nothing typed, the tactical preview shows the empty-field placeholder.
        waitForText("未填写\n状态：仅本地预览，未提交。");
        activity.showInsurance();
        type("投保人数", "12");
        tap("生成本地预览");
        waitForText("保险预览");
        assertTrue(screenText().contains("12\n状态"));
    }

    @Test
    public void inviteNamesTheUserAndFirstTeamAndCopies() {
        loggedIn();
        activity.showInvite();
        waitForText("复制邀请文案");
        tap("复制邀请文案");
        // The copied text is built from the user ID 10001 and the first team's name.
        assertEquals("我在寻球踢球（用户 ID：10001），邀请你加入「山城飞鹰FC」一起约球！", clipboard());
    }

    @Test
    public void settingsSaveProfileValuesResetOnboardingAndLogOut() {
        loggedIn();
        activity.showSettings();
        type("昵称", "文辉");
        type("身高", "178 cm");
        tap("保存资料");
        // The toast is read at once, and the activity's name is already updated, so saving is
        // immediate.
        assertEquals("资料已保存", lastToast());
        assertEquals("文辉", activity.profileName());
        tap("我");
        waitForText("身高：178 cm");
        assertTrue(screenText().contains("文辉"));
        activity.showSettings();
        tap("重新设置偏好");
        waitForText("开始使用");
        activity.showSettings();
        tap("退出登录");
        // Logging out returns to the phone login page and leaves the session logged out.
        waitForText("手机号登录");
        assertFalse(activity.session().isLoggedIn());
    }
}
