/*
 * Builds the schedule screens from plain Android views: a team-filtered schedule list, a match
 * detail page with sign-up, pending, leave and check-in actions, a local-only result preview, a
 * lineup and events page, and a form that creates an activity. Each screen clears host.content()
 * and rebuilds it, and network work goes through Host.run or Host.loadJsonInto with ApiClient
 * calls whose callbacks fill in views. The JSON object for a match is passed from page to page,
 * and the action handlers write their results into it before rebuilding the detail page, so it
 * serves as the local copy of that match. selectedTeamId and selectedTeamName hold the current
 * filter and also supply the team ID when a match object has none. Server fields are read through
 * firstString, firstInt and firstArray, which try several alternative key names in order.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleScreen {

    /**
     * Callbacks the owning screen supplies: the session, the content container that every page
     * here clears and refills, layout-param and view factories, and helpers that run work off the
     * UI thread and hand back the parsed JSON.
     */
    public interface Host {
        AuthSession session();
        LinearLayout content();
        LinearLayout.LayoutParams full();
        LinearLayout.LayoutParams withTop(int topDp);
        void setHeader(String title, String subtitle);
        TextView section(String titleText);
        LinearLayout card();
        View cardText(String title, String body);
        TextView text(String value, int sizeSp, int color, boolean bold);
        int dp(int value);
        void toast(String text);
        void loadJson(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk render);
        /**
         * Used for every list and detail load here; the render callback receives a slot layout to
         * add views to, together with the parsed response.
         */
        void loadJsonInto(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot render);
        /**
         * Same as the three-argument form but takes a target layout; addMatchMembers uses it so
         * that member cards can go into a caller-chosen container.
         */
        void loadJsonInto(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot render, LinearLayout slot);
        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail);
        String fallback(String value, String fallback);
    }

    private final Activity activity;
    private final Host host;
    /**
     * Team filter for the schedule list; 0 or less means no filter. teamIdOf also falls back to it
     * when a match object carries no team ID.
     */
    private int selectedTeamId;
    /**
     * Kept non-null so that the isEmpty() checks in the header and section titles never see null.
     */
    private String selectedTeamName = "";

    /**
     * Holds the activity as the Context for every view and dialog it creates, and the host for all
     * content and network access.
     */
    public ScheduleScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Entry point that clears any team filter; the detail and creation pages also return here, so
     * going back always resets the filter.
     */
    public void showSchedule() {
        showScheduleForTeam(0, "");
    }

    /**
     * Stores the filter first because the async render callbacks read selectedTeamName and
     * selectedTeamId later, when their responses arrive. It wipes the content, adds the create
     * button, and then starts two independent loads: the user's teams (for the filter row) and the
     * schedule list for the chosen team.
     */
    private void showScheduleForTeam(int teamId, String teamName) {
        selectedTeamId = teamId;
        // A null name becomes "" so that the header falls back to the generic subtitle instead of
        // failing.
        selectedTeamName = teamName == null ? "" : teamName;
        host.setHeader("日程", selectedTeamName.isEmpty() ? "球队日程" : selectedTeamName);
        host.content().removeAllViews();
        Button createButton = new Button(activity);
        createButton.setText("创建活动");
        createButton.setOnClickListener(v -> showCreateActivity());
        styleLegacyButton(createButton, true);
        host.content().addView(createButton, host.full());
        host.loadJsonInto("加载我的球队", () -> ApiClient.getMyTeams(host.session()), (slot, json) -> {
            JSONArray arr = json.optJSONArray("datas");
            slot.addView(host.section("球队筛选"));
            // With no teams the filter row is not built, and the list load still runs without a
            // team, so the user sees the general schedule.
            if (arr == null || arr.length() == 0) {
                slot.addView(legacyInfoCard("暂无球队", "当前账号没有读取到球队，将显示公开日程。"));
                return;
            }
            addTeamFilterButtons(slot, arr);
        });
        loadScheduleList(selectedTeamId);
    }

    /**
     * Picks the endpoint on the background thread: a positive teamId loads that team's schedule,
     * otherwise the general schedule is requested with 30 as its argument. The render callback
     * reads selectedTeamName when the response arrives, not when the load starts. Each entry that
     * is a JSON object becomes a matchCard with a detail button; other entries are skipped.
     */
    private void loadScheduleList(int teamId) {
        host.loadJsonInto("加载日程", () -> {
            AuthSession session = host.session();
            if (teamId > 0) return ApiClient.getTeamSchedule(session, teamId);
            return ApiClient.getSchedule(session, 30);
        }, (slot, json) -> {
            JSONArray arr = json.optJSONArray("datas");
            slot.addView(host.section(selectedTeamName.isEmpty() ? "日程列表" : selectedTeamName + " 日程"));
            if (arr == null || arr.length() == 0) {
                slot.addView(legacyInfoCard("暂无日程", "当前账号没有可显示的比赛或活动。"));
                // optString yields "" when the key is absent, so the extra card appears only when
                // the response carries a team ID other than "0".
                String teamIdValue = json.optString("teamId");
                if (!teamIdValue.isEmpty() && !"0".equals(teamIdValue)) {
                    slot.addView(legacyInfoCard("当前球队", "已读取到球队 ID：" + teamIdValue + "\n可以先创建一条活动，再回到这里验证是否进入日程。"));
                }
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) slot.addView(matchCard(item, true));
            }
        });
    }

    /**
     * Builds one horizontal row of equal-width buttons (weight 1, width 0): a reset button plus at
     * most two team buttons. The button matching selectedTeamId gets the primary style and a
     * selected prefix. A team whose extracted ID is 0 or less gets a disabled button. Example:
     * five teams give the reset button, buttons for teams 0 and 1, and a card reporting all 5.
     */
    private void addTeamFilterButtons(LinearLayout slot, JSONArray arr) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
        row.setBackgroundColor(Color.rgb(45, 45, 45));
        Button allButton = new Button(activity);
        allButton.setText(selectedTeamId <= 0 ? "默认日程" : "全部/默认");
        allButton.setOnClickListener(v -> showScheduleForTeam(0, ""));
        styleLegacyButton(allButton, selectedTeamId <= 0);
        LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        allParams.setMargins(0, 0, host.dp(8), 0);
        row.addView(allButton, allParams);
        // Caps the team buttons at two so the row keeps three equal columns; an array of one team
        // gives a count of 1.
        int count = Math.min(2, arr.length());
        for (int i = 0; i < count; i++) {
            final JSONObject team = arr.optJSONObject(i);
            final int teamId = extractTeamId(team);
            final String teamName = extractTeamName(team);
            Button button = new Button(activity);
            button.setText(teamId == selectedTeamId ? "已选：" + teamName : teamName);
            button.setEnabled(teamId > 0);
            button.setOnClickListener(v -> showScheduleForTeam(teamId, teamName));
            styleLegacyButton(button, teamId == selectedTeamId);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, host.dp(44), 1);
            // Only the last button skips the right margin, so the gaps are 8dp between buttons and
            // none at the row's right edge.
            if (i < count - 1) params.setMargins(0, 0, host.dp(8), 0);
            row.addView(button, params);
        }
        slot.addView(row, host.full());
        if (arr.length() > count) slot.addView(legacyInfoCard("更多球队", "当前账号有 " + arr.length() + " 支球队；此阶段先展示前两支常用球队，后续球队页会展开完整列表。"));
    }

    /**
     * Builds a card with the title on one line and a meta line of time, then pitch and type label
     * on a second line, each with a fallback when blank. canDetail is false on the detail page
     * itself, so that card carries no button that would reopen the same page. The item is captured
     * by the click listener, and the match ID is read from it at click time.
     */
    public View matchCard(JSONObject item, boolean canDetail) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(15), host.dp(12), host.dp(15), host.dp(12));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        card.addView(host.text(matchTitle(item), 15, Color.rgb(232, 232, 232), false), host.full());
        TextView meta = host.text(host.fallback(firstString(item, "matchTime", "time", "startTime"), "未设置") + "\n" + host.fallback(matchPitch(item), "暂无场地") + " · " + matchTypeLabel(firstString(item, "matchType", "type")), 12, Color.rgb(170, 170, 170), false);
        meta.setPadding(0, host.dp(10), 0, 0);
        card.addView(meta, host.full());
        if (canDetail) {
            Button detail = new Button(activity);
            detail.setText("查看详情");
            detail.setOnClickListener(v -> showMatchDetail(matchIdOf(item), item));
            styleLegacyButton(detail, true);
            card.addView(detail, host.withTop(10));
        }
        // Layout params are set on the card itself because callers add it with addView(view) and
        // no params; the 8dp bottom margin spaces stacked cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Shared look for every button here: primary means a yellow fill with dark text, otherwise a
     * dark fill with light text and a lighter border. Padding is zeroed so that labels fit the
     * fixed 44dp-high row buttons.
     */
    private void styleLegacyButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(primary ? Color.rgb(35, 35, 35) : Color.rgb(210, 210, 210));
        int fill = primary ? Color.rgb(246, 196, 61) : Color.rgb(51, 50, 52);
        int stroke = primary ? Color.rgb(246, 196, 61) : Color.rgb(78, 78, 78);
        button.setBackground(UiKit.rounded(activity, fill, 4, stroke));
    }

    /**
     * Creates a styled button wired to the listener; used only for the two fallback actions on the
     * detail page when the match ID is invalid.
     */
    private Button actionButton(String text, View.OnClickListener listener, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        styleLegacyButton(button, primary);
        return button;
    }

    /**
     * Rebuilds the whole detail page from base, which is also the object the action handlers
     * change, so calling it again after an action shows the updated local state. With a matchId of
     * 0 or less it shows only navigation buttons and makes no requests. Otherwise it lays out the
     * reason field, the status line, two rows of three actions and a lineup button, then loads the
     * server detail and the member list into a slot.
     */
    public void showMatchDetail(int matchId, JSONObject base) {
        host.setHeader("日程详情", "Match ID: " + matchId);
        host.content().removeAllViews();
        host.content().addView(legacyInfoCard(matchTitle(base), host.fallback(matchPitch(base), "暂无场地") + "\n报名、待定或查看成员。"));
        host.content().addView(matchCard(base, false));
        if (matchId <= 0) {
            host.content().addView(legacyInfoCard("无法读取详情", "这条日程没有返回有效的 matchId。"));
            host.content().addView(actionButton("返回日程列表", v -> showSchedule(), true), host.withTop(8));
            host.content().addView(actionButton("创建一条测试活动", v -> showCreateActivity(), false), host.withTop(8));
            return;
        }
        host.content().addView(legacyInfoCard("日程操作", "确认能到场就报名，临时不确定可以先设为待定；返回日程后仍能继续筛选队伍和日期。"));
        EditText reasonInput = new EditText(activity);
        reasonInput.setHint("请假原因，点击“请假/取消”时提交");
        reasonInput.setSingleLine(true);
        // Pre-fills the reason from whatever reason the match already holds, else a default text;
        // toggleSignup reads this field's text at click time and sends it only when taking leave.
        reasonInput.setText(host.fallback(firstString(base, "leaveReason", "reason", "matchMemberReason"), "临时有事，请假一次"));
        UiKit.styleInput(activity, reasonInput);
        host.content().addView(reasonInput, host.withTop(8));
        host.content().addView(legacyInfoCard("当前参与状态", participationState(base)));
        // One label shared by every action button, so the last action's outcome is what it shows.
        TextView actionStatus = host.text("操作状态：等待操作。", 13, Color.rgb(170, 170, 170), false);
        actionStatus.setPadding(0, host.dp(6), 0, host.dp(6));
        host.content().addView(actionStatus, host.full());
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        Button signupButton = new Button(activity);
        applySignupButton(signupButton, base);
        // The reason text is read when the button is tapped, not when the page is built, so edits
        // made after the page appears are sent.
        signupButton.setOnClickListener(v -> toggleSignup(matchId, base, reasonInput.getText().toString(), signupButton, actionStatus));
        LinearLayout.LayoutParams signupParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        signupParams.setMargins(0, 0, host.dp(8), 0);
        actionRow.addView(signupButton, signupParams);
        Button pendingButton = new Button(activity);
        pendingButton.setText("待定");
        pendingButton.setOnClickListener(v -> pendingMatch(matchId, base, pendingButton, actionStatus));
        styleLegacyButton(pendingButton, false);
        LinearLayout.LayoutParams pendingParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        pendingParams.setMargins(0, 0, host.dp(8), 0);
        actionRow.addView(pendingButton, pendingParams);
        Button backButton = new Button(activity);
        backButton.setText("返回日程");
        backButton.setOnClickListener(v -> showSchedule());
        styleLegacyButton(backButton, false);
        actionRow.addView(backButton, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actionRow, host.withTop(10));
        LinearLayout secondActionRow = new LinearLayout(activity);
        secondActionRow.setOrientation(LinearLayout.HORIZONTAL);
        Button attendButton = new Button(activity);
        attendButton.setText("签到");
        attendButton.setOnClickListener(v -> attendMatch(matchId, base, false, attendButton, actionStatus));
        styleLegacyButton(attendButton, true);
        LinearLayout.LayoutParams attendParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        attendParams.setMargins(0, 0, host.dp(8), 0);
        secondActionRow.addView(attendButton, attendParams);
        Button attendCancelButton = new Button(activity);
        attendCancelButton.setText("取消签到");
        attendCancelButton.setOnClickListener(v -> attendMatch(matchId, base, true, attendCancelButton, actionStatus));
        styleLegacyButton(attendCancelButton, false);
        LinearLayout.LayoutParams cancelAttendParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        cancelAttendParams.setMargins(0, 0, host.dp(8), 0);
        secondActionRow.addView(attendCancelButton, cancelAttendParams);
        Button resultButton = new Button(activity);
        resultButton.setText("赛后结果");
        resultButton.setOnClickListener(v -> showMatchResultSafe(matchId, base));
        styleLegacyButton(resultButton, false);
        secondActionRow.addView(resultButton, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(secondActionRow, host.withTop(8));
        Button lineupButton = new Button(activity);
        lineupButton.setText("阵容 / 排行 / 事件");
        lineupButton.setOnClickListener(v -> showLineupAndRanking(matchId, base));
        styleLegacyButton(lineupButton, false);
        host.content().addView(lineupButton, host.withTop(8));
        host.loadJsonInto("加载日程详情", () -> ApiClient.getMatchDetail(host.session(), matchId), (slot, json) -> {
            JSONObject data = json.optJSONObject("data");
            // Some responses wrap the match in "data" and some return it at the top level; this
            // accepts both shapes.
            if (data == null) data = json;
            slot.addView(legacyInfoCard("详情", matchBody(data) + "\n报名人数：" + firstInt(data, "signUpCount", "applyCount", "memberCount") + "\n状态：" + host.fallback(firstString(data, "teamAStatus", "status", "matchStatus"), "未知") + "\n说明：" + host.fallback(firstString(data, "description", "desc", "matchDesc", "matchDescription"), "暂无说明")));
            // Members are loaded only after the detail arrives and are rendered into the same
            // slot, below the detail card.
            addMatchMembers(slot, matchId);
        });
    }

    /**
     * Builds the creation form with defaults already filled in (title, time of tomorrow 20:00,
     * pitch, description), then asynchronously fills the team ID from the first team the account
     * returns. Quick buttons and date/time pickers all write the same time pattern into the time
     * field. Publishing reads every field when the button is tapped, so edits made while the team
     * lookup is running are kept.
     */
    public void showCreateActivity() {
        host.setHeader("创建活动", "先按活动类型创建，避免队长权限卡住");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("发起一场球队活动", "普通队员也可以创建 matchType=128 的活动；正式比赛和赛事创建后续单独接入。\n先确认球队 ID，再填写标题、时间、场地和说明。"));

        EditText teamIdInput = new EditText(activity);
        teamIdInput.setHint("球队 ID，自动读取失败时可手动填写");
        teamIdInput.setSingleLine(true);
        teamIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        UiKit.styleInput(activity, teamIdInput);
        host.content().addView(teamIdInput, host.full());
        TextView teamStatus = host.text("正在读取我的球队...", 13, Color.rgb(107, 114, 128), false);
        teamStatus.setPadding(0, host.dp(8), 0, host.dp(8));
        host.content().addView(teamStatus, host.full());

        EditText titleInput = new EditText(activity);
        titleInput.setHint("活动标题");
        titleInput.setSingleLine(true);
        titleInput.setText("64位客户端活动测试");
        UiKit.styleInput(activity, titleInput);
        host.content().addView(titleInput, host.full());

        EditText timeInput = new EditText(activity);
        timeInput.setHint("时间：yyyy-MM-dd'T'HH:mm'Z'");
        timeInput.setSingleLine(true);
        timeInput.setInputType(InputType.TYPE_CLASS_DATETIME);
        timeInput.setText(defaultMatchTime());
        UiKit.styleInput(activity, timeInput);
        host.content().addView(timeInput, host.withTop(10));

        LinearLayout quickTimeRow = new LinearLayout(activity);
        quickTimeRow.setOrientation(LinearLayout.HORIZONTAL);
        Button tomorrowButton = new Button(activity);
        tomorrowButton.setText("明晚 20:00");
        tomorrowButton.setOnClickListener(v -> timeInput.setText(matchTimeAfterDays(1, 20)));
        styleLegacyButton(tomorrowButton, false);
        LinearLayout.LayoutParams tomorrowParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        tomorrowParams.setMargins(0, 0, host.dp(8), 0);
        quickTimeRow.addView(tomorrowButton, tomorrowParams);
        Button weekendButton = new Button(activity);
        weekendButton.setText("周末 16:00");
        weekendButton.setOnClickListener(v -> timeInput.setText(nextWeekendTime()));
        styleLegacyButton(weekendButton, false);
        quickTimeRow.addView(weekendButton, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(quickTimeRow, host.full());
        LinearLayout pickerRow = new LinearLayout(activity);
        pickerRow.setOrientation(LinearLayout.HORIZONTAL);
        Button datePickerButton = new Button(activity);
        datePickerButton.setText("选择日期");
        datePickerButton.setOnClickListener(v -> showDatePicker(timeInput));
        styleLegacyButton(datePickerButton, false);
        LinearLayout.LayoutParams datePickerParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        datePickerParams.setMargins(0, 0, host.dp(8), 0);
        pickerRow.addView(datePickerButton, datePickerParams);
        Button timePickerButton = new Button(activity);
        timePickerButton.setText("选择时间");
        timePickerButton.setOnClickListener(v -> showTimePicker(timeInput));
        styleLegacyButton(timePickerButton, false);
        pickerRow.addView(timePickerButton, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(pickerRow, host.full());

        EditText pitchInput = new EditText(activity);
        pitchInput.setHint("场地");
        pitchInput.setSingleLine(true);
        pitchInput.setText("测试球场");
        UiKit.styleInput(activity, pitchInput);
        host.content().addView(pitchInput, host.withTop(10));

        EditText descInput = new EditText(activity);
        descInput.setHint("活动说明");
        descInput.setMinLines(3);
        descInput.setGravity(Gravity.TOP);
        descInput.setText("64位客户端创建活动测试");
        UiKit.styleInput(activity, descInput);
        host.content().addView(descInput, host.withTop(10));

        TextView publishStatus = host.text("", 13, Color.rgb(107, 114, 128), false);
        publishStatus.setPadding(0, host.dp(8), 0, 0);
        host.content().addView(publishStatus, host.full());
        Button publishButton = new Button(activity);
        publishButton.setText("发布活动");
        publishButton.setOnClickListener(v -> publishActivity(teamIdInput, titleInput, timeInput, pitchInput, descInput, publishStatus, publishButton));
        styleLegacyButton(publishButton, true);
        host.content().addView(publishButton, host.withTop(12));
        host.content().addView(legacyInfoCard("发布后状态", "提交成功后会进入“活动已发布”状态页；如果服务端返回 matchId，可以继续进入活动详情和报名成员。"));

        // Only the first team in the response is used; when its ID is 0 or less the field stays
        // empty and the user is asked to type one, which publishActivity then requires.
        host.run(() -> ApiClient.getMyTeams(host.session()), json -> {
            JSONArray arr = json.optJSONArray("datas");
            JSONObject first = arr == null || arr.length() == 0 ? null : arr.optJSONObject(0);
            int teamId = extractTeamId(first);
            if (teamId > 0) {
                teamIdInput.setText(String.valueOf(teamId));
                teamStatus.setText("已选择：" + extractTeamName(first) + "（ID " + teamId + "）");
            } else {
                teamStatus.setText("没有自动读到球队 ID，请手动填写。");
            }
        }, error -> teamStatus.setText("读取球队失败：" + error));
    }

    /**
     * Opens the date picker at the date currently in the field (or at tomorrow when the text does
     * not parse). Calendar months and DatePickerDialog months both count from 0, so they pass
     * through unchanged. The chosen date replaces only year, month and day, so the time already in
     * the field is kept.
     */
    private void showDatePicker(EditText timeInput) {
        Calendar calendar = parseMatchTime(timeInput.getText().toString());
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            timeInput.setText(formatMatchTime(calendar));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Opens a 24-hour time picker at the field's current time; only hour and minute change, so the
     * date part of the field is kept.
     */
    private void showTimePicker(EditText timeInput) {
        Calendar calendar = parseMatchTime(timeInput.getText().toString());
        TimePickerDialog dialog = new TimePickerDialog(activity, (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            timeInput.setText(formatMatchTime(calendar));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Rejects only an empty team ID; the other fields are sent as trimmed text even when empty.
     * The publish button stays disabled while the request runs, so repeated taps cannot start a
     * second request, and both the reply and the error path restore it. A reply that is not
     * successful stays on the form and shows the message and raw JSON. A successful one moves to
     * the created page.
     */
    private void publishActivity(EditText teamIdInput, EditText titleInput, EditText timeInput, EditText pitchInput, EditText descInput, TextView publishStatus, Button publishButton) {
        String teamId = teamIdInput.getText().toString().trim();
        if (teamId.isEmpty()) {
            host.toast("请先选择或填写球队 ID");
            return;
        }
        publishButton.setEnabled(false);
        publishButton.setText("发布中...");
        host.run(() -> ApiClient.createActivity(host.session(), teamId, titleInput.getText().toString().trim(), timeInput.getText().toString().trim(), pitchInput.getText().toString().trim(), descInput.getText().toString().trim()), json -> {
            publishButton.setEnabled(true);
            publishButton.setText("发布活动");
            String msg = ApiClient.messageOf(json, json.toString());
            if (!ApiClient.isSuccess(json)) {
                publishStatus.setText("发布失败：" + msg + "\n" + json.toString());
                host.toast("发布失败：" + msg);
                return;
            }
            int matchId = parseCreatedMatchId(json);
            // When no positive ID can be parsed, the raw "data" value is shown instead, or an
            // empty string when it is absent.
            publishStatus.setText("发布成功，matchId: " + (matchId > 0 ? matchId : json.optString("data")));
            host.toast(msg.isEmpty() ? "发布完成" : msg);
            // Fields are read again here rather than captured at tap time, so the created page
            // shows what the fields hold when the reply arrives.
            showActivityCreated(matchId, teamId, titleInput.getText().toString().trim(), timeInput.getText().toString().trim(), pitchInput.getText().toString().trim());
        }, error -> {
            publishButton.setEnabled(true);
            publishButton.setText("发布活动");
            publishStatus.setText("发布失败：" + error);
            host.toast("发布失败：" + error);
        });
    }

    /**
     * Confirmation page built from the submitted values; every blank value gets a fallback label.
     * The detail button is enabled only for a positive matchId. It builds a minimal match object
     * so that showMatchDetail and teamIdOf have a matchId, a teamId and type "128" to work from.
     */
    private void showActivityCreated(int matchId, String teamId, String title, String time, String pitch) {
        host.setHeader("活动已发布", matchId > 0 ? "Match ID: " + matchId : "等待服务端返回详情");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("活动已发布", host.fallback(title, "球队活动") + "\n时间：" + host.fallback(time, "未设置") + "\n场地：" + host.fallback(pitch, "暂无场地") + "\nMatch ID：" + (matchId > 0 ? matchId : "等待服务端返回")));
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        Button scheduleButton = new Button(activity);
        scheduleButton.setText("查看日程");
        scheduleButton.setOnClickListener(v -> showSchedule());
        styleLegacyButton(scheduleButton, true);
        LinearLayout.LayoutParams scheduleParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        scheduleParams.setMargins(0, 0, host.dp(8), 0);
        actionRow.addView(scheduleButton, scheduleParams);
        Button detailButton = new Button(activity);
        detailButton.setText("活动详情");
        detailButton.setEnabled(matchId > 0);
        detailButton.setOnClickListener(v -> {
            JSONObject item = new JSONObject();
            try {
                item.put("matchId", matchId);
                item.put("teamId", teamId);
                item.put("title", title);
                item.put("time", time);
                item.put("pitchName", pitch);
                item.put("matchType", "128");
            } catch (Exception ignored) {
            }
            showMatchDetail(matchId, item);
        });
        styleLegacyButton(detailButton, false);
        actionRow.addView(detailButton, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actionRow, host.withTop(10));
        Button again = new Button(activity);
        again.setText("继续创建活动");
        again.setOnClickListener(v -> showCreateActivity());
        styleLegacyButton(again, false);
        host.content().addView(again, host.full());
    }

    /**
     * Standard titled info card: bold 15sp title, a 12sp grey body with extra line spacing, full
     * width and an 8dp bottom margin built in, so callers add it without params.
     */
    private View legacyInfoCard(String title, String body) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        card.addView(host.text(title, 15, Color.rgb(232, 232, 232), true), host.full());
        TextView msg = host.text(body, 12, Color.rgb(170, 170, 170), false);
        msg.setPadding(0, host.dp(8), 0, 0);
        msg.setLineSpacing(host.dp(3), 1);
        card.addView(msg, host.full());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Tries "data" as a plain number first, then the top-level IDs, then IDs inside a "data"
     * object. Because firstInt stops at the first key present, {"data":123} gives 123, while
     * {"data":{"matchId":9}} gives 0 on the first pass (optInt on an object) and then 9 from the
     * nested lookup.
     */
    private int parseCreatedMatchId(JSONObject json) {
        int directId = firstInt(json, "data", "matchId", "id");
        if (directId > 0) return directId;
        return firstInt(json.optJSONObject("data"), "matchId", "id");
    }

    /**
     * The signed-up check must come before the pending check.
     */
    private void applySignupButton(Button button, JSONObject base) {
        // hasSignedUp also accepts the hasSignUp flag, so an object flagged as signed up but with
        // userState 1 still gets the leave label rather than the pending label.
        if (hasSignedUp(base)) {
            button.setText("请假/取消");
            styleLegacyButton(button, false);
            return;
        }
        if (isPending(base)) {
            button.setText("改为报名");
            styleLegacyButton(button, true);
            return;
        }
        button.setText("报名");
        styleLegacyButton(button, true);
    }

    /**
     * Whether this tap means sign up or leave is fixed from base at tap time; leave also sends the
     * reason, with a default when the field is blank. On success the local copy flips: hasSignUp
     * inverted, userState 3 after leave or 0 after sign-up, the reason stored, and the count
     * adjusted; then the page is rebuilt. Failures restore the button label from the unchanged
     * base.
     */
    private void toggleSignup(int matchId, JSONObject base, String leaveReason, Button button, TextView actionStatus) {
        int teamId = teamIdOf(base);
        // The team ID comes from the match or from the schedule filter; if both give 0 nothing is
        // sent.
        if (matchId <= 0 || teamId <= 0) {
            host.toast("缺少比赛或球队 ID，暂时不能操作报名");
            actionStatus.setText("操作状态：缺少比赛或球队 ID，不能提交报名/请假。");
            return;
        }
        boolean signedUp = hasSignedUp(base);
        String reason = host.fallback(leaveReason, "客户端请假");
        button.setEnabled(false);
        button.setText(signedUp ? "请假中..." : "报名中...");
        actionStatus.setText("操作状态：" + (signedUp ? "正在提交请假原因..." : "正在提交报名..."));
        host.run(() -> signedUp ? ApiClient.leaveMatch(host.session(), matchId, teamId, reason) : ApiClient.signUpMatch(host.session(), matchId, teamId), json -> {
            button.setEnabled(true);
            String msg = ApiClient.messageOf(json, signedUp ? "请假完成" : "报名完成");
            // A reply counts as success when isSuccess says so, or when its message contains
            // "成功". Only then is the local copy of the match changed.
            if (ApiClient.isSuccess(json) || msg.contains("成功")) {
                try {
                    base.put("hasSignUp", !signedUp);
                    base.put("userState", signedUp ? 3 : 0);
                    if (signedUp) base.put("leaveReason", reason);
                    // Negative or missing counts are treated as 0, and leave never takes the count
                    // below zero: count 0 after leave stays 0, count 2 after sign-up becomes 3.
                    int count = Math.max(0, firstInt(base, "signUpCount", "applyCount", "memberCount"));
                    base.put("signUpCount", signedUp ? Math.max(0, count - 1) : count + 1);
                } catch (Exception ignored) {
                }
                applySignupButton(button, base);
                actionStatus.setText("操作状态：" + msg + "，正在刷新详情。");
                host.toast(msg);
                showMatchDetail(matchId, base);
                return;
            }
            applySignupButton(button, base);
            actionStatus.setText("操作状态：" + (signedUp ? "请假失败：" : "报名失败：") + msg);
            host.toast((signedUp ? "请假失败：" : "报名失败：") + msg);
        }, error -> {
            button.setEnabled(true);
            applySignupButton(button, base);
            actionStatus.setText("操作状态：" + (signedUp ? "请假失败：" : "报名失败：") + error);
            host.toast((signedUp ? "请假失败：" : "报名失败：") + error);
        });
    }

    /**
     * Sends the pending request for the match and team, with the same ID guard as toggleSignup. On
     * success it sets hasSignUp false and userState 1, so isPending becomes true and the rebuilt
     * page offers the switch-to-sign-up label. The button label is reset in both outcomes before
     * the result is shown.
     */
    private void pendingMatch(int matchId, JSONObject base, Button button, TextView actionStatus) {
        int teamId = teamIdOf(base);
        if (matchId <= 0 || teamId <= 0) {
            host.toast("缺少比赛或球队 ID，暂时不能设置待定");
            actionStatus.setText("操作状态：缺少比赛或球队 ID，不能设置待定。");
            return;
        }
        button.setEnabled(false);
        button.setText("待定中...");
        actionStatus.setText("操作状态：正在提交待定状态...");
        host.run(() -> ApiClient.pendingMatch(host.session(), matchId, teamId), json -> {
            button.setEnabled(true);
            button.setText("待定");
            String msg = ApiClient.messageOf(json, "待定完成");
            if (ApiClient.isSuccess(json) || msg.contains("成功")) {
                try {
                    base.put("hasSignUp", false);
                    base.put("userState", 1);
                    base.put("pendingText", "已设为待定");
                } catch (Exception ignored) {
                }
                actionStatus.setText("操作状态：" + msg + "，正在刷新详情。");
                host.toast(msg);
                showMatchDetail(matchId, base);
                return;
            }
            actionStatus.setText("操作状态：待定失败：" + msg);
            host.toast("待定失败：" + msg);
        }, error -> {
            button.setEnabled(true);
            button.setText("待定");
            actionStatus.setText("操作状态：待定失败：" + error);
            host.toast("待定失败：" + error);
        });
    }

    /**
     * Check-in and its revoke share one request; revoke picks the endpoint mode and the labels.
     * Unlike sign-up it needs only a positive matchId, not a team ID. On success it records the
     * attended flag and attendState in the local copy and rebuilds the detail page.
     */
    private void attendMatch(int matchId, JSONObject base, boolean revoke, Button button, TextView actionStatus) {
        if (matchId <= 0) {
            host.toast("缺少比赛 ID，暂时不能签到");
            actionStatus.setText("操作状态：缺少比赛 ID，不能签到。");
            return;
        }
        button.setEnabled(false);
        button.setText(revoke ? "取消中..." : "签到中...");
        actionStatus.setText("操作状态：" + (revoke ? "正在取消签到..." : "正在签到..."));
        host.run(() -> ApiClient.attendMatch(host.session(), matchId, revoke), json -> {
            button.setEnabled(true);
            button.setText(revoke ? "取消签到" : "签到");
            String msg = ApiClient.messageOf(json, revoke ? "已取消签到" : "签到完成");
            if (ApiClient.isSuccess(json) || msg.contains("成功")) {
                try {
                    base.put("attended", !revoke);
                    base.put("attendState", revoke ? 0 : 1);
                } catch (Exception ignored) {
                }
                actionStatus.setText("操作状态：" + msg + "，正在刷新详情。");
                host.toast(msg);
                showMatchDetail(matchId, base);
                return;
            }
            actionStatus.setText("操作状态：" + (revoke ? "取消签到失败：" : "签到失败：") + msg);
            host.toast((revoke ? "取消签到失败：" : "签到失败：") + msg);
        }, error -> {
            button.setEnabled(true);
            button.setText(revoke ? "取消签到" : "签到");
            actionStatus.setText("操作状态：" + (revoke ? "取消签到失败：" : "签到失败：") + error);
            host.toast((revoke ? "取消签到失败：" : "签到失败：") + error);
        });
    }

    /**
     * Result page that makes no network request: the scores are pre-filled from the match (or
     * "0"), and the preview button only toasts the two field values. The back button returns to
     * the detail page with the same base object.
     */
    private void showMatchResultSafe(int matchId, JSONObject base) {
        host.setHeader("赛后结果", "Match ID: " + matchId);
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("赛后结果安全页", "恢复旧版赛后结果入口。当前默认只生成本地预览，不提交真实比分；后续确认队长权限和测试数据后再开放真实写入。"));
        EditText homeScoreInput = new EditText(activity);
        homeScoreInput.setHint("主队比分");
        homeScoreInput.setSingleLine(true);
        homeScoreInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        homeScoreInput.setText(host.fallback(firstString(base, "teamAScore", "aScore"), "0"));
        UiKit.styleInput(activity, homeScoreInput);
        host.content().addView(homeScoreInput, host.withTop(10));
        EditText awayScoreInput = new EditText(activity);
        awayScoreInput.setHint("客队比分");
        awayScoreInput.setSingleLine(true);
        awayScoreInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        awayScoreInput.setText(host.fallback(firstString(base, "teamBScore", "bScore"), "0"));
        UiKit.styleInput(activity, awayScoreInput);
        host.content().addView(awayScoreInput, host.withTop(8));
        host.content().addView(legacyInfoCard("赛果预览", "比分、进球事件和红黄牌会在下一阶段统一接入；本页不会调用 `/score` 或 `/events` 写入接口。"));
        Button previewButton = new Button(activity);
        previewButton.setText("生成本地赛果预览");
        previewButton.setOnClickListener(v -> host.toast("赛果预览：" + homeScoreInput.getText().toString() + " - " + awayScoreInput.getText().toString() + "（未提交）"));
        styleLegacyButton(previewButton, true);
        host.content().addView(previewButton, host.withTop(12));
        Button backButton = new Button(activity);
        backButton.setText("返回日程详情");
        backButton.setOnClickListener(v -> showMatchDetail(matchId, base));
        styleLegacyButton(backButton, false);
        host.content().addView(backButton, host.withTop(8));
    }

    /**
     * Replaces the content with the member list (loaded straight into content) and the match
     * events (loaded into a slot), then adds a back button to the detail page. Events are read
     * from any of several array keys at the top level or under "data", and at most 20 are shown.
     * Entries that are not objects are skipped; a missing player name becomes a numbered
     * placeholder from the entry's position.
     */
    private void showLineupAndRanking(int matchId, JSONObject base) {
        host.setHeader("阵容", "排行 / 事件");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard(matchTitle(base), "阵容优先使用报名成员，事件列表读取旧版比赛事件接口；没有数据时给出清晰空态。"));
        addMatchMembers(host.content(), matchId);
        host.loadJsonInto("加载比赛事件", () -> ApiClient.getMatchEvents(host.session(), matchId), (slot, json) -> {
            slot.addView(host.section("比赛事件"));
            JSONArray arr = firstArray(json, "datas", "data", "events", "list");
            if (arr == null || arr.length() == 0) {
                slot.addView(legacyInfoCard("暂无事件", "服务端没有返回进球、助攻或红黄牌事件。"));
                return;
            }
            for (int i = 0; i < arr.length() && i < 20; i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String user = host.fallback(firstString(item, "userName", "playerName", "name"), "球员" + (i + 1));
                String type = matchEventType(firstString(item, "eventType", "type"));
                String minute = host.fallback(firstString(item, "eventMinute", "minute", "time"), "时间待同步");
                String desc = host.fallback(firstString(item, "eventDesc", "desc", "description"), "暂无说明");
                slot.addView(legacyInfoCard(user + " · " + type, "时间：" + minute + "\n说明：" + desc));
            }
        });
        Button backButton = new Button(activity);
        backButton.setText("返回日程详情");
        backButton.setOnClickListener(v -> showMatchDetail(matchId, base));
        styleLegacyButton(backButton, false);
        host.content().addView(backButton, host.withTop(12));
    }

    /**
     * Maps event codes 3 to 6 to goal, assist, yellow card and red card; any other non-blank code
     * is shown as it is, and a blank one as a generic event label.
     */
    private String matchEventType(String type) {
        if ("3".equals(type)) return "进球";
        if ("4".equals(type)) return "助攻";
        if ("5".equals(type)) return "黄牌";
        if ("6".equals(type)) return "红牌";
        return host.fallback(type, "事件");
    }

    /**
     * Loads the match's member lists into the given container. Each list is looked up under
     * several alternative names, and the empty card appears only when all four are missing or
     * empty. Non-empty lists are shown in a fixed order (signed up, pending, leave, not signed
     * up), each titled with its full length and listing at most 8 names.
     */
    private void addMatchMembers(LinearLayout content, int matchId) {
        host.loadJsonInto("加载报名成员", () -> ApiClient.getMatchMembers(host.session(), matchId), (slot, json) -> {
            slot.addView(host.section("报名成员"));
            JSONArray signed = firstArray(json, "signUpMembers", "signupMembers", "signedMembers");
            JSONArray unsigned = firstArray(json, "unSignUpMembers", "unsignedMembers");
            JSONArray pending = firstArray(json, "pendingMembers", "uncertainMembers", "waitMembers");
            JSONArray leave = firstArray(json, "leaveMembers", "absentMembers", "askLeaveMembers");
            if ((signed == null || signed.length() == 0) && (unsigned == null || unsigned.length() == 0)
                    && (pending == null || pending.length() == 0) && (leave == null || leave.length() == 0)) {
                slot.addView(legacyInfoCard("成员列表为空", "服务端没有返回报名/待定/请假成员，操作后可以回到详情刷新。"));
                return;
            }
            if (signed != null && signed.length() > 0) {
                slot.addView(legacyInfoCard("已报名 " + signed.length() + " 人", userNames(signed, 8)));
            }
            if (pending != null && pending.length() > 0) {
                slot.addView(legacyInfoCard("待定 " + pending.length() + " 人", userNamesWithReason(pending, 8, "待定")));
            }
            if (leave != null && leave.length() > 0) {
                slot.addView(legacyInfoCard("请假 " + leave.length() + " 人", userNamesWithReason(leave, 8, "请假")));
            }
            if (unsigned != null && unsigned.length() > 0) {
                slot.addView(legacyInfoCard("未报名 " + unsigned.length() + " 人", userNames(unsigned, 8)));
            }
        }, content);
    }

    // Looks up the first matching array at the top level, then inside a nested "data" object.
    private JSONArray firstArray(JSONObject json, String... keys) {
        if (json == null) return null;
        for (String key : keys) {
            JSONArray arr = json.optJSONArray(key);
            if (arr != null) return arr;
        }
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            for (String key : keys) {
                JSONArray arr = data.optJSONArray(key);
                if (arr != null) return arr;
            }
        }
        return null;
    }

    /**
     * Joins up to maxCount names with a Chinese list separator. Entries that are not objects are
     * skipped but still use up a slot in the window. Example: 10 members with maxCount 8 gives
     * eight names followed by a suffix with the total, 10. If every entry is skipped and none are
     * left over, a generic placeholder is returned instead of an empty string.
     */
    private String userNames(JSONArray arr, int maxCount) {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(maxCount, arr.length());
        for (int i = 0; i < count; i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            if (sb.length() > 0) sb.append("、");
            sb.append(host.fallback(firstString(item, "userName", "nickName", "name"), "球员"));
        }
        if (arr.length() > count) {
            sb.append(" 等 ").append(arr.length()).append(" 人");
        }
        return sb.length() == 0 ? "已返回成员数据" : sb.toString();
    }

    /**
     * Like userNames, but puts each member on its own line as name and reason, using
     * fallbackReason when none of the reason keys hold text; the overflow note also goes on a new
     * line.
     */
    private String userNamesWithReason(JSONArray arr, int maxCount, String fallbackReason) {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(maxCount, arr.length());
        for (int i = 0; i < count; i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            if (sb.length() > 0) sb.append("\n");
            String name = host.fallback(firstString(item, "userName", "nickName", "name"), "球员");
            String reason = host.fallback(firstString(item, "reason", "leaveReason", "pendingReason", "remark"), fallbackReason);
            sb.append(name).append("：").append(reason);
        }
        if (arr.length() > count) {
            sb.append("\n等 ").append(arr.length()).append(" 人");
        }
        return sb.length() == 0 ? "已返回成员数据" : sb.toString();
    }

    /**
     * Checks in the same order as applySignupButton (signed up, then pending), so the status text
     * always agrees with the button label. Leave is inferred only from a non-blank reason, and
     * anything else counts as not signed up.
     */
    private String participationState(JSONObject base) {
        if (hasSignedUp(base)) return "当前状态：已报名\n再次点击“请假/取消”会按上方原因提交请假，不会静默切换。";
        if (isPending(base)) return "当前状态：待定\n点击“报名”会改为报名，点击“待定”会刷新待定状态。";
        String leaveReason = firstString(base, "leaveReason", "reason", "matchMemberReason");
        if (!leaveReason.isEmpty()) return "当前状态：请假\n历史原因：" + leaveReason;
        return "当前状态：未报名\n可以报名、设为待定，或在报名后填写原因请假。";
    }

    // User states 0 and 4 count as signed up; 1 is pending.
    private boolean hasSignedUp(JSONObject base) {
        // The presence check matters: without either key firstInt returns 0, which would otherwise
        // read as signed up.
        if (base == null) return false;
        if (base.optBoolean("hasSignUp")) return true;
        if (!base.has("userState") && !base.has("matchMemberState")) return false;
        int state = firstInt(base, "userState", "matchMemberState");
        return state == 0 || state == 4;
    }

    private boolean isPending(JSONObject base) {
        if (base == null) return false;
        // Needs no presence check, since a missing key yields 0 and only 1 counts as pending.
        return firstInt(base, "userState", "matchMemberState") == 1;
    }

    /**
     * Uses the first team key present in the match; example: no team key and a filter of 12 gives
     * 12, while no filter gives 0, which the action guards reject.
     */
    private int teamIdOf(JSONObject base) {
        int teamId = firstInt(base, "teamA", "teamAId", "teamId", "matchTeamId");
        if (teamId > 0) return teamId;
        return selectedTeamId > 0 ? selectedTeamId : 0;
    }

    /**
     * Key order decides which ID wins when several are present; the first present key is used even
     * if its value is not numeric.
     */
    private int matchIdOf(JSONObject item) {
        return firstInt(item, "matchId", "matchesId", "mId", "id");
    }

    /**
     * An explicit title wins; otherwise it builds "teamA vs teamB" with placeholder names, e.g.
     * only teamAName "Lions" gives "Lions vs" followed by the placeholder for the opponent.
     */
    private String matchTitle(JSONObject item) {
        String title = firstString(item, "title", "matchTitle");
        if (!title.isEmpty()) return title;
        return host.fallback(firstString(item, "teamAname", "teamAName", "teamName"), "球队") + " vs " + host.fallback(firstString(item, "teamBname", "teamBName"), "待定");
    }

    /**
     * Three-line summary of time, pitch and type label, each with a fallback, used on the detail
     * card.
     */
    private String matchBody(JSONObject item) {
        return "时间：" + host.fallback(firstString(item, "matchTime", "time", "startTime"), "未设置") + "\n场地：" + host.fallback(matchPitch(item), "暂无场地") + "\n类型：" + matchTypeLabel(firstString(item, "matchType", "type"));
    }

    /**
     * Looks for a direct pitch field first; otherwise it parses matchAdditional as a JSON string
     * and reads the pitch from it. Text that does not parse, or that has no pitch key, gives "",
     * which callers replace with a placeholder.
     */
    private String matchPitch(JSONObject item) {
        String pitch = firstString(item, "pitchName", "courtName", "place");
        if (!pitch.isEmpty()) return pitch;
        String additional = firstString(item, "matchAdditional");
        if (!additional.isEmpty()) {
            try {
                JSONObject extra = new JSONObject(additional);
                return firstString(extra, "pitch", "pitchName");
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Codes "128" and "7" get fixed labels; any other non-blank code is shown raw.
     */
    private String matchTypeLabel(String type) {
        if ("128".equals(type)) return "活动";
        if ("7".equals(type)) return "比赛";
        return host.fallback(type, "未知");
    }

    /**
     * Team entries may wrap the team in a nested object; a positive ID there wins, otherwise the
     * top-level keys are tried. A null entry (an array slot that is not an object) gives 0.
     */
    private int extractTeamId(JSONObject team) {
        if (team == null) return 0;
        JSONObject nested = team.optJSONObject("teamTeamMembersTeamInstance");
        int nestedId = firstInt(nested, "teamId", "teamsId", "id");
        if (nestedId > 0) return nestedId;
        return firstInt(team, "teamId", "teamMembersTeamId", "teamsId", "id");
    }

    /**
     * Same nested-first order as extractTeamId, with a generic team name when nothing is found.
     */
    private String extractTeamName(JSONObject team) {
        if (team == null) return "球队";
        JSONObject nested = team.optJSONObject("teamTeamMembersTeamInstance");
        String nestedName = firstString(nested, "teamName", "name");
        if (!nestedName.isEmpty()) return nestedName;
        return host.fallback(firstString(team, "teamName", "name"), "球队");
    }

    /**
     * Default for the time field: tomorrow at 20:00.
     */
    private String defaultMatchTime() {
        return matchTimeAfterDays(1, 20);
    }

    /**
     * Adds days with DAY_OF_YEAR, which rolls over month and year ends, then fixes the hour and
     * clears minutes and seconds. The result is formatted in the device's local time, with Z
     * appended as a literal character. Locale.US keeps ASCII digits whatever the device locale.
     */
    private String matchTimeAfterDays(int dayOffset, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).format(calendar.getTime());
    }

    // Next Saturday at 16:00; on a Saturday this jumps a full week ahead.
    private String nextWeekendTime() {
        Calendar calendar = Calendar.getInstance();
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 to Saturday 7; from a Monday (2) this gives (7 - 2 + 7) % 7 =
        // 5 days.
        int daysUntilSaturday = (Calendar.SATURDAY - weekday + 7) % 7;
        if (daysUntilSaturday == 0) daysUntilSaturday = 7;
        calendar.add(Calendar.DAY_OF_YEAR, daysUntilSaturday);
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).format(calendar.getTime());
    }

    /**
     * Reads the field back with the same pattern that writes it, so picker dialogs open on the
     * current value. Any text that does not parse, including an empty field, falls back to
     * tomorrow at 20:00, which matches the form's default.
     */
    private Calendar parseMatchTime(String value) {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
            calendar.setTime(format.parse(value));
        } catch (Exception ignored) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        return calendar;
    }

    /**
     * Same pattern as matchTimeAfterDays and parseMatchTime, so formatted values always parse
     * back.
     */
    private String formatMatchTime(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).format(calendar.getTime());
    }

    /**
     * Returns the first value that is neither JSON null nor blank nor the literal text "null",
     * trimmed; numbers and booleans are converted to text. Example: {"time":" ","startTime":5}
     * with keys time, startTime gives "5". A null object or no match gives "".
     */
    private String firstString(JSONObject item, String... keys) {
        if (item == null) return "";
        for (String key : keys) {
            Object value = item.opt(key);
            if (value != null && value != JSONObject.NULL) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) return text;
            }
        }
        return "";
    }

    /**
     * Stops at the first key that exists, even if its value is not numeric; optInt then returns 0
     * and later keys are not tried. Example: {"id":"x","matchId":7} with keys id, matchId gives 0.
     * A null object or no key present also gives 0.
     */
    private int firstInt(JSONObject item, String... keys) {
        if (item == null) return 0;
        for (String key : keys) {
            if (item.has(key)) return item.optInt(key);
        }
        return 0;
    }
}
