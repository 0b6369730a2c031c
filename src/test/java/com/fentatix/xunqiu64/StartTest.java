/*
 * Covers start-up and login: the seed account logs in and the header switches to the server's
 * team, the stored session's token and device ID survive destroying and relaunching the activity,
 * a wrong password shows the server's message, and an empty field is refused on the client before
 * any login starts.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, log in, and the stored session. */
public class StartTest extends AppTestBase {
    @Test
    public void logsInWithTheSeedAccountAndShowsTheTeamFromTheServer() {
        loggedIn();
        // The header shows 海淀北翼FC until the server's team list arrives.
        waitForText("山城飞鹰FC");
        // Login sets the seed account's user ID and the client version on the session.
        assertEquals("10001", activity.session().userId);
        assertEquals("1.0", activity.session().version);
    }

    @Test
    public void aStoredSessionSurvivesARestart() {
        loggedIn();
        String token = activity.session().token;
        String deviceId = activity.session().deviceId;
        // The whole activity is torn down, so the relaunched one can only get the session from
        // storage.
        controller.pause().stop().destroy();
        launch();
        waitForText("山城飞鹰FC");
        assertEquals(token, activity.session().token);
        assertEquals(deviceId, activity.session().deviceId);
        assertFalse(screenText().contains("手机号登录"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        launch();
        type("手机号", "13800000001");
        type("密码", "wrong");
        tap("登录");
        // The server's own error text is shown, and the session stays logged out.
        waitForText("手机号或密码错误");
        assertFalse(activity.session().isLoggedIn());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() {
        launch();
        type("手机号", "13800000001");
        tap("登录");
        // The toast is there at once with no loading text, so the empty password is refused before
        // any request.
        assertEquals("请输入手机号和密码", lastToast());
        assertFalse(screenText().contains("正在登录"));
        assertTrue(screenText().contains("手机号登录"));
    }
}
