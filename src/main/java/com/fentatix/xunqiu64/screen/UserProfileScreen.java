/*
 * Builds a player profile page inside content owned by a Host, which supplies the view helpers,
 * the session, navigation, toasts and loading. showUserProfile resets the follow state and starts
 * four JSON loads through the host: profile details, followers, tweets and videos. Each load fills
 * the list handed to its callback. The profile answer creates the follow button and status line,
 * and the follower answer decides whether the signed-in user already follows this author. Both
 * answers write the shared followedByMe and followedByMeKnown fields, so either may land first.
 * Follow and unfollow replies update the same fields and redraw the button through
 * applyFollowButtonState.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileScreen {
    /**
     * Everything the screen needs from its owner: view factories and dp sizing, the session,
     * navigation targets, and run and loadJsonInto, which take a loader and pass its result to the
     * given callbacks.
     */
    public interface Host {
        AuthSession session();
        LinearLayout content();
        LinearLayout card();
        LinearLayout.LayoutParams full();
        LinearLayout.LayoutParams withTop(int dp);
        TextView text(String value, int sp, int color, boolean bold);
        TextView section(String value);
        View cardText(String title, String body);
        int dp(int value);
        String fallback(String value, String fallback);
        void setHeader(String title, String subtitle);
        void showVideos();
        void showCurrentVideo();
        void showTweets(boolean recommended);
        <T> void run(AsyncRunner.Task<T> loader, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail);
        void loadJsonInto(String loadingText, AsyncRunner.Task<JSONObject> loader, AsyncRunner.JsonOkInSlot next);
        void addTweetList(LinearLayout list, JSONArray items, int limit);
        void addVideoList(LinearLayout list, JSONArray items, int limit);
        void toast(String message);
    }

    private final Activity activity;
    private final Host host;
    /**
     * The profile being shown. Only showUserProfile sets it, and every later request, filter and
     * self check reads it, so a refresh has to go back through showUserProfile.
     */
    private int userId;
    private String fallbackName;
    /**
     * profileStatus and followButton stay null until addFollowActions runs for the current
     * profile. setProfileStatus and applyFollowButtonState do nothing while they are null.
     */
    private TextView profileStatus;
    private Button followButton;
    /**
     * followedByMe only means something while followedByMeKnown is true. Both start false and
     * become known from the follower list or from a follow or unfollow reply.
     */
    private boolean followedByMe;
    private boolean followedByMeKnown;

    public UserProfileScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    public void showUserProfile(int userId, String fallbackName) {
        this.userId = userId;
        this.fallbackName = host.fallback(fallbackName, "球员");
        // Clearing the old view references and the relation means this profile's answers start
        // from an unknown state, not from the previous profile's.
        followButton = null;
        profileStatus = null;
        followedByMeKnown = false;
        followedByMe = false;
        host.setHeader(this.fallbackName, "球员主页");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        // A zero or negative ID gets only a notice and navigation buttons; returning here skips
        // all four loads.
        if (userId <= 0) {
            host.content().addView(legacyInfoCard("缺少用户 ID", "这条内容没有返回作者 ID，暂时不能进入个人主页。"));
            host.content().addView(actionButton("返回短视频流", view -> host.showVideos(), true), host.withTop(8));
            host.content().addView(actionButton("返回当前视频", view -> host.showCurrentVideo(), false), host.withTop(8));
            host.content().addView(actionButton("返回动态列表", view -> host.showTweets(false), false), host.withTop(8));
            return;
        }
        host.loadJsonInto("加载球员资料", () -> ApiClient.getUserInfo(host.session(), String.valueOf(userId)), (list, data) -> {
            JSONObject payload = data.optJSONObject("data");
            // With no data object the raw response is shown. Follow actions are still built so the
            // user can refresh or follow by ID.
            if (payload == null) {
                list.addView(legacyInfoCard(this.fallbackName, "服务端没有返回完整资料。\n" + data.toString()));
                addFollowActions(list, null);
                list.addView(actionButton("返回当前视频", view -> host.showCurrentVideo(), false), host.withTop(8));
                return;
            }
            list.addView(legacyInfoCard(displayName(payload), host.fallback(firstString(payload, "mainTeamName", "teamName"), "自由球员") + "\n动态、短视频和关注关系都会沉淀在这里。"));
            list.addView(profileCard(payload));
            list.addView(profileSectionsCard(payload), host.withTop(8));
            addFollowActions(list, payload);
            list.addView(actionButton("返回当前视频", view -> host.showCurrentVideo(), false), host.withTop(8));
        });
        // These three loads start right after the profile request. The follower answer may arrive
        // before the profile answer, and addFollowActions covers that case by reading the state
        // fields.
        addFollowersBlock();
        addUserTweetsBlock();
        addUserVideosBlock();
    }

    private View profileCard(JSONObject payload) {
        LinearLayout card = host.card();
        String name = host.fallback(firstString(payload, "userName", "nickName"), fallbackName);
        card.addView(host.text(name, 21, Color.rgb(232, 232, 232), true), host.full());
        // firstInt skips zeros, so the ID shows 0 only when neither usersId nor userId holds a
        // non-zero number.
        TextView meta = host.text("ID " + firstInt(payload, "usersId", "userId") + " · " + host.fallback(firstString(payload, "mainTeamName", "teamName"), "自由球员"), 13, Color.rgb(170, 170, 170), false);
        meta.setPadding(0, host.dp(6), 0, host.dp(12));
        card.addView(meta, host.full());
        LinearLayout stats = new LinearLayout(activity);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 splits the row evenly: each of these three boxes takes a third,
        // and each of the four social boxes below takes a quarter.
        stats.addView(statBox("进球", firstInt(payload, "goalCount")), new LinearLayout.LayoutParams(0, host.dp(72), 1));
        stats.addView(statBox("助攻", firstInt(payload, "assists")), new LinearLayout.LayoutParams(0, host.dp(72), 1));
        stats.addView(statBox("出勤", firstInt(payload, "mainTeamAttendCount")), new LinearLayout.LayoutParams(0, host.dp(72), 1));
        card.addView(stats, host.full());
        LinearLayout socialStats = new LinearLayout(activity);
        socialStats.setOrientation(LinearLayout.HORIZONTAL);
        socialStats.setPadding(0, host.dp(8), 0, 0);
        // Each count tries its key names in order and shows the first non-zero one. For example,
        // followCount 0 and followingCount 5 shows 5.
        socialStats.addView(statBox("关注", firstInt(payload, "followCount", "followingCount", "attentionCount")), new LinearLayout.LayoutParams(0, host.dp(66), 1));
        socialStats.addView(statBox("粉丝", firstInt(payload, "fansCount", "followerCount", "followedCount")), new LinearLayout.LayoutParams(0, host.dp(66), 1));
        socialStats.addView(statBox("动态", firstInt(payload, "tweetCount", "tweetsCount")), new LinearLayout.LayoutParams(0, host.dp(66), 1));
        socialStats.addView(statBox("短视频", firstInt(payload, "videoCount", "shortVideoCount")), new LinearLayout.LayoutParams(0, host.dp(66), 1));
        card.addView(socialStats, host.full());
        // A height or weight of 0 or below prints 未知, but the unit is still appended, giving "未知
        // cm".
        String detail = "位置：" + positionName(firstInt(payload, "position"))
                + "\n身高：" + valueOrUnknown(firstInt(payload, "userHeight")) + " cm"
                + "\n体重：" + valueOrUnknown(firstInt(payload, "userWeight")) + " kg"
                + "\n所在地：" + host.fallback(firstString(payload, "location", "cityName", "provinceName"), "未设置")
                + "\n个人简介：" + host.fallback(firstString(payload, "signature", "description", "introduction"), "这个球员还没有填写简介。");
        TextView body = host.text(detail, 13, Color.rgb(170, 170, 170), false);
        body.setPadding(0, host.dp(10), 0, 0);
        card.addView(body, host.full());
        return card;
    }

    private View profileSectionsCard(JSONObject payload) {
        return legacyInfoCard("主页分区",
                "资料：查看球员基础信息、球队和位置。\n动态：展示服务端返回的文字/图片动态。\n短视频：展示作者发布的短视频和集锦。\n粉丝关系：展示粉丝摘要，并用于判断当前关注状态。\n当前作者：" + displayName(payload));
    }

    private View statBox(String label, int value) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(host.dp(6), host.dp(6), host.dp(6), host.dp(6));
        box.setBackground(UiKit.rounded(activity, Color.rgb(51, 50, 52), 4, Color.rgb(78, 78, 78)));
        TextView number = host.text(String.valueOf(value), 18, 0xFF16A34A, true);
        TextView text = host.text(label, 12, Color.rgb(210, 210, 210), false);
        box.addView(number);
        box.addView(text);
        return box;
    }

    /**
     * Builds the refresh and follow row and the status line for the current profile, then stores
     * them in the fields so later answers can update them. payload may be null.
     */
    private void addFollowActions(LinearLayout list, JSONObject payload) {
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button refresh = new Button(activity);
        refresh.setText("刷新主页");
        // Refresh reloads the whole page. With a null payload, displayName returns fallbackName.
        refresh.setOnClickListener(view -> showUserProfile(userId, displayName(payload)));
        styleLegacyButton(refresh, false);
        buttons.addView(refresh, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        Button follow = new Button(activity);
        followButton = follow;
        // Own profile is detected by comparing the decimal text of userId with the session's
        // userId string. That button stays disabled, and follower answers skip it.
        boolean isSelf = String.valueOf(userId).equals(host.session().userId);
        follow.setEnabled(!isSelf);
        if (isSelf) {
            follow.setText("这是你自己");
            styleLegacyButton(follow, false);
        } else {
            // This picks up any follow state already set by a follower answer that arrived first.
            applyFollowButtonState();
        }
        buttons.addView(follow, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        list.addView(buttons, host.withTop(10));
        // Created after the follow button. setProfileStatus ignores updates made before this view
        // exists, so a follower answer that came first is shown from the fields.
        profileStatus = host.text(!followedByMeKnown ? "关注状态：正在根据服务端粉丝关系判断。"
                : followedByMe ? "关注状态：你已关注这位作者。" : "关注状态：你还没有关注这位作者。", 13, Color.rgb(170, 170, 170), false);
        profileStatus.setPadding(0, host.dp(8), 0, 0);
        list.addView(profileStatus, host.full());
    }

    private void followUser(Button button) {
        // Disabling the button for the request stops repeat taps from sending a second follow.
        button.setEnabled(false);
        button.setText("关注中...");
        setProfileStatus("关注状态：正在关注 " + fallbackName + "...");
        host.run(() -> ApiClient.followUser(host.session(), userId), data -> {
            String message = ApiClient.messageOf(data, "关注完成");
            boolean success = ApiClient.isSuccess(data);
            if (!success) {
                button.setEnabled(true);
                // A refusal whose message reports a duplicate or an existing follow is taken to
                // mean the relation already exists, so the button turns into unfollow.
                if (message.contains("重复") || message.contains("已关注")) {
                    followedByMeKnown = true;
                    followedByMe = true;
                    applyFollowButtonState();
                } else {
                    // Any other refusal leaves the state fields as they were and restores a plain
                    // follow button.
                    button.setText("关注");
                    button.setOnClickListener(view -> followUser(button));
                }
                setProfileStatus("关注状态：" + message);
                host.toast(message);
                return;
            }
            followedByMeKnown = true;
            followedByMe = true;
            applyFollowButtonState();
            setProfileStatus("关注状态：" + message);
            host.toast(message);
        }, error -> {
            // On a request error only the text and enabled flag are restored; the listener bound
            // earlier still calls followUser.
            button.setEnabled(true);
            button.setText("关注");
            setProfileStatus("关注状态：关注失败，页面保留当前资料。\n" + error);
            host.toast("关注失败：" + error);
        });
    }

    private void unfollowUser(Button button) {
        button.setEnabled(false);
        button.setText("取消中...");
        setProfileStatus("关注状态：正在取消关注 " + fallbackName + "...");
        // A successful response is taken as unfollowed; a refusal keeps the relation. The server
        // message is shown as returned.
        host.run(() -> ApiClient.unfollowUser(host.session(), userId), data -> {
            String message = ApiClient.messageOf(data, "取消完成");
            followedByMeKnown = true;
            followedByMe = !ApiClient.isSuccess(data);
            applyFollowButtonState();
            setProfileStatus("关注状态：" + message);
            host.toast(message);
        }, error -> {
            // An error leaves followedByMe unchanged, so the label goes back to unfollow.
            button.setEnabled(true);
            button.setText("取消关注");
            setProfileStatus("关注状态：取消关注失败，页面保留当前资料。\n" + error);
            host.toast("取消关注失败：" + error);
        });
    }

    private void addFollowersBlock() {
        host.loadJsonInto("加载粉丝", () -> ApiClient.getFollowers(host.session(), userId), (list, data) -> {
            JSONArray datas = data.optJSONArray("datas");
            // When total is absent, the array length is used instead. For example, no total and 8
            // items gives 8.
            int total = data.optInt("total", datas == null ? 0 : datas.length());
            list.addView(host.section("粉丝"));
            // An empty or missing list still settles the follow state, which then reads as not
            // followed.
            if (datas == null || datas.length() == 0) {
                list.addView(legacyInfoCard("暂无粉丝", "关注关系会在这里形成真实记录。"));
                updateFollowStateFromFollowers(datas);
                return;
            }
            updateFollowStateFromFollowers(datas);
            list.addView(legacyInfoCard("粉丝 " + total, followerNames(datas)));
        });
    }

    // The follow state is derived from whether the signed-in user appears among the follower list.
    private void updateFollowStateFromFollowers(JSONArray datas) {
        // On the user's own profile the follower list must not replace the disabled self button.
        if (String.valueOf(userId).equals(host.session().userId)) {
            return;
        }
        followedByMeKnown = true;
        // For example, a session userId of "42" and a follower item with usersId 42 makes
        // followedByMe true.
        followedByMe = containsCurrentUser(datas);
        applyFollowButtonState();
        setProfileStatus(followedByMe ? "关注状态：你已关注这位作者。" : "关注状态：你还没有关注这位作者。");
    }

    /**
     * Redraws followButton from the two state fields and rebinds its listener each time, so the
     * action always matches the label. An unknown or not-followed state offers follow; a followed
     * state offers unfollow.
     */
    private void applyFollowButtonState() {
        if (followButton == null) {
            return;
        }
        // An unknown state still offers follow, so the user can act before the follower answer
        // arrives.
        if (!followedByMeKnown) {
            followButton.setText("关注");
            styleLegacyButton(followButton, true);
            followButton.setEnabled(true);
            followButton.setOnClickListener(view -> followUser(followButton));
            return;
        }
        followButton.setEnabled(true);
        if (followedByMe) {
            followButton.setText("取消关注");
            styleLegacyButton(followButton, false);
            followButton.setOnClickListener(view -> unfollowUser(followButton));
        } else {
            followButton.setText("关注");
            styleLegacyButton(followButton, true);
            followButton.setOnClickListener(view -> followUser(followButton));
        }
    }

    private void setProfileStatus(String message) {
        if (profileStatus != null) {
            profileStatus.setText(message);
        }
    }

    /**
     * Primary buttons get a yellow fill with dark text; the rest get a dark fill with light text
     * and a grey border.
     */
    private void styleLegacyButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        int textColor = primary ? Color.rgb(35, 35, 35) : Color.rgb(210, 210, 210);
        button.setTextColor(textColor);
        button.setBackground(UiKit.rounded(activity, primary ? Color.rgb(246, 196, 61) : Color.rgb(51, 50, 52), 4, primary ? Color.rgb(246, 196, 61) : Color.rgb(78, 78, 78)));
    }

    private Button actionButton(String text, View.OnClickListener listener, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        styleLegacyButton(button, primary);
        return button;
    }

    private boolean containsCurrentUser(JSONArray datas) {
        if (datas == null || datas.length() == 0) {
            return false;
        }
        // A session ID that is null, blank or not numeric parses to 0. Any value of 0 or below
        // never matches, so such a session always reads as not following.
        int self = parseUserId(host.session().userId);
        if (self <= 0) {
            return false;
        }
        for (int i = 0; i < datas.length(); i++) {
            JSONObject item = datas.optJSONObject(i);
            // Each follower item is matched on the first non-zero of four ID keys. A null item
            // yields 0 and cannot match.
            if (firstInt(item, "usersId", "userId", "id", "fromUserId") == self) {
                return true;
            }
        }
        return false;
    }

    private void addUserTweetsBlock() {
        // Requests 12 tweets but shows at most 6 of them.
        host.loadJsonInto("加载球员动态", () -> ApiClient.getUserTweets(host.session(), String.valueOf(userId), 12), (list, data) -> {
            JSONArray datas = data.optJSONArray("datas");
            list.addView(host.section("动态"));
            if (datas == null || datas.length() == 0) {
                list.addView(legacyInfoCard("暂无动态", "这个球员还没有可展示的动态。"));
                return;
            }
            host.addTweetList(list, datas, 6);
        });
    }

    private void addUserVideosBlock() {
        boolean isSelf = String.valueOf(userId).equals(host.session().userId);
        // Your own profile loads the session's own videos (12). Other profiles load a general list
        // of 30 and keep only this author's items, so far fewer than 30 may be shown.
        host.loadJsonInto("加载球员短视频", () -> isSelf ? ApiClient.getMyVideos(host.session(), 12) : ApiClient.getVideos(host.session(), 30), (list, data) -> {
            JSONArray videos = filterVideosByAuthor(data.optJSONArray("datas"));
            list.addView(host.section("短视频"));
            if (videos == null || videos.length() == 0) {
                list.addView(legacyInfoCard("暂无短视频", isSelf ? "发布短视频或集锦后，会在这里形成个人内容记录。" : "这个球员暂时没有可展示的短视频。"));
                return;
            }
            list.addView(legacyInfoCard("短视频记录", "已返回 " + videos.length() + " 条，集锦、训练和约球片段会统一展示。"));
            host.addVideoList(list, videos, 4);
        });
    }

    /**
     * The card sets its own params with an 8dp bottom margin. These apply when it is added without
     * params, and are replaced when a caller passes host.withTop(8).
     */
    private View legacyInfoCard(String title, String body) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        card.addView(host.text(title, 15, Color.rgb(232, 232, 232), true), host.full());
        TextView text = host.text(body, 12, Color.rgb(170, 170, 170), false);
        text.setPadding(0, host.dp(8), 0, 0);
        text.setLineSpacing(host.dp(3), 1);
        card.addView(text, host.full());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(params);
        return card;
    }

    private JSONArray filterVideosByAuthor(JSONArray datas) {
        if (datas == null) {
            return null;
        }
        // Your own videos come from the session's own list, so they are passed through without
        // filtering.
        if (String.valueOf(userId).equals(host.session().userId)) {
            return datas;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < datas.length(); i++) {
            JSONObject item = datas.optJSONObject(i);
            // The first non-zero author key decides the match. For example, userId 0 and
            // createUserId 42 keeps the item when showing user 42.
            if (firstInt(item, "userId", "createUserId", "usersId", "authorId") == userId) {
                result.put(item);
            }
        }
        return result;
    }

    private String followerNames(JSONArray datas) {
        StringBuilder names = new StringBuilder();
        // At most six names are listed. For example, 8 followers gives six names joined by 、
        // followed by " 等 8 人".
        int size = Math.min(6, datas.length());
        for (int i = 0; i < size; i++) {
            JSONObject item = datas.optJSONObject(i);
            if (item != null) {
                if (names.length() > 0) {
                    names.append("、");
                }
                names.append(host.fallback(firstString(item, "userName", "nickName"), "球员"));
            }
        }
        if (datas.length() > size) {
            names.append(" 等 ").append(datas.length()).append(" 人");
        }
        // If every listed item is null, no names are collected and a generic line is shown
        // instead.
        return names.length() == 0 ? "已返回粉丝数据" : names.toString();
    }

    /**
     * A null payload or a blank name both fall back to the name given to showUserProfile.
     */
    private String displayName(JSONObject payload) {
        if (payload == null) {
            return fallbackName;
        }
        return host.fallback(firstString(payload, "userName", "nickName"), fallbackName);
    }

    /**
     * Only codes 1 to 4 and 101 have labels; any other value, including a missing 0, shows as
     * unset.
     */
    private String positionName(int position) {
        if (position == 1) {
            return "门将";
        }
        if (position == 2) {
            return "后卫";
        }
        if (position == 3) {
            return "中场";
        }
        if (position == 4) {
            return "前锋";
        }
        if (position == 101) {
            return "亲友团";
        }
        return "未设置";
    }

    private String valueOrUnknown(int value) {
        return value <= 0 ? "未知" : String.valueOf(value);
    }

    /**
     * Returns the first value that is not blank and not the literal text "null" (ignoring case),
     * trimmed. For example, userName " null " and nickName "A" gives "A". A null object or no
     * usable key gives "".
     */
    private String firstString(JSONObject object, String... keys) {
        if (object == null) {
            return "";
        }
        for (String key : keys) {
            String value = object.optString(key, "");
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * A key holding 0 or a non-numeric value reads as 0 through optInt and is skipped. So a real
     * zero and a missing value look the same, and the next key is tried.
     */
    private int firstInt(JSONObject object, String... keys) {
        if (object == null) {
            return 0;
        }
        for (String key : keys) {
            if (object.has(key)) {
                int value = object.optInt(key);
                if (value != 0) {
                    return value;
                }
            }
        }
        return 0;
    }

    /**
     * A null, blank or non-numeric value makes parseInt throw, and 0 is returned instead.
     */
    private int parseUserId(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
