/*
 * Covers the onboarding choices, first after a fresh login with the seed phone number and password
 * and again from the profile's settings. choose picks a city, an identity and an interest,
 * confirms them and waits for the home page. The tests then read the choices back through the
 * activity's getters, the profile summary line and the video list's filter colour.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

/** Onboarding after the first login and again from the profile. */
public class OnboardingTest extends AppTestBase {
    private void choose(String city, String identity, String interest) {
        waitForText("开始使用");
        tap(city);
        tap(identity);
        tap(interest);
        tap("开始使用");
        waitForText("球队首页");
    }

    @Test
    public void theChoicesAreStoredAndReadBack() {
        launch();
        type("手机号", "13800000001");
        type("密码", "xunqiu123");
        tap("登录");
        choose("北京", "队长", "球队管理");
        assertEquals("北京", activity.onboardingCity());
        assertEquals("队长", activity.onboardingIdentity());
        assertEquals("球队管理", activity.onboardingInterest());
        tap("我");
        waitForText("北京 · 队长 · 偏好 球队管理");
        // VideoScreen opens on the filter that matches the interest.
        tap("视频");
        waitForText("列表");
        tap("列表");
        waitForText("列表 / 筛选");
        // The team filter is drawn in the highlight colour rgb(246, 196, 61) because the
        // team-management interest was picked.
        assertEquals(Color.rgb(246, 196, 61), find("球队").getCurrentTextColor());
    }

    @Test
    public void theProfileSettingStartsItAgain() {
        loggedIn();
        tap("我");
        waitForText("个人能力");
        // Settings on the profile reopens onboarding, so choose can run again without logging in a
        // second time.
        tap("设置");
        choose("成都", "球迷", "约球活动");
        assertEquals("成都", activity.onboardingCity());
        tap("我");
        waitForText("成都 · 球迷 · 偏好 约球活动");
    }
}
