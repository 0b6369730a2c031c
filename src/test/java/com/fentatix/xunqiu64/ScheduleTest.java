/*
 * Covers the schedule: filtering by team, creating an activity with picked or quick times, and the
 * match detail actions of sign-up, leave with a reason, pending, check-in, cancel and the result
 * and lineup pages. openMatch logs in, opens a schedule entry's detail and waits for its members
 * section. members reads one member list of a match back from the server as JSON text. Most tests
 * pair a tap with such a read, so both the screen and the server state are checked. Refusal cases
 * use restartStub and check that the shown status is unchanged.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.fentatix.xunqiu64.net.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The schedule, creating an activity and the match detail actions. */
public class ScheduleTest extends AppTestBase {
    private void openMatch(String title) {
        loggedIn();
        activity.showSchedule();
        waitForText(title);
        tapIn(title, "查看详情");
        waitForText("报名成员");
    }

    /** The names the server lists for the match under the key. */
    private String members(int matchId, String key) throws Exception {
        return ApiClient.getMatchMembers(activity.session(), matchId).getJSONArray(key).toString();
    }

    @Test
    public void theTeamFilterShowsOneTeamsMatches() {
        loggedIn();
        activity.showSchedule();
        waitForText("夜舟联队 vs 夜航联队");
        assertTrue(screenText().contains("周末传接训练"));
        // Tapping a team name filters the schedule to that team and hides the activity entry.
        // All/default brings it back.
        tap("夜舟联队");
        waitForText("夜舟联队 日程");
        assertTrue(screenText().contains("夜舟联队 vs 夜航联队"));
        assertFalse(screenText().contains("周末传接训练"));
        tap("全部/默认");
        waitForText("周末传接训练");
    }

    @Test
    public void createsAnActivityWithPickedDateAndTime() throws Exception {
        loggedIn();
        activity.showSchedule();
        tap("创建活动");
        // The form preselects the first team, whose ID is 201.
        waitForText("已选择：山城飞鹰FC（ID 201）");
        tap("选择日期");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January, giving 2027-01-09.
        date.updateDate(2027, 0, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the dialog's listener update the form before the time dialog opens.
        idle();
        tap("选择时间");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picked date and time are joined into one string with a T and a trailing Z.
        waitForText("2027-01-09T18:30Z");
        type("活动标题", "新年热身赛");
        tap("发布活动");
        waitForText("新年热身赛\n时间：2027-01-09T18:30Z");
        tap("活动详情");
        waitForText("说明：64位客户端创建活动测试");
        assertTrue(screenText().contains("当前状态：未报名"));
        tap("报名");
        waitForText("当前状态：已报名");
        // The created activity is read back under ID 305.
        assertTrue(members(305, "signUpMembers").contains("潘文辉"));
        type("请假原因，点击“请假/取消”时提交", "加班");
        tap("请假/取消");
        waitForText("潘文辉：加班");
        // The leave list stores the reason with the member, and it is checked as raw JSON.
        assertTrue(members(305, "leaveMembers").contains("\"reason\":\"加班\""));
        activity.showSchedule();
        waitForText("新年热身赛");
    }

    @Test
    public void theQuickTimesFillTheTimeField() {
        loggedIn();
        activity.showCreateActivity();
        tap("明晚 20:00");
        // Only the time part is checked, because the date part depends on the current day.
        assertTrue(screenText().contains("T20:00Z"));
        tap("周末 16:00");
        assertTrue(screenText().contains("T16:00Z"));
    }

    @Test
    public void signUpLeaveWithReasonAndPendingMoveTheUser() throws Exception {
        openMatch("周末传接训练");
        assertTrue(screenText().contains("当前状态：未报名"));
        tap("报名");
        waitForText("当前状态：已报名");
        assertTrue(members(302, "signUpMembers").contains("潘文辉"));
        // The shown count rises to 2 with the user's sign-up.
        waitForText("已报名 2 人");
        type("请假原因，点击“请假/取消”时提交", "脚踝扭伤");
        tap("请假/取消");
        waitForText("潘文辉：脚踝扭伤");
        assertTrue(members(302, "leaveMembers").contains("\"reason\":\"脚踝扭伤\""));
        // Leave takes the user out of the sign-up list, and pending then moves them once more.
        assertFalse(members(302, "signUpMembers").contains("潘文辉"));
        tap("待定");
        waitForText("当前状态：待定");
        assertTrue(members(302, "pendingMembers").contains("潘文辉"));
    }

    @Test
    public void aRefusedSignUpChangesNothing() throws Exception {
        openMatch("周末传接训练");
        restartStub();
        tap("报名");
        waitForText("操作状态：报名失败：登录已失效，请重新登录");
        // The status keeps its not-signed-up value after the refusal.
        assertTrue(screenText().contains("当前状态：未报名"));
    }

    @Test
    public void checkInAndCancelReachTheServer() throws Exception {
        openMatch("山城飞鹰FC vs 喜阳阳");
        tap("签到");
        waitUntil("check-in", () -> "签到成功".equals(lastToast()));
        // Check-in raises the main-team attendance count from 0 to 1, and cancel brings it back to
        // 0.
        assertEquals(1, ApiClient.getUserInfo(activity.session()).getJSONObject("data").getInt("mainTeamAttendCount"));
        tap("取消签到");
        waitUntil("cancel", () -> "已取消签到".equals(lastToast()));
        assertEquals(0, ApiClient.getUserInfo(activity.session()).getJSONObject("data").getInt("mainTeamAttendCount"));
    }

    @Test
    public void lineupEventsAndResultPreview() {
        loggedIn();
        activity.showSchedule();
        // No idle between the clicks: the detail is left before any of its answers is handled, and
        // its members load into the left page, not under the result page.
        near("山城飞鹰FC vs 喜阳阳", "查看详情").performClick();
        // The detail's container is kept, found through its loading label, so its children can
        // still be counted after the page is left.
        LinearLayout detail = (LinearLayout) find("加载日程详情...").getParent();
        find("赛后结果").performClick();
        // Waits until the left detail's answers have landed in the kept container, which then has
        // two children.
        waitUntil("the left page's members", () -> detail.getChildCount() == 2);
        // None of that lands on the result page now shown.
        assertFalse(screenText().contains("报名成员"));
        type("主队比分", "3");
        tap("生成本地赛果预览");
        // Only the home score was typed, so the away score shows as 0. The preview is a toast and
        // nothing is sent.
        assertEquals("赛果预览：3 - 0（未提交）", lastToast());
        tap("返回日程详情");
        waitForText("报名成员");
        tap("阵容 / 排行 / 事件");
        waitForText("林远航 · 进球");
        assertTrue(screenText().contains("韩知夏 · 黄牌"));
        assertTrue(screenText().contains("待定 1 人"));
    }
}
