/*
 * Builds the dark team home page by adding a fixed sequence of blocks to the host's content
 * column: the team header, the schedule card, the four-item menu, the banner, the quick row and
 * the tweet previews. Two blocks and the header's team name are filled by background requests for
 * the schedule, the newest tweets and the user's teams. Each block's container is attached right
 * away and the async callbacks append rows into it later, so the order of calls in showHome fixes
 * the vertical order whenever the data arrives. When a request fails or returns no usable entry,
 * built-in sample views are shown instead. Navigation and shared helpers such as dp conversion,
 * text styling and defaults all come from the Host.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.R;
import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the home page into a LinearLayout owned by the Host; it holds no page state of its own
 * besides the activity and the host.
 */
public class HomeScreen {
    /**
     * Shared grey palette: page background, card background, one-pixel lines, main text, secondary
     * text and the yellow accent used for times, tags and the active dot.
     */
    private static final int LEGACY_DARK = Color.rgb(45, 45, 45);
    private static final int LEGACY_DARK_CARD = Color.rgb(56, 56, 56);
    private static final int LEGACY_LINE = Color.rgb(70, 70, 70);
    private static final int LEGACY_TEXT = Color.rgb(205, 205, 205);
    private static final int LEGACY_SOFT = Color.rgb(150, 150, 150);
    private static final int LEGACY_ACCENT = Color.rgb(246, 196, 61);

    /**
     * Context used to build every view and to run the team-name request.
     */
    private final Activity activity;
    /**
     * Supplies the content column, styling helpers, the auth session and every navigation target.
     */
    private final Host host;

    public HomeScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Clears the content column first so that calling this again rebuilds the page instead of
     * stacking a second copy. The add calls run in display order because each one appends to the
     * same column.
     */
    public void showHome() {
        host.setHeader("寻球", "球队首页");
        host.content().removeAllViews();
        host.content().setBackgroundColor(LEGACY_DARK);
        addTeamHeader();
        addScheduleBlock();
        addHomeMenuBlock();
        addBannerBlock();
        addHomeQuickBlock();
        addTweetBlock();
    }

    /**
     * Builds a 190dp header as a FrameLayout with the team background, a dark overlay, the
     * team-list and notice buttons in the top corners, a red badge and the centred logo and name.
     * The name starts with a default and is replaced by loadTeamName once the team request
     * returns.
     */
    private void addTeamHeader() {
        FrameLayout header = new FrameLayout(activity);
        header.setBackgroundColor(Color.rgb(24, 24, 24));
        ImageView bg = new ImageView(activity);
        bg.setImageResource(R.drawable.bg_team);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A black overlay at alpha 90 of 255 dims the background image so the white icons and name
        // stay readable.
        View shade = new View(activity);
        shade.setBackgroundColor(Color.argb(90, 0, 0, 0));
        header.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView teamList = new ImageView(activity);
        teamList.setImageResource(R.drawable.icon_teamlist);
        teamList.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        teamList.setOnClickListener(v -> host.showMyTeams());
        FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(host.dp(42), host.dp(42), Gravity.START | Gravity.TOP);
        listLp.leftMargin = host.dp(10);
        listLp.topMargin = host.dp(26);
        header.addView(teamList, listLp);

        ImageView notice = new ImageView(activity);
        notice.setImageResource(R.drawable.icon_main_notice);
        notice.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        notice.setOnClickListener(v -> host.showMessages());
        FrameLayout.LayoutParams noticeLp = new FrameLayout.LayoutParams(host.dp(44), host.dp(44), Gravity.END | Gravity.TOP);
        noticeLp.rightMargin = host.dp(10);
        noticeLp.topMargin = host.dp(24);
        header.addView(notice, noticeLp);

        // The badge shows the fixed text "10" and, like the bell icon under it, opens the messages
        // screen.
        TextView dot = host.text("10", 11, Color.WHITE, true);
        dot.setGravity(Gravity.CENTER);
        dot.setBackground(UiKit.rounded(activity, Color.rgb(218, 28, 44), 12, Color.rgb(218, 28, 44)));
        dot.setOnClickListener(v -> host.showMessages());
        // The 24dp badge sits 7dp from the right and 20dp from the top, overlapping the corner of
        // the 44dp bell placed 10dp right and 24dp top.
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(host.dp(24), host.dp(24), Gravity.END | Gravity.TOP);
        dotLp.rightMargin = host.dp(7);
        dotLp.topMargin = host.dp(20);
        header.addView(dot, dotLp);

        LinearLayout nameBox = UiKit.column(activity);
        nameBox.setGravity(Gravity.CENTER);
        ImageView avatar = new ImageView(activity);
        avatar.setImageResource(R.drawable.icon_team_logo_null);
        nameBox.addView(avatar, new LinearLayout.LayoutParams(host.dp(54), host.dp(54)));
        TextView team = host.text("海淀北翼FC", 18, Color.WHITE, false);
        team.setGravity(Gravity.CENTER);
        team.setPadding(0, host.dp(12), 0, 0);
        nameBox.addView(team, new LinearLayout.LayoutParams(host.dp(240), ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        nameLp.topMargin = host.dp(24);
        header.addView(nameBox, nameLp);
        host.content().addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(190)));
        // Passes the name TextView so the async result can update it after the header is already
        // on screen.
        loadTeamName(team);
    }


    /**
     * Adds the schedule card with a header row and divider straight away; the event summary is
     * appended only when the request for up to three schedule entries finishes. Only the first
     * entry is shown, and the page indicator below is added at once whatever the result.
     */
    private void addScheduleBlock() {
        LinearLayout card = legacyCard();
        card.addView(headerRow("球队日程", "", v -> host.showSchedule()), host.full());
        addDivider(card, 15);
        host.run(() -> ApiClient.getSchedule(host.session(), 3), data -> {
            JSONArray arr = data.optJSONArray("datas");
            // A missing or empty "datas" array shows the sample summary, so the card never stays
            // with only its header.
            if (arr == null || arr.length() == 0) {
                card.addView(sampleSchedule(), host.full());
                return;
            }
            JSONObject match = arr.optJSONObject(0);
            // optJSONObject returns null when the first element is not an object; that case also
            // falls back to the sample.
            if (match == null) {
                card.addView(sampleSchedule(), host.full());
                return;
            }
            // Each field goes through host.fallback with a default; the title tries matchTitle,
            // then teamBname, then a generic event label. Each count takes the first of several
            // alternative keys holding a positive number.
            card.addView(scheduleSummary(
                    host.fallback(match.optString("teamAname"), "海淀北翼FC"),
                    host.fallback(match.optString("matchTitle"), host.fallback(match.optString("teamBname"), "球队活动")),
                    host.fallback(match.optString("matchTime"), "04月28日 周二 20:00"),
                    host.fallback(match.optString("pitchName"), "测试球场"),
                    firstInt(match, "leaveCount", "askLeaveCount", "absenceCount", "vacateCount"),
                    firstInt(match, "signUpCount", "applyCount", "memberCount", "joinCount"),
                    firstInt(match, "pendingCount", "uncertainCount", "waitCount")
            ), host.full());
        }, error -> card.addView(sampleSchedule(), host.full()));
        // The card is attached before the request completes, so its place stays between the header
        // and the menu.
        host.content().addView(card, withMargins(3, 8, 3, 0));
        host.content().addView(matchDots(), host.full());
    }

    /**
     * The same layout filled with constant demo values, used when the schedule request fails or
     * returns nothing usable.
     */
    private View sampleSchedule() {
        return scheduleSummary("海淀北翼FC", "64位客户端创建活动测试", "04月28日 周二 20:00", "测试球场", 0, 1, 0);
    }

    /**
     * Lays out an event as three stacked sections separated by inset dividers: logo and team name
     * beside title, accent time and place; three equal-width counters; and insurance and invite
     * links split by a one-pixel vertical line.
     */
    private View scheduleSummary(String teamA, String eventName, String time, String location, int leaving, int applying, int uncertain) {
        LinearLayout box = UiKit.column(activity);
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(host.dp(15), host.dp(16), host.dp(15), host.dp(16));

        LinearLayout left = UiKit.column(activity);
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.icon_team_logo_null);
        left.addView(logo, new LinearLayout.LayoutParams(host.dp(52), host.dp(52)));
        TextView teamName = host.text(teamA, 12, LEGACY_TEXT, false);
        teamName.setGravity(Gravity.CENTER);
        teamName.setPadding(0, host.dp(10), 0, 0);
        left.addView(teamName, host.full());
        // A fixed 128dp left column; the right column below takes weight 1 so it fills whatever
        // width is left.
        top.addView(left, new LinearLayout.LayoutParams(host.dp(128), ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout right = UiKit.column(activity);
        right.addView(host.text(eventName, 15, Color.rgb(195, 195, 195), false), host.full());
        TextView timeText = host.text(time, 19, LEGACY_ACCENT, false);
        timeText.setPadding(0, host.dp(10), 0, host.dp(10));
        right.addView(timeText, host.full());
        right.addView(host.text(location, 14, LEGACY_SOFT, false), host.full());
        top.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(top, host.full());
        addDivider(box, 15);

        LinearLayout stats = new LinearLayout(activity);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        stats.setPadding(host.dp(8), host.dp(12), host.dp(8), host.dp(12));
        // Math.max clamps the counts, so a negative value is shown as 0.
        stats.addView(scheduleStat(String.valueOf(Math.max(0, leaving)), "请假"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(scheduleStat(String.valueOf(Math.max(0, applying)), "报名"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(scheduleStat(String.valueOf(Math.max(0, uncertain)), "待定"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(stats, host.full());
        addDivider(box, 15);

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.addView(scheduleAction("保险", v -> host.showInsurance()), new LinearLayout.LayoutParams(0, host.dp(48), 1));
        View vline = new View(activity);
        vline.setBackgroundColor(LEGACY_LINE);
        bottom.addView(vline, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        bottom.addView(scheduleAction("邀请", v -> host.showInvite()), new LinearLayout.LayoutParams(0, host.dp(48), 1));
        box.addView(bottom, host.full());
        return box;
    }

    /**
     * A menu row of four equal-weight icon-over-label buttons for players, data, fund and tactics;
     * weightLp gives each zero width and weight 1, so each gets a quarter of the row.
     */
    private void addHomeMenuBlock() {
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackgroundColor(LEGACY_DARK_CARD);
        nav.setPadding(host.dp(3), host.dp(8), host.dp(3), host.dp(8));
        nav.setMinimumHeight(host.dp(96));
        nav.addView(heroMenuItem("球员", R.drawable.icon_main_players, v -> host.showTeamPlayers()), weightLp());
        nav.addView(heroMenuItem("数据", R.drawable.icon_main_list, v -> host.showTeamData()), weightLp());
        nav.addView(heroMenuItem("队费", R.drawable.icon_main_money, v -> host.showTeamFund()), weightLp());
        nav.addView(heroMenuItem("战术", R.drawable.icon_main_tactical, v -> host.showTacticalBoard()), weightLp());
        host.content().addView(nav, withMargins(3, 0, 3, 8));
    }

    /**
     * A fixed 82dp banner with a strongly dimmed image (alpha 150 of 255), a left text column and
     * a close mark at the right edge.
     */
    private void addBannerBlock() {
        FrameLayout banner = new FrameLayout(activity);
        banner.setBackgroundColor(Color.rgb(26, 26, 26));
        ImageView bg = new ImageView(activity);
        bg.setImageResource(R.drawable.sunset_people_sun_men);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(activity);
        shade.setBackgroundColor(Color.argb(150, 0, 0, 0));
        banner.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout text = UiKit.column(activity);
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView tag = host.text("队服定制", 11, Color.rgb(35, 35, 35), true);
        tag.setGravity(Gravity.CENTER);
        tag.setBackground(UiKit.rounded(activity, LEGACY_ACCENT, 3, LEGACY_ACCENT));
        text.addView(tag, new LinearLayout.LayoutParams(host.dp(64), host.dp(24)));
        TextView title = host.text("寻球 球衣工场", 20, Color.WHITE, true);
        title.setPadding(0, host.dp(8), 0, 0);
        text.addView(title, host.full());
        TextView sub = host.text("球衣有态度 · 小队也要有主场感", 12, Color.rgb(220, 220, 220), false);
        sub.setPadding(0, host.dp(4), 0, 0);
        text.addView(sub, host.full());
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        textLp.leftMargin = host.dp(15);
        // The 54dp right margin keeps the text column clear of the close mark, which sits 16dp
        // from the edge.
        textLp.rightMargin = host.dp(54);
        banner.addView(text, textLp);
        TextView close = host.text("×", 20, Color.WHITE, false);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        closeLp.rightMargin = host.dp(16);
        // GONE removes the banner from layout so the blocks below move up; it returns when
        // showHome rebuilds the page.
        close.setOnClickListener(v -> banner.setVisibility(View.GONE));
        banner.addView(close, closeLp);
        LinearLayout.LayoutParams lp = withMargins(3, 0, 3, 8);
        lp.height = host.dp(82);
        host.content().addView(banner, lp);
    }

    /**
     * A 54dp-minimum row: the match-square link and the dots text each take weight 1 and share the
     * width left after the fixed 62dp by 34dp check-in button between them.
     */
    private void addHomeQuickBlock() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(LEGACY_DARK_CARD);
        row.setMinimumHeight(host.dp(54));

        LinearLayout match = quickHalf("约球广场", R.drawable.icon_main_list, v -> host.showMatchSquare());
        row.addView(match, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView punch = host.text("打卡", 13, Color.rgb(35, 35, 35), true);
        punch.setGravity(Gravity.CENTER);
        punch.setBackground(UiKit.rounded(activity, LEGACY_ACCENT, 4, LEGACY_ACCENT));
        punch.setOnClickListener(v -> host.showClockCoins());
        LinearLayout.LayoutParams punchLp = new LinearLayout.LayoutParams(host.dp(62), host.dp(34));
        punchLp.gravity = Gravity.CENTER_VERTICAL;
        row.addView(punch, punchLp);

        TextView dots = host.text("●  ●  ●  ●  ●", 10, Color.rgb(110, 110, 110), false);
        dots.setGravity(Gravity.CENTER);
        row.addView(dots, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        host.content().addView(row, withMargins(3, 0, 3, 8));
    }

    /**
     * Attaches an empty tweet card at once and fills it asynchronously with at most three
     * previews; the "view all" link below it is added straight away, so it always follows the
     * card.
     */
    private void addTweetBlock() {
        LinearLayout card = legacyCard();
        host.run(() -> ApiClient.getNewestTweets(host.session(), 3), data -> {
            JSONArray arr = data.optJSONArray("datas");
            // An empty or missing array shows the two sample tweets instead.
            if (arr == null || arr.length() == 0) {
                addSampleHomeTweets(card);
                return;
            }
            // The loop stops at three even if the server returns more, and non-object entries are
            // skipped, so fewer than three previews can appear.
            for (int i = 0; i < arr.length() && i < 3; i++) {
                JSONObject tweet = arr.optJSONObject(i);
                if (tweet != null) card.addView(homeTweetPreview(tweet), host.full());
            }
        }, error -> addSampleHomeTweets(card));
        host.content().addView(card, withMargins(3, 0, 3, 0));
        LinearLayout end = UiKit.column(activity);
        end.setBackgroundColor(LEGACY_DARK);
        TextView more = host.text("查看全部", 13, LEGACY_SOFT, false);
        more.setGravity(Gravity.CENTER);
        more.setBackgroundColor(LEGACY_DARK_CARD);
        more.setOnClickListener(v -> host.showTweets(false));
        end.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(46)));
        host.content().addView(end, withMargins(3, 12, 3, 0));
    }

    /**
     * Builds one preview card from a tweet object; each field reads the first non-blank key among
     * several alternatives and falls back to a default. Tapping the card or any of its three
     * action labels opens the same tweet detail.
     */
    private View homeTweetPreview(JSONObject tweet) {
        LinearLayout box = UiKit.column(activity);
        box.setPadding(host.dp(15), host.dp(14), host.dp(15), host.dp(12));
        box.setBackgroundColor(LEGACY_DARK_CARD);
        box.setOnClickListener(v -> host.showTweetDetail(tweet));
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(activity);
        avatar.setImageResource(R.drawable.user_icon_default);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(avatar, new LinearLayout.LayoutParams(host.dp(46), host.dp(46)));
        LinearLayout nameBox = UiKit.column(activity);
        nameBox.setPadding(host.dp(12), 0, 0, 0);
        String userName = host.fallback(firstString(tweet, "userName", "nickname", "name"), "寻球用户");
        nameBox.addView(host.text(userName, 17, Color.rgb(232, 232, 232), false), host.full());
        String teamName = host.fallback(firstString(tweet, "teamName", "mainTeamName"), "自由球员");
        TextView team = host.text(teamName, 12, LEGACY_ACCENT, false);
        team.setPadding(0, host.dp(6), 0, 0);
        nameBox.addView(team, host.full());
        header.addView(nameBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The date label gets no weight, so it keeps its natural width at the right while the name
        // column takes weight 1.
        header.addView(host.text(shortDate(firstString(tweet, "createTime", "time")), 12, LEGACY_SOFT, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(header, host.full());

        String content = host.fallback(firstString(tweet, "content", "tweetsContent", "title"), "分享一次精彩球局");
        TextView body = host.text(content, 18, Color.rgb(235, 235, 235), false);
        body.setPadding(0, host.dp(14), 0, host.dp(12));
        body.setLineSpacing(host.dp(4), 1.0f);
        box.addView(body, host.full());

        ImageView pic = new ImageView(activity);
        // The picture is a bundled drawable picked from the tweet's fields, not loaded from any
        // image address.
        pic.setImageResource(homeTweetImage(tweet));
        pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(pic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(132)));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, host.dp(10), 0, 0);
        // optInt yields 0 when a count key is missing, so a label reads for example "赞 0".
        actions.addView(homeTweetAction("赞 " + tweet.optInt("praiseCount"), R.drawable.icon_dynamic_good_normal, v -> host.showTweetDetail(tweet)), new LinearLayout.LayoutParams(0, host.dp(36), 1));
        actions.addView(homeTweetAction("评论 " + tweet.optInt("commentCount"), R.drawable.icon_dynamic_new_comment, v -> host.showTweetDetail(tweet)), new LinearLayout.LayoutParams(0, host.dp(36), 1));
        actions.addView(homeTweetAction("分享", R.drawable.icon_dynamic_share, v -> host.showTweetDetail(tweet)), new LinearLayout.LayoutParams(0, host.dp(36), 1));
        box.addView(actions, host.full());

        View line = new View(activity);
        line.setBackgroundColor(LEGACY_LINE);
        LinearLayout container = UiKit.column(activity);
        container.addView(box, host.full());
        // The container wraps the card with a one-pixel line underneath, separating consecutive
        // previews.
        container.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return container;
    }

    /**
     * Adds two built-in sample previews, used both for an empty result and for a failed request.
     */
    private void addSampleHomeTweets(LinearLayout card) {
        card.addView(homeTweetPreview(sampleTweet("寻球官方", "海淀北翼FC", "大家解放军解", 0, 1)), host.full());
        card.addView(homeTweetPreview(sampleTweet("夜航联队", "夜航联队", "周四晚 8 点约球，缺一名前锋和一名后卫。", 3, 2)), host.full());
    }

    /**
     * Builds a JSON object with the keys homeTweetPreview reads first, so the sample passes
     * through the same rendering as server data.
     */
    private JSONObject sampleTweet(String userName, String teamName, String content, int praiseCount, int commentCount) {
        JSONObject tweet = new JSONObject();
        try {
            tweet.put("userName", userName);
            tweet.put("teamName", teamName);
            tweet.put("content", content);
            tweet.put("createTime", "2026-05-01 09:58:00");
            tweet.put("praiseCount", praiseCount);
            tweet.put("commentCount", commentCount);
        } catch (Exception ignored) {}
        return tweet;
    }

    /**
     * A centred label with its icon drawn to the left at intrinsic size and 6dp apart.
     */
    private TextView homeTweetAction(String label, int icon, View.OnClickListener listener) {
        TextView action = host.text(label, 12, LEGACY_TEXT, false);
        action.setGravity(Gravity.CENTER);
        action.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        action.setCompoundDrawablePadding(host.dp(6));
        action.setOnClickListener(listener);
        return action;
    }

    /**
     * Picks one of four drawables from the hash of the image key plus the text, so the same tweet
     * always gets the same picture. firstString returns "" for missing keys, so the key has no
     * "null" text. For example a key of "a" hashes to 97, and 97 % 4 = 1 gives bg_team.
     */
    private int homeTweetImage(JSONObject tweet) {
        String key = firstString(tweet, "imgUrl", "pic", "image") + firstString(tweet, "content", "tweetsContent");
        int index = Math.abs(key.hashCode()) % 4;
        if (index == 0) return R.drawable.sunset_people_sun_men;
        if (index == 1) return R.drawable.bg_team;
        if (index == 2) return R.drawable.pic_personal_top;
        return R.drawable.pic_new_bg_player_info;
    }

    /**
     * Turns a timestamp starting with "yyyy-MM-dd" into "MM月dd日": characters 5 to 9 give "MM-dd",
     * the dash becomes 月 and 日 is appended. Values shorter than 10 characters are returned trimmed
     * and unchanged, and null or blank gives "".
     */
    private String shortDate(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String text = value.trim();
        if (text.length() >= 10) {
            return text.substring(5, 10).replace("-", "月") + "日";
        }
        return text;
    }


    /**
     * Requests the user's teams and writes the first team's name into the header; if there is no
     * list, no name, a blank name or one of the two placeholder names, the default team name is
     * shown, and that default is also used on failure.
     */
    private void loadTeamName(TextView textView) {
        AsyncRunner.run(activity, () -> ApiClient.getMyTeams(host.session()), data -> {
            String name = "";
            JSONArray arr = data.optJSONArray("datas");
            if (arr != null && arr.length() > 0) name = extractTeamName(arr.optJSONObject(0));
            if (name == null || name.trim().isEmpty() || "未知球队".equals(name.trim()) || "未知".equals(name.trim())) name = "海淀北翼FC";
            textView.setText(name);
        }, error -> textView.setText("海淀北翼FC"));
    }

    /**
     * Looks for the name in three places in order: the nested "team" object, the nested
     * "teamTeamMembersTeamInstance" object, then the object's own keys. firstString accepts a null
     * nested object and returns "", so a missing level falls through to the next.
     */
    private String extractTeamName(JSONObject object) {
        if (object == null) return "";
        String name = firstString(object.optJSONObject("team"), "teamName", "name");
        if (!name.isEmpty()) return name;
        name = firstString(object.optJSONObject("teamTeamMembersTeamInstance"), "teamName", "name");
        if (!name.isEmpty()) return name;
        return firstString(object, "teamName", "name", "mainTeamName", "userMainTeamName");
    }

    /**
     * Returns the first value that is non-empty after trimming and is not the literal text "null"
     * in any case; if none qualifies, or the object is null, it returns "" and never null.
     */
    private String firstString(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Returns the first positive int among the keys; zero or negative values are skipped. For
     * example {"leaveCount":0,"askLeaveCount":2} gives 2. optInt returns 0 for values it cannot
     * read as a number, and the result is 0 when nothing qualifies.
     */
    private int firstInt(JSONObject object, String... keys) {
        if (object == null) return 0;
        for (String key : keys) {
            if (object.has(key)) {
                int value = object.optInt(key, 0);
                if (value > 0) return value;
            }
        }
        return 0;
    }

    /**
     * A menu item drawn as one TextView with the icon above the label, 9dp apart.
     */
    private TextView heroMenuItem(String label, int icon, View.OnClickListener listener) {
        TextView v = host.text(label, 12, Color.rgb(199, 199, 199), false);
        v.setGravity(Gravity.CENTER);
        v.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        v.setCompoundDrawablePadding(host.dp(9));
        v.setOnClickListener(listener);
        v.setPadding(0, host.dp(8), 0, host.dp(8));
        return v;
    }

    /**
     * A clickable horizontal strip with a 20dp icon and a label; the whole strip, not only the
     * text, handles the tap.
     */
    private LinearLayout quickHalf(String label, int icon, View.OnClickListener listener) {
        LinearLayout half = new LinearLayout(activity);
        half.setOrientation(LinearLayout.HORIZONTAL);
        half.setGravity(Gravity.CENTER_VERTICAL);
        half.setPadding(host.dp(15), 0, host.dp(15), 0);
        half.setOnClickListener(listener);
        ImageView img = new ImageView(activity);
        img.setImageResource(icon);
        half.addView(img, new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
        TextView text = host.text(label, 12, LEGACY_TEXT, false);
        text.setPadding(host.dp(10), 0, 0, 0);
        half.addView(text, host.full());
        return half;
    }


    /**
     * One counter cell: a large white number above a small label, both centred.
     */
    private LinearLayout scheduleStat(String value, String label) {
        LinearLayout box = UiKit.column(activity);
        box.setGravity(Gravity.CENTER);
        TextView number = host.text(value, 24, Color.WHITE, false);
        number.setGravity(Gravity.CENTER);
        box.addView(number, host.full());
        TextView text = host.text(label, 12, LEGACY_TEXT, false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, host.dp(8), 0, 0);
        box.addView(text, host.full());
        return box;
    }

    /**
     * A tappable row with the label taking weight 1 and pushing a 14dp arrow to the far right.
     */
    private LinearLayout scheduleAction(String label, View.OnClickListener listener) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(host.dp(15), 0, host.dp(15), 0);
        item.setOnClickListener(listener);
        item.addView(host.text(label, 12, Color.rgb(165, 165, 165), false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = new ImageView(activity);
        arrow.setImageResource(R.drawable.icon_arrow_right);
        item.addView(arrow, new LinearLayout.LayoutParams(host.dp(14), host.dp(14)));
        return item;
    }

    /**
     * Two 18dp by 5dp bars, one accent and one grey, each with a 5dp margin on the side facing the
     * other, so they sit 10dp apart.
     */
    private View matchDots() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(0, host.dp(10), 0, host.dp(10));
        View active = new View(activity);
        active.setBackgroundColor(LEGACY_ACCENT);
        LinearLayout.LayoutParams activeLp = new LinearLayout.LayoutParams(host.dp(18), host.dp(5));
        activeLp.setMargins(0, 0, host.dp(5), 0);
        bar.addView(active, activeLp);
        View inactive = new View(activity);
        inactive.setBackgroundColor(Color.rgb(92, 92, 92));
        LinearLayout.LayoutParams inactiveLp = new LinearLayout.LayoutParams(host.dp(18), host.dp(5));
        inactiveLp.setMargins(host.dp(5), 0, 0, 0);
        bar.addView(inactive, inactiveLp);
        return bar;
    }


    /**
     * A titled row with an arrow at its right edge; the subtitle argument is not used in the row.
     */
    private TextView headerRow(String title, String subtitle, View.OnClickListener listener) {
        TextView row = host.text(title, 14, Color.WHITE, false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(15), 0, host.dp(15), 0);
        row.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right, 0);
        row.setOnClickListener(listener);
        row.setBackgroundColor(LEGACY_DARK_CARD);
        row.setMinHeight(host.dp(46));
        return row;
    }

    /**
     * Adds a one-pixel line, with the inset converted to dp and applied on both sides.
     */
    private void addDivider(LinearLayout parent, int inset) {
        View line = new View(activity);
        line.setBackgroundColor(LEGACY_LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(host.dp(inset), 0, host.dp(inset), 0);
        parent.addView(line, lp);
    }

    private TextView emptyText(String text) {
        TextView v = host.text(text, 14, LEGACY_SOFT, false);
        v.setGravity(Gravity.CENTER);
        v.setPadding(host.dp(12), host.dp(24), host.dp(12), host.dp(24));
        return v;
    }

    /**
     * The base card: a vertical column with the card background, used for the schedule and tweet
     * blocks.
     */
    private LinearLayout legacyCard() {
        LinearLayout box = UiKit.column(activity);
        box.setBackgroundColor(LEGACY_DARK_CARD);
        return box;
    }

    private LinearLayout.LayoutParams weightLp() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * Full-width, wrap-height params; the four margins are given in dp and converted by the host.
     */
    private LinearLayout.LayoutParams withMargins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(host.dp(left), host.dp(top), host.dp(right), host.dp(bottom));
        return lp;
    }

    /**
     * Everything the screen needs from its owner: the auth session, the content column, styling
     * and dp helpers, async runners, default values and a show method for each navigation target.
     */
    public interface Host {
        AuthSession session();
        LinearLayout content();
        LinearLayout card();
        int dp(int value);
        LinearLayout.LayoutParams full();
        TextView text(String value, int sp, int color, boolean bold);
        TextView section(String value);
        View cardText(String title, String body);
        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail);
        void loadJsonInto(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok, LinearLayout slot);
        void loadJsonInto(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok);
        void addTweetList(LinearLayout parent, JSONArray datas, int limit);
        void setHeader(String title, String subtitle);
        String fallback(String value, String fallback);
        String onboardingCity();
        String onboardingIdentity();
        String onboardingInterest();
        void showSchedule();
        void showMessages();
        void showMyTeams();
        void showPublish();
        void showTweets(boolean recommended);
        void showTweetDetail(JSONObject tweet);
        void showTeamPlayers();
        void showTeamData();
        void showTeamFund();
        void showTacticalBoard();
        void showClockCoins();
        void showInsurance();
        void showProfile();
        void showInvite();
        void showCommunity();
        void showDiscover();
        void showMatchSquare();
        void showVideos();
        void showCreateActivity();
    }
}
