/*
 * Builds the championship pages into a layout supplied by a Host: a tabbed list, a detail page
 * with a follow toggle, and two local-only pages for creating and signing up. Each page clears
 * host.content() first and then appends views, so whichever show method ran last owns the screen;
 * tab and action buttons just call another show method. Server data arrives through the Host's
 * loadJson, loadJsonInto and run helpers and is drawn by the card builders. When a list comes back
 * missing or empty, JSON objects built locally with the same keys are drawn instead. Fields are
 * read leniently through firstString and firstInt, which try several alternative key names in
 * order.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state besides the activity and host; every view is rebuilt on each show call, and the
 * only mutable data is the championship JSON that toggleFollow writes into.
 */
public class ChampionshipScreen {
    /**
     * Everything the screen borrows from its owner: the content root, the login session, async
     * loaders and shared widget factories. loadJsonInto hands its callback a slot layout together
     * with the parsed response, and the detail page appends each section into its own slot.
     */
    public interface Host {
        AuthSession session();
        LinearLayout content();

        LinearLayout card();

        int dp(int value);

        String fallback(String value, String fallback);

        void setHeader(String title, String subtitle);

        void loadJson(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk ok);

        void loadJsonInto(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok);

        View matchCard(JSONObject match, boolean allowJoin);

        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail);

        void toast(String message);

        TextView text(String value, int sp, int color, boolean bold);

        View cardText(String value, String summary);

        LinearLayout.LayoutParams full();

        LinearLayout.LayoutParams withTop(int dp);

        void loadImage(ImageView image, String url);
    }

    private final Activity activity;
    private final Host host;

    public ChampionshipScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Mode 0 lists all championships, 1 local and 2 the user's own; the same mode goes to the
     * server. Any other value gets the "all" subtitle, highlights no tab and is still sent as is.
     */
    public void showChampionships(int mode) {
        String subtitle = mode == 2 ? "我的赛事" : mode == 1 ? "本地赛事" : "全部赛事";
        host.setHeader("赛事", subtitle);
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        tabs.setBackgroundColor(Color.rgb(45, 45, 45));
        Button all = new Button(activity);
        all.setText("全部");
        all.setOnClickListener(v -> showChampionships(0));
        styleLegacyButton(all, mode == 0);
        Button local = new Button(activity);
        local.setText("本地");
        local.setOnClickListener(v -> showChampionships(1));
        styleLegacyButton(local, mode == 1);
        Button mine = new Button(activity);
        mine.setText("我的");
        mine.setOnClickListener(v -> showChampionships(2));
        styleLegacyButton(mine, mode == 2);
        // Width 0 with weight 1 splits the row into equal thirds. Only the first two tabs get a
        // right margin, so the gap falls between buttons and not after the last. The second tab
        // gets a new params object so the two views do not share one LayoutParams instance.
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
        tabLp.setMargins(0, 0, host.dp(8), 0);
        tabs.addView(all, tabLp);
        tabLp = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
        tabLp.setMargins(0, 0, host.dp(8), 0);
        tabs.addView(local, tabLp);
        tabs.addView(mine, new LinearLayout.LayoutParams(0, host.dp(44), 1f));
        host.content().addView(tabs, host.full());
        // The tabs are added before the request starts, so they stay visible while loading; the
        // callback appends cards below them.
        host.loadJson("加载赛事", () -> ApiClient.getChampionships(host.session(), mode, 30), response -> {
            JSONArray array = response.optJSONArray("datas");
            // A missing "datas" array and an empty one are treated alike: an explanatory card plus
            // the three locally built championships.
            if (array == null || array.length() == 0) {
                host.content().addView(legacyInfoCard("本地赛事样例", "服务端没有返回这个分类下的赛事。下面展示本地样例，用来验证赛事列表、详情、关注和赛程入口。"));
                addFallbackChampionships();
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject championship = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped without a placeholder card.
                if (championship != null) host.content().addView(championshipCard(championship, true));
            }
        });
    }

    /**
     * With enter true the card gets a detail button. The detail page passes false, so its own
     * cards cannot reopen the page. The block carries its own LayoutParams, which lets callers add
     * it without passing any.
     */
    public View championshipCard(JSONObject championship, boolean enter) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(host.dp(15), host.dp(12), host.dp(15), host.dp(12));
        block.setBackgroundColor(Color.rgb(45, 45, 45));
        String title = host.fallback(firstString(championship, "championshipName", "name", "title"), "赛事");
        block.addView(host.text(title, 15, Color.rgb(232, 232, 232), false), host.full());
        // The image key is tried in order, and the image view is added only when the normalized
        // URL is non-empty; it gets a fixed 180dp height and is center-cropped.
        String image = ApiClient.normalizeMediaUrl(firstString(championship, "championshipImage", "image", "cover", "logo"));
        if (!image.isEmpty()) {
            ImageView view = new ImageView(activity);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            block.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(180)));
            host.loadImage(view, image);
        }
        // Each line tries its keys in order and falls back to a default text. For example, a
        // championship with only "startTime" set shows that value as its start, and the end line
        // shows the not-set text.
        String body = "状态：" + championshipState(firstString(championship, "championshipState", "state")) + "\n开始：" + host.fallback(firstString(championship, "timeStart", "startTime", "beginTime"), "未设置") + "\n结束：" + host.fallback(firstString(championship, "timeEnd", "endTime"), "未设置") + "\n赛制：" + host.fallback(firstString(championship, "competitionSystem", "matchRule"), "未设置") + "\n说明：" + host.fallback(firstString(championship, "description", "championshipDescription", "intro"), "暂无说明");
        TextView summary = host.text(body, 14, Color.rgb(170, 170, 170), false);
        summary.setPadding(0, host.dp(8), 0, 0);
        block.addView(summary, host.full());
        if (enter) {
            Button open = new Button(activity);
            open.setText("查看详情");
            // The id is resolved at click time from the same JSON object. With no id key it is 0,
            // and the detail page then shows its invalid-id card.
            open.setOnClickListener(v -> showChampionshipDetail(championshipIdOf(championship), championship));
            styleLegacyButton(open, true);
            block.addView(open, host.withTop(10));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, host.dp(8));
        block.setLayoutParams(lp);
        return block;
    }

    /**
     * Primary buttons get a yellow fill with dark text, others a dark fill with light text. The
     * padding is zeroed so labels fit the 44dp rows.
     */
    private void styleLegacyButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(primary ? Color.rgb(35, 35, 35) : Color.rgb(210, 210, 210));
        button.setBackground(UiKit.rounded(activity,
                primary ? Color.rgb(246, 196, 61) : Color.rgb(51, 50, 52),
                4,
                primary ? Color.rgb(246, 196, 61) : Color.rgb(78, 78, 78)));
    }

    /**
     * The preview JSON from the list card is drawn at once, so the page has content before any
     * request returns. An id of 0 or less stops after the preview cards, with no follow button and
     * no requests.
     */
    public void showChampionshipDetail(int championshipId, JSONObject preview) {
        host.setHeader("赛事详情", "Championship ID: " + championshipId);
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        String title = host.fallback(firstString(preview, "championshipName", "name", "title"), "赛事");
        host.content().addView(legacyInfoCard(title, championshipState(firstString(preview, "championshipState", "state")) + "\n查看赛程、球队、球员并关注赛事。"));
        host.content().addView(championshipCard(preview, false));
        if (championshipId <= 0) {
            host.content().addView(legacyInfoCard("无法读取详情", "这条赛事没有返回有效的 championshipId。"));
            host.content().addView(legacyActionButton("返回赛事列表", view -> showChampionships(0)), host.withTop(8));
            return;
        }
        host.content().addView(legacyInfoCard("赛事操作", "关注后会进入我的赛事；也可以返回赛事列表继续查看本地杯赛、训练赛和官方推荐赛事。"));
        LinearLayout action = new LinearLayout(activity);
        action.setOrientation(LinearLayout.HORIZONTAL);
        Button follow = new Button(activity);
        // The label and style come from the preview's follow flags. toggleFollow later writes into
        // this same object, so repeated taps alternate between follow and unfollow.
        applyFollowLabel(follow, preview);
        follow.setOnClickListener(view -> toggleFollow(championshipId, preview, follow));
        LinearLayout.LayoutParams followLp = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
        followLp.setMargins(0, 0, host.dp(8), 0);
        action.addView(follow, followLp);
        Button mine = new Button(activity);
        mine.setText("我的赛事");
        mine.setOnClickListener(view -> showChampionships(2));
        styleLegacyButton(mine, false);
        LinearLayout.LayoutParams mineLp = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
        mineLp.setMargins(0, 0, host.dp(8), 0);
        action.addView(mine, mineLp);
        Button list = new Button(activity);
        list.setText("赛事列表");
        list.setOnClickListener(view -> showChampionships(0));
        styleLegacyButton(list, false);
        action.addView(list, new LinearLayout.LayoutParams(0, host.dp(44), 1f));
        host.content().addView(action, host.withTop(10));
        Button create = new Button(activity);
        create.setText("创建赛事安全页");
        create.setOnClickListener(view -> showCreateChampionshipSafe(title));
        styleLegacyButton(create, false);
        host.content().addView(create, host.withTop(8));
        Button signUp = new Button(activity);
        signUp.setText("报名/参赛预览");
        signUp.setOnClickListener(view -> showChampionshipSignupSafe(championshipId, preview));
        styleLegacyButton(signUp, false);
        host.content().addView(signUp, host.withTop(8));
        // The four loads are independent, and each callback writes only into its own slot. The
        // intro result appears as an extra card without a detail button, and nothing is added when
        // "data" is absent.
        host.loadJsonInto("加载赛事详情", () -> ApiClient.getChampionshipIntro(host.session(), championshipId), (slot, data) -> {
            JSONObject championship = data.optJSONObject("data");
            if (championship != null) slot.addView(championshipCard(championship, false));
        });
        host.loadJsonInto("加载赛事赛程", () -> ApiClient.getChampionshipMatches(host.session(), championshipId), (slot, data) -> {
            JSONArray matches = data.optJSONArray("datas");
            if (matches == null || matches.length() == 0) {
                slot.addView(legacyInfoCard("暂无赛程", "这个赛事暂时没有可展示的比赛。下面给出本地样例，保持详情页结构完整。"));
                addSampleMatches(slot, title);
                return;
            }
            // The lists are capped at 10 matches, 12 teams and 20 players; a response with 25
            // players shows the first 20.
            for (int i = 0; i < matches.length() && i < 10; i++) {
                JSONObject match = matches.optJSONObject(i);
                if (match != null) slot.addView(host.matchCard(match, true));
            }
        });
        host.loadJsonInto("加载参赛球队", () -> ApiClient.getChampionshipTeams(host.session(), championshipId), (slot, data) -> {
            JSONArray teams = data.optJSONArray("datas");
            if (teams == null || teams.length() == 0) {
                slot.addView(legacyInfoCard("暂无参赛球队", "服务端没有返回这个赛事的球队列表。下面展示本地参赛球队样例。"));
                addSampleTeams(slot);
                return;
            }
            for (int i = 0; i < teams.length() && i < 12; i++) {
                JSONObject team = teams.optJSONObject(i);
                if (team != null) slot.addView(championshipTeamCard(team));
            }
        });
        host.loadJsonInto("加载参赛球员", () -> ApiClient.getChampionshipPlayers(host.session(), championshipId), (slot, data) -> {
            JSONArray players = data.optJSONArray("datas");
            if (players == null || players.length() == 0) {
                slot.addView(legacyInfoCard("暂无参赛球员", "服务端没有返回这个赛事的球员列表。下面展示本地参赛球员样例。"));
                addSamplePlayers(slot);
                return;
            }
            for (int i = 0; i < players.length() && i < 20; i++) {
                JSONObject player = players.optJSONObject(i);
                if (player != null) slot.addView(championshipPlayerCard(player));
            }
        });
    }

    /**
     * The direction of the call is fixed from the flags read before the request starts. The button
     * is disabled until a result or error arrives, which blocks a second request while one is
     * pending.
     */
    private void toggleFollow(int championshipId, JSONObject championship, Button button) {
        if (championshipId <= 0) {
            host.toast("缺少赛事 ID，无法关注");
            return;
        }
        boolean currentlyFollowed = isFollowed(championship);
        button.setEnabled(false);
        button.setText(currentlyFollowed ? "取消中..." : "关注中...");
        host.run(
                () -> currentlyFollowed
                        ? ApiClient.cancelFollowChampionship(host.session(), championshipId)
                        : ApiClient.followChampionship(host.session(), championshipId),
                result -> {
                    button.setEnabled(true);
                    // When the server gives no message, the default text matching the attempted
                    // action is used.
                    String msg = ApiClient.messageOf(result, currentlyFollowed ? "已取消关注" : "已关注");
                    // Counts as success if the server reports success or the message contains
                    // this marker. Anything else keeps the old state.
                    boolean ok = ApiClient.isSuccess(result) || msg.contains("成功");
                    // On failure the JSON is left unchanged, so re-applying the label restores the
                    // pre-tap text and style.
                    if (!ok) {
                        applyFollowLabel(button, championship);
                        host.toast("操作失败：" + msg);
                        return;
                    }
                    try {
                        // All three keys are written because isFollowed reads any one. Writing
                        // fewer would leave a stale value that still answers "followed".
                        championship.put("isFollow", !currentlyFollowed ? 1 : 0);
                        championship.put("hasFollow", !currentlyFollowed ? 1 : 0);
                        championship.put("follow", !currentlyFollowed ? 1 : 0);
                    } catch (Exception ignored) {
                    }
                    // The label is re-derived from the updated JSON, not set directly, so text,
                    // style and the next tap's direction all stay consistent with the flags.
                    applyFollowLabel(button, championship);
                    host.toast(msg);
                },
                error -> {
                    // Network or run errors re-enable the button and restore the label from the
                    // unchanged JSON.
                    button.setEnabled(true);
                    applyFollowLabel(button, championship);
                    host.toast("赛事关注操作失败：" + error);
                }
        );
    }

    /**
     * Draws only local views; nothing here calls the server. Each tap on the save button appends
     * another draft card, so repeated taps stack duplicates.
     */
    private void showCreateChampionshipSafe(String currentTitle) {
        host.setHeader("创建赛事", "安全预览");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.content().addView(legacyInfoCard("创建赛事安全页", "恢复旧版赛事创建入口，用于小范围测试页面流转。本阶段不提交真实赛事，不创建赛程，不通知参赛球队。"));
        host.content().addView(legacyInfoCard("赛事草稿", "赛事名称：" + host.fallback(currentTitle, "寻球测试杯") + "\n赛制：小组循环 + 淘汰赛\n时间：2026-05 周末晚场\n状态：本地预览，未写服务端"));
        host.content().addView(legacyInfoCard("后续接入边界", "真实创建需要补齐报名规则、参赛球队、保证金/支付、赛程生成和通知策略；支付和推送仍按安全页处理。"));
        Button save = new Button(activity);
        save.setText("生成本地赛事草稿预览");
        save.setOnClickListener(view -> host.content().addView(legacyInfoCard("本地赛事草稿", "赛事：" + host.fallback(currentTitle, "寻球测试杯") + "\n城市：测试城市\n保证金：¥ 0.00（未创建支付单）\n通知：未发送\n状态：本地预览，未提交服务端"), host.withTop(8)));
        styleLegacyButton(save, true);
        host.content().addView(save, host.withTop(12));
        Button back = new Button(activity);
        back.setText("返回赛事列表");
        back.setOnClickListener(view -> showChampionships(0));
        styleLegacyButton(back, false);
        host.content().addView(back, host.withTop(8));
    }

    /**
     * Makes no requests. Returning to the detail page reuses the same id and JSON object, so
     * follow changes made earlier are still reflected there.
     */
    private void showChampionshipSignupSafe(int championshipId, JSONObject championship) {
        host.setHeader("赛事报名", "参赛安全预览");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        String title = host.fallback(firstString(championship, "championshipName", "name", "title"), "赛事");
        host.content().addView(legacyInfoCard("报名/参赛预览", "赛事：" + title + "\nChampionship ID：" + championshipId + "\n赛制：" + host.fallback(firstString(championship, "competitionSystem", "matchRule"), "未设置") + "\n状态：仅预览，不提交报名，不创建参赛球队，不发送审核通知。"));
        host.content().addView(legacyInfoCard("安全边界", "旧版赛事报名可能涉及报名资料、队伍审核、保证金/支付和消息推送。64 位测试版本页只恢复路径和状态，不触发真实动作。"));
        host.content().addView(legacyActionButton("查看我的赛事", view -> showChampionships(2)), host.withTop(12));
        host.content().addView(legacyActionButton("返回赛事详情", view -> showChampionshipDetail(championshipId, championship)), host.withTop(8));
        host.content().addView(legacyActionButton("返回赛事列表", view -> showChampionships(0)), host.withTop(8));
    }

    /**
     * The primary style goes to the not-followed state, which highlights the follow action and
     * mutes the unfollow action.
     */
    private void applyFollowLabel(Button button, JSONObject championship) {
        button.setText(isFollowed(championship) ? "取消关注" : "关注赛事");
        styleLegacyButton(button, !isFollowed(championship));
    }

    /**
     * Any one of five checks marks the championship as followed. optBoolean accepts true or
     * "true", and optInt accepts numbers or numeric strings, so {"hasFollow":"1"} counts as
     * followed. A null object counts as not followed.
     */
    private boolean isFollowed(JSONObject championship) {
        if (championship == null) return false;
        return championship.optBoolean("isFollow")
                || championship.optBoolean("hasFollow")
                || championship.optInt("isFollow") == 1
                || championship.optInt("hasFollow") == 1
                || championship.optInt("follow") == 1;
    }

    /**
     * firstInt gives 0 when none of its keys is present, so a team with no id or member count
     * shows 0 for those lines.
     */
    private View championshipTeamCard(JSONObject team) {
        return legacyInfoCard(host.fallback(firstString(team, "teamName", "name", "championshipTeamTeamName"), "参赛球队"),
                "球队 ID：" + firstInt(team, "teamId", "teamsId", "id")
                        + "\n队长：" + host.fallback(firstString(team, "captainName", "userName", "leaderName"), "未返回")
                        + "\n成员数：" + firstInt(team, "memberCount", "teamMemberCount", "playerCount")
                        + "\n状态：" + host.fallback(firstString(team, "status", "state", "championshipTeamState"), "未知"));
    }

    /**
     * Each built-in entry is drawn with the detail button. Its positive id lets the detail page
     * run its real loads, which then fall back to the sample sections if the server returns
     * nothing. Any JSON exception silently ends the loop.
     */
    private void addFallbackChampionships() {
        try {
            JSONArray fallback = new JSONArray();
            fallback.put(fallbackChampionship(910001, "寻球城市五人制周赛", "2", "小组循环", "2026-05-01 19:30", "2026-05-31 22:00", "适合小范围测试报名、赛程、球队和球员列表。"));
            fallback.put(fallbackChampionship(910002, "夜场训练邀请赛", "1", "积分赛", "2026-05-08 20:00", "2026-05-18 22:00", "面向附近球队的夜场训练赛，强调真实约球和集锦拍摄。"));
            fallback.put(fallbackChampionship(910003, "周末新手友谊杯", "3", "淘汰赛", "2026-05-11 16:00", "2026-05-25 19:00", "给新用户熟悉赛事关注、我的赛事和详情页的样例赛事。"));
            for (int i = 0; i < fallback.length(); i++) {
                JSONObject championship = fallback.optJSONObject(i);
                if (championship != null) host.content().addView(championshipCard(championship, true));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The sample matches are drawn with allowJoin false. A JSON error skips the rest without
     * showing a message.
     */
    private void addSampleMatches(LinearLayout slot, String title) {
        try {
            slot.addView(host.matchCard(sampleMatch(title + " 小组赛 A1", "喜阳阳", "夜航联队", "2026-05-08T20:00Z", "寻球五人制训练场"), false));
            slot.addView(host.matchCard(sampleMatch(title + " 小组赛 A2", "海淀北翼FC", "周末拾光FC", "2026-05-11T16:00Z", "滨江七人制足球公园"), false));
        } catch (Exception ignored) {
        }
    }

    /**
     * matchType is stored as the string "7", not a number.
     */
    private JSONObject sampleMatch(String title, String teamA, String teamB, String time, String pitch) throws Exception {
        JSONObject item = new JSONObject();
        item.put("title", title);
        item.put("teamAname", teamA);
        item.put("teamBname", teamB);
        item.put("matchTime", time);
        item.put("pitchName", pitch);
        item.put("matchType", "7");
        return item;
    }

    /**
     * If building a team fails, the remaining teams are skipped and no message is shown.
     */
    private void addSampleTeams(LinearLayout slot) {
        try {
            slot.addView(championshipTeamCard(sampleTeam("喜阳阳", "潘文辉", 12)));
            slot.addView(championshipTeamCard(sampleTeam("夜航联队", "韩知夏", 10)));
            slot.addView(championshipTeamCard(sampleTeam("周末拾光FC", "林远航", 9)));
        } catch (Exception ignored) {
        }
    }

    /**
     * The keys match the first key in each of championshipTeamCard's lists. There is no id key, so
     * the card shows team ID 0.
     */
    private JSONObject sampleTeam(String name, String captain, int count) throws Exception {
        JSONObject item = new JSONObject();
        item.put("teamName", name);
        item.put("captainName", captain);
        item.put("memberCount", count);
        item.put("status", "已报名");
        return item;
    }

    /**
     * If building a player fails, the remaining players are skipped and no message is shown.
     */
    private void addSamplePlayers(LinearLayout slot) {
        try {
            slot.addView(championshipPlayerCard(samplePlayer("潘文辉", "喜阳阳", "10", "中场", 3, 4)));
            slot.addView(championshipPlayerCard(samplePlayer("韩知夏", "夜航联队", "5", "后卫", 1, 2)));
            slot.addView(championshipPlayerCard(samplePlayer("林远航", "周末拾光FC", "7", "前锋", 5, 1)));
        } catch (Exception ignored) {
        }
    }

    /**
     * The shirt number is stored as text, while the goal and assist counts are ints, matching
     * firstString and firstInt in championshipPlayerCard.
     */
    private JSONObject samplePlayer(String name, String team, String number, String position, int goals, int assists) throws Exception {
        JSONObject item = new JSONObject();
        item.put("userName", name);
        item.put("teamName", team);
        item.put("shirtNum", number);
        item.put("position", position);
        item.put("goalCount", goals);
        item.put("assistCount", assists);
        return item;
    }

    /**
     * The keys are the first ones read by championshipCard and championshipIdOf. The state strings
     * map through championshipState, so "2" is shown as the open-for-signup label.
     */
    private JSONObject fallbackChampionship(
            int id,
            String name,
            String state,
            String competitionSystem,
            String timeStart,
            String timeEnd,
            String description
    ) throws Exception {
        JSONObject item = new JSONObject();
        item.put("championshipId", id);
        item.put("championshipName", name);
        item.put("championshipState", state);
        item.put("competitionSystem", competitionSystem);
        item.put("timeStart", timeStart);
        item.put("timeEnd", timeEnd);
        item.put("description", description);
        return item;
    }

    /**
     * Goals and assists are joined as "goals/assists". When no key is present each becomes 0, so a
     * player without stats shows 0/0.
     */
    private View championshipPlayerCard(JSONObject player) {
        return legacyInfoCard(host.fallback(firstString(player, "userName", "playerName", "name"), "参赛球员"),
                "球队：" + host.fallback(firstString(player, "teamName", "championshipTeamName"), "未返回")
                        + "\n号码：" + host.fallback(firstString(player, "shirtNum", "number", "playerNumber"), "未返回")
                        + "\n进球/助攻：" + firstInt(player, "goalCount", "goals") + "/" + firstInt(player, "assistCount", "assists")
                        + "\n位置：" + host.fallback(firstString(player, "position", "userPosition"), "未返回"));
    }

    /**
     * The 8dp bottom margin in the card's own LayoutParams spaces stacked cards when they are
     * added without params.
     */
    private View legacyInfoCard(String title, String body) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        block.setBackgroundColor(Color.rgb(45, 45, 45));
        block.addView(host.text(title, 15, Color.rgb(232, 232, 232), true), host.full());
        TextView summary = host.text(body, 12, Color.rgb(170, 170, 170), false);
        summary.setPadding(0, host.dp(8), 0, 0);
        summary.setLineSpacing(host.dp(3), 1f);
        block.addView(summary, host.full());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, host.dp(8));
        block.setLayoutParams(lp);
        return block;
    }

    /**
     * Always uses the non-primary style; used for navigation-only buttons.
     */
    private Button legacyActionButton(String label, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(listener);
        styleLegacyButton(button, false);
        return button;
    }

    /**
     * Keys are tried in this order; the first one present decides, even if another key holds a
     * different id.
     */
    private int championshipIdOf(JSONObject championship) {
        return firstInt(championship, "championshipId", "championshipsId", "id");
    }

    /**
     * Codes 1, 2, 3 and 99 map to fixed labels. Any other code is shown raw, and an empty one gets
     * the unknown label; for example "5" is displayed as 5.
     */
    private String championshipState(String state) {
        if ("1".equals(state)) return "进行中";
        if ("2".equals(state)) return "报名中";
        if ("3".equals(state)) return "未开始";
        if ("99".equals(state)) return "已结束";
        return host.fallback(state, "未知");
    }

    /**
     * Skips keys that are absent, JSON null, blank or the literal text "null", and trims the
     * value. Non-string values are converted, so 5 becomes "5". For {"name":"  ","title":"Cup"}
     * the result is "Cup". A null object or no usable key gives "".
     */
    private String firstString(JSONObject json, String... keys) {
        if (json == null) return "";
        for (String key : keys) {
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) return text;
        }
        return "";
    }

    /**
     * Unlike firstString, the first key present wins even when its value is not numeric. For
     * {"teamId":"abc","id":7}, optInt("teamId") returns 0 and "id" is never read. A null object or
     * no matching key gives 0.
     */
    private int firstInt(JSONObject json, String... keys) {
        if (json == null) return 0;
        for (String key : keys) {
            if (json.has(key)) return json.optInt(key);
        }
        return 0;
    }
}
