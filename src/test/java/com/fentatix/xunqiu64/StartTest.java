package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void logsInWithTheSeedAccountAndShowsTheTeamFromTheServer() {
        loggedIn();
        // The header shows 海淀北翼FC until the server's team list arrives.
        waitForText("山城飞鹰FC");
        assertEquals("10001", activity.session().userId);
    }
}
