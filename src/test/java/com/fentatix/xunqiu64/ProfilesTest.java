/*
 * Covers profile pages: the user's own profile with its counts and links, another user's profile
 * with unfollow and follow again, and the page listing following and followers. following fetches
 * the logged-in user's follow list as raw JSON text. The tests check a name in it by substring to
 * confirm that a tap reached the server.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentatix.xunqiu64.net.ApiClient;

import org.junit.Test;

/** My profile, another user's profile with follow and unfollow, follow relations. */
public class ProfilesTest extends AppTestBase {
    private String following() throws Exception {
        // 10001 is the logged-in seed account, as StartTest asserts.
        return ApiClient.getFollowing(activity.session(), 10001).toString();
    }

    @Test
    public void myProfileShowsStoredValuesAndItsRowsOpenTheirPages() throws Exception {
        loggedIn();
        // Following one more user through the API first makes the profile show 2 followed.
        ApiClient.followUser(activity.session(), 10003);
        tap("我");
        waitForText("寻球球员");
        assertTrue(screenText().contains("体重：未设置    地区：重庆"));
        // Each count sits on its own line above its label: 2 followed and 3 followers.
        assertTrue(screenText().contains("2\n关注\n3\n粉丝"));
        tap("我的球队");
        waitForText("角色：队长");
        tap("我");
        waitForText("我的短视频");
        tap("我的短视频");
        waitForText("训练片段：控球热身与传接");
    }

    @Test
    public void aUsersProfileUnfollowsAndFollowsAgain() throws Exception {
        loggedIn();
        activity.showTweets(false);
        waitForText("韩知夏");
        tap("韩知夏");
        // The state shows on the button whichever of the profile and the followers loads first.
        waitForText("取消关注");
        String screen = screenText();
        assertTrue(screen.contains("粉丝 2"));
        assertTrue(screen.contains("周四晚 8 点约球，观音桥球场缺一名前锋。"));
        assertTrue(screen.contains("夜场约球：一脚出球练习"));
        assertFalse(screen.contains("比赛集锦：三脚配合破门"));
        tap("取消关注");
        waitForText("关注状态：已取消关注");
        assertFalse(following().contains("韩知夏"));
        // The follow button is the one beside the refresh button.
        tapIn("刷新主页", "关注");
        waitForText("关注状态：关注成功");
        assertTrue(following().contains("韩知夏"));
    }

    @Test
    public void followRelationsListBothWaysAndOpenProfiles() {
        loggedIn();
        tap("我");
        waitForText("粉丝");
        tap("关注");
        waitForText("陈一鸣");
        String screen = screenText();
        // Both lists share one page, split by the followers heading, so a name's position relative
        // to that heading tells which list it is in.
        int fans = screen.indexOf("\n粉丝\n");
        assertTrue(screen.indexOf("韩知夏") < fans);
        assertTrue(screen.indexOf("林远航") > fans);
        tap("林远航");
        waitForText("只管进球。");
    }
}
