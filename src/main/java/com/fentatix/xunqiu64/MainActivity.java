/*
 * Runs the whole app inside one activity, which has a fixed header, one scrolling content column
 * that each page clears and redraws, and four bottom tabs. At startup it reads the stored session
 * and opens the login page, the onboarding page or the home tab. Most pages begin with page(),
 * which sets the header, clears the column and clears the home flag, so back returns to the home
 * tab. The screen objects draw through the Host methods implemented here, and network work goes
 * through run, whose results can arrive after the page has already changed. File picks go through
 * the system picker and are read into the selected* fields, which the publishing screens then read
 * back.
 */
package com.fentatix.xunqiu64;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.screen.ChampionshipScreen;
import com.fentatix.xunqiu64.screen.GoodsScreen;
import com.fentatix.xunqiu64.screen.HomeScreen;
import com.fentatix.xunqiu64.screen.PitchScreen;
import com.fentatix.xunqiu64.screen.ProfileScreen;
import com.fentatix.xunqiu64.screen.ScheduleScreen;
import com.fentatix.xunqiu64.screen.TweetScreen;
import com.fentatix.xunqiu64.screen.UserProfileScreen;
import com.fentatix.xunqiu64.screen.VideoScreen;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The one activity: a header, the scrolling content column every screen draws into, and the
 * bottom tabs. It holds the session, the stored preferences and the picked files, and draws the
 * login, onboarding and the small pages that have no screen class of their own.
 */
public class MainActivity extends Activity implements HomeScreen.Host, ScheduleScreen.Host, TweetScreen.Host,
        ProfileScreen.Host, GoodsScreen.Host, PitchScreen.Host, UserProfileScreen.Host, ChampionshipScreen.Host,
        VideoScreen.Host {
    /**
     * Request codes are handed to pick and matched again in onActivityResult to choose which
     * selected* fields a result fills. Only REQUEST_VIDEO also extracts a duration and a first
     * frame.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_VIDEO = 2;
    private static final int REQUEST_COVER = 3;
    private static final int LIGHT = Color.rgb(232, 232, 232);
    private static final int SOFT = Color.rgb(170, 170, 170);
    private static final int YELLOW = Color.rgb(246, 196, 61);
    /**
     * TAB_LABELS, tabIcons, tabImages and tabTexts are all indexed by the same tab number, 0 to 3.
     * buildLayout and openTab loop to a literal 4, so adding a tab means growing all four
     * together.
     */
    private static final String[] TAB_LABELS = {"寻球", "发现", "视频", "我"};
    /**
     * Each row is one onboarding group. Its first option is the default when nothing is stored,
     * and CHOICE_KEYS holds the preference key for the row with the same index.
     */
    private static final String[][] CHOICES = {
            {"重庆", "北京", "上海", "成都"}, {"球员", "队长", "球迷"}, {"约球活动", "球队管理", "比赛集锦"}};
    private static final String[] CHOICE_KEYS = {"city", "identity", "interest"};

    /**
     * For each tab, element 0 is the unselected icon and element 1 the selected one, as openTab
     * picks with i == index.
     */
    private final int[][] tabIcons = {
            {R.drawable.icon_menu_xunqiu_up, R.drawable.icon_menu_xunqiu_down},
            {R.drawable.icon_find_negative, R.drawable.icon_find_active},
            {R.drawable.ic_menu_video_normal, R.drawable.ic_menu_video_selected},
            {R.drawable.icon_menu_me_up, R.drawable.icon_menu_me_down}};
    private final ImageView[] tabImages = new ImageView[4];
    private final TextView[] tabTexts = new TextView[4];

    private SharedPreferences prefs;
    private AuthSession session;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout tabs;
    /**
     * True only after openTab(0) has drawn the home tab. setHeader clears it on every other page,
     * and handleBack reads it to choose between leaving the app and going home.
     */
    private boolean atHome;

    private HomeScreen homeScreen;
    private ScheduleScreen scheduleScreen;
    private TweetScreen tweetScreen;
    private ProfileScreen profileScreen;
    private GoodsScreen goodsScreen;
    private PitchScreen pitchScreen;
    private UserProfileScreen userProfileScreen;
    private ChampionshipScreen championshipScreen;
    private VideoScreen videoScreen;

    /**
     * Picked-file state shared with the publishing screens. onActivityResult fills it, the
     * selected* getters read it and the clear methods empty it. The label and preview views are
     * the ones the current form registered to show the pick.
     */
    private byte[] selectedImage;
    private String selectedImageName;
    private TextView imageLabel;
    private byte[] selectedVideo;
    private byte[] selectedVideoCover;
    private String selectedVideoName;
    private int selectedVideoDurationSec;
    /**
     * True when the cover came from a separate image pick rather than from the video's first
     * frame. A new video pick sets it back to false.
     */
    private boolean selectedVideoCoverCustom;
    private TextView videoLabel;
    private ImageView videoCoverPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be assigned first, because deviceId() reads it and may write to it while the
        // session is being built.
        prefs = getSharedPreferences("xunqiu", MODE_PRIVATE);
        // When nothing is stored, userId and token start empty; isLoggedIn is then checked below
        // to route to the login page.
        session = new AuthSession(prefs.getString("userId", ""), prefs.getString("token", ""), deviceId(), versionName());
        homeScreen = new HomeScreen(this, this);
        scheduleScreen = new ScheduleScreen(this, this);
        tweetScreen = new TweetScreen(this, this);
        profileScreen = new ProfileScreen(this, this);
        goodsScreen = new GoodsScreen(this, this);
        pitchScreen = new PitchScreen(this, this);
        userProfileScreen = new UserProfileScreen(this, this);
        championshipScreen = new ChampionshipScreen(this, this);
        videoScreen = new VideoScreen(this, this);
        // The layout is built before any page is drawn, because every show method writes into
        // headerTitle, content and tabs.
        setContentView(buildLayout());
        // On Android 13 and later, back gestures reach handleBack through the dispatcher; earlier
        // versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackDispatcherHelper.getBackDispatcher(this).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // Startup routing: no session opens login, a session without the onboarded flag opens
        // onboarding, and anything else opens the home tab.
        if (!session.isLoggedIn()) showLogin();
        else if (!prefs.getBoolean("onboarded", false)) showOnboarding();
        else openTab(0);
    }

    private View buildLayout() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(Color.rgb(30, 30, 30));
        LinearLayout header = UiKit.column(this);
        header.setPadding(dp(15), dp(10), dp(15), dp(10));
        headerTitle = text("", 18, Color.WHITE, true);
        headerSubtitle = text("", 12, SOFT, false);
        header.addView(headerTitle, full());
        header.addView(headerSubtitle, full());
        root.addView(header, full());
        // The scroll view gets zero height and weight 1, so it takes all the space between the
        // header and the tabs, and the tabs stay pinned at the bottom.
        scroll = new ScrollView(this);
        content = UiKit.column(this);
        content.setPadding(dp(6), dp(6), dp(6), dp(6));
        scroll.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabs = new LinearLayout(this);
        tabs.setBackgroundColor(Color.rgb(24, 24, 24));
        for (int i = 0; i < 4; i++) {
            // A per-iteration copy, because the click lambda needs an effectively final value;
            // each tab then opens its own index.
            int index = i;
            LinearLayout tab = UiKit.column(this);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(6), 0, dp(6));
            tab.setOnClickListener(v -> openTab(index));
            tabImages[i] = new ImageView(this);
            tab.addView(tabImages[i], new LinearLayout.LayoutParams(dp(24), dp(24)));
            tabTexts[i] = text(TAB_LABELS[i], 11, SOFT, false);
            tabTexts[i].setGravity(Gravity.CENTER);
            tab.addView(tabTexts[i]);
            // Zero width with weight 1 splits the row evenly across the four tabs.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs, full());
        return root;
    }

    private void openTab(int index) {
        // Tabs are shown again here because showLogin hides them.
        tabs.setVisibility(View.VISIBLE);
        for (int i = 0; i < 4; i++) {
            // For example, with index 2 tab 2 gets its selected icon and yellow text, while the
            // other three get icon 0 and the soft colour.
            tabImages[i].setImageResource(tabIcons[i][i == index ? 1 : 0]);
            tabTexts[i].setTextColor(i == index ? YELLOW : SOFT);
        }
        if (index == 0) {
            // atHome is set after showHome returns, so that any setHeader call made while drawing,
            // which clears the flag, does not leave it false.
            homeScreen.showHome();
            atHome = true;
        } else if (index == 1) {
            showDiscover();
        } else if (index == 2) {
            showVideos();
        } else {
            showProfile();
        }
    }

    /** Back goes to the home tab, and from home (or the login page) leaves the app. */
    private void handleBack() {
        // On the login page the session is empty, so back always finishes there. Any other page
        // that is not home returns to tab 0.
        if (atHome || !session.isLoggedIn()) finish();
        else openTab(0);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Generated once and persisted, so the id stays the same across launches and logins; logout
     * does not remove it.
     */
    private String deviceId() {
        String id = prefs.getString("deviceId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    private String versionName() {
        try {
            // Any lookup failure gives an empty version string rather than stopping startup.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private int ownId() {
        try {
            // Gives 0 when the stored id is empty (as after logout) or not a number; follow
            // requests then use 0.
            return Integer.parseInt(session.userId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showLogin() {
        // Hiding the tabs keeps a logged-out user from navigating; openTab shows them again.
        tabs.setVisibility(View.GONE);
        page("寻球", "手机号登录");
        content.addView(cardText("欢迎回来", "登录后查看球队日程、动态和短视频。"));
        EditText phone = input("手机号", "");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText password = input("密码", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView status = text("", 13, SOFT, false);
        content.addView(status, withTop(8));
        addButton(content, "登录", true, v -> {
            String phoneText = phone.getText().toString().trim();
            String passwordText = password.getText().toString().trim();
            // Both fields are trimmed, including the password, and a blank one stops before any
            // request is made.
            if (phoneText.isEmpty() || passwordText.isEmpty()) {
                toast("请输入手机号和密码");
                return;
            }
            // The button stays disabled while the request runs so it cannot be sent twice. Both
            // callbacks enable it again.
            v.setEnabled(false);
            status.setText("正在登录...");
            run(() -> ApiClient.login(phoneText, passwordText), result -> {
                v.setEnabled(true);
                if (!result.success) {
                    status.setText(result.message);
                    toast(result.message);
                    return;
                }
                // Credentials are saved so the next onCreate starts logged in. The session object
                // is replaced, keeping the device id and version, and screens see the new one
                // through session().
                prefs.edit().putString("userId", result.userId).putString("token", result.token).apply();
                session = new AuthSession(result.userId, result.token, session.deviceId, session.version);
                // The onboarded flag survives logout, so a returning user goes straight to the
                // home tab.
                if (prefs.getBoolean("onboarded", false)) openTab(0);
                else showOnboarding();
            }, error -> {
                v.setEnabled(true);
                status.setText("登录失败：" + error);
            });
        });
    }

    private void showOnboarding() {
        page("个人偏好", "城市 · 身份 · 兴趣");
        content.addView(cardText("选择你的偏好", "用于同城动态、视频推荐和个人主页，之后可在“我 → 个人能力 设置”里修改。"));
        // The choices start from the stored values, so reopening this page from settings shows the
        // current picks. Clicks change only this array, and nothing is saved until the start
        // button is pressed.
        String[] chosen = {onboardingCity(), onboardingIdentity(), onboardingInterest()};
        String[] titles = {"城市", "身份", "兴趣"};
        for (int g = 0; g < CHOICES.length; g++) {
            // Copies for the click lambdas, which need effectively final values.
            int group = g;
            content.addView(section(titles[g]));
            LinearLayout row = new LinearLayout(this);
            Button[] buttons = new Button[CHOICES[g].length];
            for (int i = 0; i < buttons.length; i++) {
                String option = CHOICES[g][i];
                buttons[i] = new Button(this);
                buttons[i].setText(option);
                buttons[i].setOnClickListener(v -> {
                    chosen[group] = option;
                    // Every button in the group is restyled and only the clicked one is
                    // highlighted, so each group keeps exactly one visible choice.
                    for (Button b : buttons) UiKit.styleTab(this, b, b == v);
                });
                UiKit.styleTab(this, buttons[i], option.equals(chosen[g]));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
                lp.setMargins(dp(3), 0, dp(3), 0);
                row.addView(buttons[i], lp);
            }
            content.addView(row, full());
        }
        addButton(content, "开始使用", true, v -> {
            SharedPreferences.Editor editor = prefs.edit().putBoolean("onboarded", true);
            // Each group's choice is written under the key with the same index, in one apply
            // together with the onboarded flag.
            for (int g = 0; g < CHOICE_KEYS.length; g++) editor.putString(CHOICE_KEYS[g], chosen[g]);
            editor.apply();
            openTab(0);
        });
    }

    /**
     * Null, blank or "null" stored values all read as the fallback. For example, a profileHeight
     * saved as an empty string reads back as the default.
     */
    private String stored(String key, String fallback) {
        return fallback(prefs.getString(key, ""), fallback);
    }

    @Override public String onboardingCity() { return stored("city", CHOICES[0][0]); }
    @Override public String onboardingIdentity() { return stored("identity", CHOICES[1][0]); }
    @Override public String onboardingInterest() { return stored("interest", CHOICES[2][0]); }
    @Override public String profileName() { return stored("profileName", "寻球球员"); }
    @Override public String profilePosition() { return stored("profilePosition", "未设置"); }
    @Override public String profileHeight() { return stored("profileHeight", "未设置"); }
    @Override public String profileWeight() { return stored("profileWeight", "未设置"); }
    /**
     * Location defaults to the onboarding city and preference to the onboarding interest, so both
     * follow onboarding until the user saves values of their own.
     */
    @Override public String profileLocation() { return stored("profileLocation", onboardingCity()); }
    @Override public String profilePreference() { return stored("profilePreference", onboardingInterest()); }

    @Override
    public void resetOnboarding() {
        showOnboarding();
    }

    @Override
    public void logout() {
        // Only the credentials are removed; the device id, onboarding choices and profile fields
        // stay stored.
        prefs.edit().remove("userId").remove("token").apply();
        session = new AuthSession("", "", session.deviceId, session.version);
        showLogin();
    }

    // ----- Helpers the screens draw with -----

    @Override public AuthSession session() { return session; }
    @Override public LinearLayout content() { return content; }
    /**
     * Rounds to the nearest pixel. For example, at density 1.5, dp(15) is 22.5, which rounds to
     * 23.
     */
    @Override public int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    @Override public LinearLayout.LayoutParams full() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    @Override
    public LinearLayout.LayoutParams withTop(int top) {
        LinearLayout.LayoutParams lp = full();
        lp.topMargin = dp(top);
        return lp;
    }

    @Override
    public String fallback(String value, String fallback) {
        // The value is returned untrimmed when it is kept. For example, " a " with fallback "x"
        // gives " a ", while " null " gives "x".
        return value == null || value.trim().isEmpty() || "null".equals(value.trim()) ? fallback : value;
    }

    @Override
    public void setHeader(String title, String subtitle) {
        headerTitle.setText(title);
        headerSubtitle.setText(subtitle);
        // Each new page starts scrolled to the top and counts as not home; only openTab(0) sets
        // the home flag again afterwards.
        scroll.scrollTo(0, 0);
        atHome = false;
    }

    @Override
    public TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    @Override
    public TextView section(String title) {
        TextView view = text(title, 15, YELLOW, true);
        view.setPadding(dp(4), dp(12), dp(4), dp(8));
        return view;
    }

    /** A dark card for light text, with an 8dp gap below it. */
    @Override
    public LinearLayout card() {
        LinearLayout card = UiKit.column(this);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        LinearLayout.LayoutParams lp = full();
        lp.bottomMargin = dp(8);
        card.setLayoutParams(lp);
        return card;
    }

    @Override
    public View cardText(String title, String body) {
        LinearLayout card = card();
        card.addView(text(title, 15, LIGHT, true), full());
        TextView bodyText = text(body, 12, SOFT, false);
        bodyText.setPadding(0, dp(8), 0, 0);
        card.addView(bodyText, full());
        return card;
    }

    @Override
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void copyText(String label, String text) {
        // Copies the text as plain text, then confirms with a toast naming the label.
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, text));
        toast("已复制：" + label);
    }

    @Override
    public void loadImage(ImageView image, String url) {
        // No request is made for a null or empty url, and the image keeps whatever it showed
        // before.
        if (url == null || url.isEmpty()) return;
        // The stream is closed by try-with-resources. A null decode result leaves the image
        // unchanged, and errors are dropped without a message.
        run(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }, bitmap -> {
            if (bitmap != null) image.setImageBitmap(bitmap);
        }, error -> {
        });
    }

    @Override
    public void scrollToContentView(View view) {
        // Posted so it runs after pending layout, when getTop is current. getTop is measured from
        // the view's parent, so it is the right offset only for views placed directly in content.
        scroll.post(() -> scroll.smoothScrollTo(0, view.getTop()));
    }

    @Override
    public <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail) {
        AsyncRunner.run(this, task, ok, fail);
    }

    /** A loading line in the content, replaced by the callback's views or an error card. */
    @Override
    public void loadJson(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk ok) {
        TextView loading = text(title + "...", 13, SOFT, false);
        content.addView(loading, full());
        // A page that was left meanwhile no longer holds the loading line and gets nothing.
        run(task, json -> {
            if (loading.getParent() == null) return;
            // The loading line is removed before ok runs, so the callback's views take its place
            // at the end of the column.
            content.removeView(loading);
            ok.onOk(json);
        }, error -> {
            if (loading.getParent() == null) return;
            content.removeView(loading);
            content.addView(errorCard(title, error));
        });
    }

    @Override
    public void loadJsonInto(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok) {
        loadJsonInto(title, task, ok, content);
    }

    /** The slot is added now, so sections keep their order whichever answer comes first. */
    @Override
    public void loadJsonInto(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok, LinearLayout parent) {
        // Unlike loadJson, the callbacks always run. Once the page has changed, the slot is no
        // longer in the column, so what they add is not shown.
        LinearLayout slot = UiKit.column(this);
        slot.addView(text(title + "...", 13, SOFT, false), full());
        parent.addView(slot, full());
        run(task, json -> {
            // Removing all views clears the loading line before the result is drawn into the slot.
            slot.removeAllViews();
            ok.onOk(slot, json);
        }, error -> {
            slot.removeAllViews();
            slot.addView(errorCard(title, error));
        });
    }

    private View errorCard(String title, String message) {
        LinearLayout card = card();
        card.addView(text(title + "失败：" + message, 13, Color.rgb(248, 113, 113), false), full());
        return card;
    }

    /**
     * The header is set first, which also scrolls to the top, and then the previous page's views
     * are dropped. Dropping them is what detaches loadJson's loading lines.
     */
    private void page(String title, String subtitle) {
        setHeader(title, subtitle);
        content.removeAllViews();
        content.setBackgroundColor(Color.rgb(51, 51, 51));
    }

    private EditText input(String hint, String value) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setText(value);
        UiKit.styleInput(this, input);
        // Always adds to the main column, not to any slot the caller is building.
        content.addView(input, withTop(8));
        return input;
    }

    private Button addButton(LinearLayout parent, String label, boolean primary, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(click);
        UiKit.styleButton(this, button, primary ? "primary" : "secondary");
        // Full-width buttons with a fixed height, stacked with an 8dp gap above each one.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        lp.topMargin = dp(8);
        parent.addView(button, lp);
        return button;
    }

    private void addRow(LinearLayout parent, int icon, String label, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(15), dp(12), dp(15), dp(12));
        row.setBackgroundColor(Color.rgb(45, 45, 45));
        row.setOnClickListener(click);
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        row.addView(image, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView text = text(label, 15, LIGHT, false);
        text.setPadding(dp(12), 0, 0, 0);
        // The label has weight 1, so it fills the rest of the row after the icon.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = full();
        lp.bottomMargin = dp(2);
        parent.addView(row, lp);
    }

    /** Runs the action for each object entry; false when there is none. */
    private static boolean each(JSONArray datas, Consumer<JSONObject> action) {
        boolean any = false;
        for (int i = 0; datas != null && i < datas.length(); i++) {
            JSONObject item = datas.optJSONObject(i);
            if (item == null) continue;
            action.accept(item);
            any = true;
        }
        return any;
    }

    // ----- Navigation handed to the screens -----

    @Override public void showSchedule() { scheduleScreen.showSchedule(); }
    @Override public void showCreateActivity() { scheduleScreen.showCreateActivity(); }
    @Override public View matchCard(JSONObject match, boolean allowJoin) { return scheduleScreen.matchCard(match, allowJoin); }
    @Override public void showTweets(boolean recommended) { tweetScreen.showTweets(recommended); }
    @Override public void showPublish() { tweetScreen.showPublish(); }
    @Override public void showTweetDetail(JSONObject tweet) { tweetScreen.showTweetDetail(tweet); }
    @Override public void addTweetList(LinearLayout parent, JSONArray datas, int limit) { tweetScreen.addTweetList(parent, datas, limit); }
    @Override public void showVideos() { videoScreen.showVideos(); }
    @Override public void addVideoList(LinearLayout parent, JSONArray datas, int limit) { videoScreen.addVideoList(parent, datas, limit); }
    @Override public void showCurrentVideo() { videoScreen.showCurrentVideoFromProfile(); }
    @Override public void showUserProfile(int userId, String name) { userProfileScreen.showUserProfile(userId, name); }
    @Override public void showClockCoins() { goodsScreen.showClockCoins(); }
    @Override public void showProfile() { profileScreen.showProfile(); }
    /**
     * Community opens the recommended tweet list.
     */
    @Override public void showCommunity() { showTweets(true); }
    /**
     * Following and followers both open the same page, which lists both relations.
     */
    @Override public void showFollowing() { showFollowRelations(); }
    @Override public void showFollowers() { showFollowRelations(); }

    // ----- Pages without a screen class -----

    @Override
    public void showDiscover() {
        page("发现", "球场 · 赛事 · 球队");
        addRow(content, R.drawable.icon_found_court, "球场", v -> pitchScreen.showPitches());
        addRow(content, R.drawable.icon_found_event, "赛事", v -> championshipScreen.showChampionships(0));
        addRow(content, R.drawable.icon_found_invitation, "约球广场", v -> showMatchSquare());
        addRow(content, R.drawable.icon_found_team, "球队", v -> showMyTeams());
        addRow(content, R.drawable.icon_found_player, "球员", v -> showTeamPlayers());
        addRow(content, R.drawable.icon_found_new_tag, "动态", v -> showTweets(true));
        addRow(content, R.drawable.icon_found_clg, "球币", v -> showClockCoins());
    }

    @Override
    public void showMatchSquare() {
        page("约球广场", "球队比赛与活动");
        addButton(content, "创建活动", true, v -> showCreateActivity());
        loadJsonInto("加载约球广场", () -> ApiClient.getSchedule(session, 30), (slot, json) -> {
            // each returns false when datas is missing, empty or has no objects, and only then is
            // the empty card shown.
            if (!each(json.optJSONArray("datas"), item -> slot.addView(scheduleScreen.matchCard(item, true)))) {
                slot.addView(cardText("暂无约球", "创建一条活动，邀请球友一起踢。"));
            }
        });
    }

    @Override
    public void showMessages() {
        page("消息", "日程提醒 · 新粉丝");
        content.addView(section("日程提醒"));
        loadJsonInto("加载日程提醒", () -> ApiClient.getSchedule(session, 3), (slot, json) -> {
            if (!each(json.optJSONArray("datas"), item -> {
                // When title is blank, the title is built from the team names with a default
                // second name. For example, teamAname "Lions" and an empty teamBname give "Lions
                // vs 待定".
                String title = fallback(item.optString("title"), item.optString("teamAname") + " vs " + fallback(item.optString("teamBname"), "待定"));
                View card = cardText(title, fallback(item.optString("matchTime"), "时间待定"));
                card.setOnClickListener(v -> showSchedule());
                slot.addView(card);
            })) slot.addView(cardText("暂无日程提醒", "球队有新的比赛或活动时会提醒你。"));
        });
        content.addView(section("新粉丝"));
        // Uses ownId, so an id that is not numeric asks for the followers of user 0.
        loadJsonInto("加载新粉丝", () -> ApiClient.getFollowers(session, ownId()), (slot, json) -> addUsers(slot, json, "暂无新粉丝"));
    }

    @Override
    public void showMyTeams() {
        page("我的球队", "队伍和队内活动");
        profileScreen.addTeamBlock();
    }

    @Override
    public void showMyTweets() {
        page("我的动态", "发布过的动态");
        profileScreen.addTweetBlock();
    }

    @Override
    public void showMyVideos() {
        page("我的短视频", "集锦和训练片段");
        profileScreen.addVideoBlock();
    }

    @Override
    public void showTeamPlayers() {
        page("球员", "选择球队");
        loadJsonInto("加载我的球队", () -> ApiClient.getMyTeams(session), (slot, json) -> {
            if (!each(json.optJSONArray("datas"), item -> {
                // A missing nested team gives id 0, a default name and a count of 0;
                // teamMembersType 1 shows the first role label, and any other value shows the
                // second.
                JSONObject team = item.optJSONObject("teamTeamMembersTeamInstance");
                int id = team == null ? 0 : team.optInt("teamId");
                String name = fallback(team == null ? "" : team.optString("teamName"), "球队");
                int count = team == null ? 0 : team.optInt("memberCount");
                String role = item.optInt("teamMembersType") == 1 ? "队长" : "队员";
                addRow(slot, R.drawable.icon_main_players, name + "\n" + count + " 人 · " + role + " · ID " + id,
                        new ShowTeamPlayersClickListener(this, id, name, count, role));
            })) slot.addView(cardText("暂未加入球队", "加入球队后可以在这里查看球员。"));
        });
    }

    /**
     * Draws the page only from the values passed in, with no request. The back button redraws the
     * player list from the server.
     */
    void showTeam(int id, String name, int count, String role, View view) {
        page(name, "球员");
        content.addView(cardText(name, "我的角色：" + role + "\n成员：" + count + " 人\n球队 ID：" + id));
        addButton(content, "球队日程", true, v -> showSchedule());
        addButton(content, "返回", false, v -> showTeamPlayers());
    }

    @Override
    public void showTeamData() {
        page("数据", "球队日程统计");
        loadJsonInto("加载球队数据", () -> ApiClient.getSchedule(session, 30), (slot, json) -> {
            // totals[0] counts every object entry, totals[1] and totals[2] count entries whose
            // matchType is 7 or 128, and totals[3] sums signUpCount. Missing fields count as 0, so
            // an empty list shows all zeros.
            int[] totals = new int[4];
            each(json.optJSONArray("datas"), item -> {
                totals[0]++;
                if (item.optInt("matchType") == 7) totals[1]++;
                if (item.optInt("matchType") == 128) totals[2]++;
                totals[3] += item.optInt("signUpCount");
            });
            slot.addView(cardText("球队数据", "日程：" + totals[0] + " 条\n比赛：" + totals[1] + " 场\n活动：" + totals[2] + " 场\n报名人次：" + totals[3]));
        });
    }

    @Override
    public void showTeamFund() {
        safePage("队费", "本次队费金额（元）");
    }

    @Override
    public void showTacticalBoard() {
        safePage("战术", "阵型或战术要点，例如 4-3-3 高位逼抢");
    }

    @Override
    public void showInsurance() {
        safePage("保险", "投保人数");
    }

    /** A local preview page: nothing is paid, saved or sent. */
    private void safePage(String title, String hint) {
        page(title, "本地预览");
        content.addView(cardText(title + "安全页", "本页只在本机生成预览：不付款、不投保，也不会把内容发送到服务端。"));
        EditText input = input(hint, "");
        addButton(content, "生成本地预览", true, v -> content.addView(
                cardText(title + "预览", fallback(input.getText().toString().trim(), "未填写") + "\n状态：仅本地预览，未提交。")));
    }

    @Override
    public void showInvite() {
        page("邀请", "邀请球友加入");
        loadJsonInto("加载邀请信息", () -> ApiClient.getMyTeams(session), (slot, json) -> {
            JSONArray datas = json.optJSONArray("datas");
            // Only the first team is used. With no teams, or no nested team object, the default
            // name goes into the text.
            JSONObject first = datas == null ? null : datas.optJSONObject(0);
            JSONObject team = first == null ? null : first.optJSONObject("teamTeamMembersTeamInstance");
            String teamName = team == null ? "寻球" : fallback(team.optString("teamName"), "寻球");
            String invite = "我在寻球踢球（用户 ID：" + session.userId + "），邀请你加入「" + teamName + "」一起约球！";
            slot.addView(cardText("邀请文案", invite));
            // The copy button goes into the slot after the card, and it copies exactly the text
            // shown.
            addButton(slot, "复制邀请文案", true, v -> copyText("寻球邀请", invite));
        });
    }

    @Override
    public void showFollowRelations() {
        page("关注关系", "关注 · 粉丝");
        content.addView(section("关注"));
        loadJsonInto("加载关注", () -> ApiClient.getFollowing(session, ownId()), (slot, json) -> addUsers(slot, json, "还没有关注任何人"));
        content.addView(section("粉丝"));
        loadJsonInto("加载粉丝", () -> ApiClient.getFollowers(session, ownId()), (slot, json) -> addUsers(slot, json, "还没有粉丝"));
    }

    private void addUsers(LinearLayout slot, JSONObject json, String empty) {
        if (!each(json.optJSONArray("datas"), user -> {
            String name = fallback(user.optString("userName"), "球员");
            // A missing usersId opens the profile of user 0.
            addRow(slot, R.drawable.user_icon_default, name, v -> showUserProfile(user.optInt("usersId"), name));
        })) slot.addView(cardText(empty, "关注关系会在这里显示。"));
    }

    @Override
    public void showSettings() {
        page("编辑资料", "保存在本机");
        // keys, hints and values are parallel arrays by index. The values come from the getters,
        // so the fields start filled with the stored values or their defaults.
        String[] keys = {"profileName", "profilePosition", "profileHeight", "profileWeight", "profileLocation", "profilePreference"};
        String[] hints = {"昵称", "场上位置", "身高", "体重", "地区", "偏好"};
        String[] values = {profileName(), profilePosition(), profileHeight(), profileWeight(), profileLocation(), profilePreference()};
        EditText[] inputs = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            content.addView(text(hints[i], 12, SOFT, false), withTop(8));
            inputs[i] = input(hints[i], values[i]);
        }
        addButton(content, "保存资料", true, v -> {
            SharedPreferences.Editor editor = prefs.edit();
            // Values are saved trimmed; a field saved empty reads back as its default through
            // stored().
            for (int i = 0; i < keys.length; i++) editor.putString(keys[i], inputs[i].getText().toString().trim());
            editor.apply();
            toast("资料已保存");
        });
        addButton(content, "重新设置偏好", false, v -> resetOnboarding());
        addButton(content, "退出登录", false, v -> logout());
    }

    // ----- Picked files -----

    @Override public byte[] selectedImage() { return selectedImage; }
    @Override public String selectedImageName() { return selectedImageName; }
    /**
     * The previous pick is dropped first so a new form starts with no image, and then its label is
     * registered.
     */
    @Override public void setSelectedImageLabel(TextView label) { clearSelectedImage(); imageLabel = label; }
    @Override public void chooseTweetImage() { pick("image/*", REQUEST_IMAGE); }

    @Override
    public void clearSelectedImage() {
        selectedImage = null;
        selectedImageName = null;
    }

    @Override public byte[] selectedVideo() { return selectedVideo; }
    @Override public byte[] selectedVideoCover() { return selectedVideoCover; }
    @Override public String selectedVideoName() { return selectedVideoName; }
    @Override public int selectedVideoDurationSec() { return selectedVideoDurationSec; }
    @Override public boolean selectedVideoCoverCustom() { return selectedVideoCoverCustom; }
    /**
     * Unlike the image label, registering a video label leaves the current pick in place.
     */
    @Override public void setSelectedVideoLabel(TextView label) { videoLabel = label; }
    @Override public void setSelectedVideoCoverPreview(ImageView image) { videoCoverPreview = image; }
    @Override public void chooseVideo() { pick("video/*", REQUEST_VIDEO); }
    @Override public void chooseVideoCover() { pick("image/*", REQUEST_COVER); }

    @Override
    public void clearSelectedVideo() {
        selectedVideo = null;
        selectedVideoCover = null;
        selectedVideoName = null;
        selectedVideoDurationSec = 0;
        selectedVideoCoverCustom = false;
        // The view references are dropped too, so a later pick does not write into the views of a
        // form that is no longer shown.
        videoLabel = null;
        videoCoverPreview = null;
    }

    private void pick(String type, int request) {
        // CATEGORY_OPENABLE asks for a uri that read() can open as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, request);
    }

    /** What a pick gives: the bytes and name, and for a video its duration and first frame. */
    private static final class Picked {
        /**
         * Filled by read(): data and name for every pick; durationSec and frame only for video
         * picks, where frame stays null if no frame could be extracted.
         */
        byte[] data;
        String name;
        int durationSec;
        byte[] frame;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result changes nothing, and the earlier selection stays.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Only video picks ask read() for metadata. The file is read through run, and its results
        // are applied in the callback.
        run(() -> read(uri, requestCode == REQUEST_VIDEO), picked -> {
            // Locale.US keeps a dot as the decimal mark. For example, 1536 bytes gives "1.5 KB".
            String size = String.format(Locale.US, "%.1f KB", picked.data.length / 1024.0);
            if (requestCode == REQUEST_IMAGE) {
                selectedImage = picked.data;
                selectedImageName = picked.name;
                if (imageLabel != null) imageLabel.setText(picked.name + "（" + size + "）");
            } else if (requestCode == REQUEST_VIDEO) {
                selectedVideo = picked.data;
                selectedVideoName = picked.name;
                selectedVideoDurationSec = picked.durationSec;
                // A new video replaces any earlier custom cover with its own first frame, which
                // may be null.
                selectedVideoCover = picked.frame;
                selectedVideoCoverCustom = false;
                if (videoLabel != null) videoLabel.setText(picked.name + "（" + size + "，" + picked.durationSec + " 秒）");
                showCover(picked.frame);
            } else if (requestCode == REQUEST_COVER) {
                // A cover pick changes only the cover; the selected video, its name and its
                // duration stay.
                selectedVideoCover = picked.data;
                selectedVideoCoverCustom = true;
                showCover(picked.data);
            }
        }, error -> toast("读取文件失败：" + error));
    }

    private void showCover(byte[] cover) {
        // Nothing is drawn when no preview view is registered or when there is no cover.
        if (videoCoverPreview != null && cover != null) {
            videoCoverPreview.setImageBitmap(BitmapFactory.decodeByteArray(cover, 0, cover.length));
        }
    }

    private Picked read(Uri uri, boolean video) throws Exception {
        Picked picked = new Picked();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            // Copies in 64 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            picked.data = out.toByteArray();
        }
        // The last path segment is the fallback name, replaced by the provider's display name when
        // the query returns a row.
        picked.name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) picked.name = cursor.getString(0);
        }
        if (video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this, uri);
                String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration in milliseconds is rounded to whole seconds; for example, "2500"
                // gives 2.5, which rounds to 3. A missing value gives 0.
                picked.durationSec = millis == null ? 0 : (int) Math.round(Long.parseLong(millis) / 1000.0);
                // The frame at time 0 is stored as JPEG bytes at quality 85, which showCover
                // decodes for the preview.
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame != null) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    frame.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                    picked.frame = jpeg.toByteArray();
                }
            } finally {
                // The retriever is released in finally, so it is freed even when reading the
                // metadata or the frame throws.
                retriever.release();
            }
        }
        return picked;
    }
}
