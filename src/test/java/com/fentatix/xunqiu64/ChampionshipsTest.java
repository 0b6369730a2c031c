/*
 * Drives the championship screens through the UI against the stub server: the all, local and
 * followed listings, one championship's detail with its follow button, and the draft and sign-up
 * previews reached from that detail. openLocalDetail is the shared way into the detail. It logs
 * in, opens the listing from discover and waits until the detail has loaded.
 * aRefusedFollowKeepsTheLabel relies on the server refusing the follow once restartStub has run,
 * with the expired-login message seen in the toast.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Championships by mode, their detail, follow toggle and previews. */
public class ChampionshipsTest extends AppTestBase {
    private static final String LOCAL = "重庆城市五人制周赛";
    private static final String OTHER = "北京夜场邀请赛";

    private void openLocalDetail() {
        loggedIn();
        tap("发现");
        tap("赛事");
        waitForText(LOCAL);
        tapIn(LOCAL, "查看详情");
        // Waiting for the player number means the detail's players have arrived before any test
        // taps on the page.
        waitForText("号码：9");
    }

    @Test
    public void theThreeModesListAllLocalAndFollowed() {
        loggedIn();
        tap("发现");
        tap("赛事");
        waitForText(OTHER);
        assertTrue(screenText().contains(LOCAL));
        // The listing opens in all mode, so both championships show before the first mode tap.
        // Local then hides OTHER, and the followed mode shows only OTHER, because LOCAL is not
        // followed in the seed data.
        tap("本地");
        waitForText("本地赛事");
        waitForText(LOCAL);
        assertFalse(screenText().contains(OTHER));
        tap("我的");
        waitForText(OTHER);
        assertFalse(screenText().contains(LOCAL));
    }

    @Test
    public void theDetailShowsMatchesTeamsPlayersAndFollows() {
        openLocalDetail();
        String screen = screenText();
        assertTrue(screen.contains("周末拾光FC vs 山城飞鹰FC"));
        assertTrue(screen.contains("队长：潘文辉"));
        assertTrue(screen.contains("林远航"));
        // Following flips the button to its cancel label, and LOCAL then appears under the
        // followed mode opened next.
        tap("关注赛事");
        waitForText("取消关注");
        tap("我的赛事");
        waitForText(LOCAL);
        tapIn(LOCAL, "查看详情");
        waitForText("号码：9");
        tap("创建赛事安全页");
        tap("生成本地赛事草稿预览");
        waitForText("本地赛事草稿");
        tap("返回赛事列表");
        waitForText(LOCAL);
        tapIn(LOCAL, "查看详情");
        tap("报名/参赛预览");
        waitForText("Championship ID：901");
    }

    @Test
    public void aRefusedFollowKeepsTheLabel() throws Exception {
        openLocalDetail();
        restartStub();
        tap("关注赛事");
        // After the refusal the cancel label must be absent, so the button still offers to follow.
        waitUntil("the refusal", () -> "操作失败：登录已失效，请重新登录".equals(lastToast()));
        assertNull(find("取消关注"));
    }
}
