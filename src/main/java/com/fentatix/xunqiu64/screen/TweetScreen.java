/*
 * Builds the tweet screens for an Activity: the feed with its mode tabs, the publish form and its
 * success page, the detail page with comments, and the share preview. Each screen is drawn by
 * clearing host.content(), setting the header and adding views, and screens switch by calling each
 * other's show methods directly. Network calls go to ApiClient through host.run, host.loadJson or
 * host.loadJsonInto, and their callbacks update the widgets they captured. A tweet JSONObject is
 * shared between the feed card, the detail page and the share page, and the like and comment
 * handlers change its counts in place so that redrawn cards show the new values. The chosen image
 * for a new post lives in the Host: chooseTweetImage selects it, runPublish reads it, and
 * clearSelectedImage drops it after a confirmed publish.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.R;
import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.ContentOps;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state of its own besides the Activity, used to build views, and the Host, which
 * supplies layout helpers, the session, image selection and async execution.
 */
public class TweetScreen {
    /**
     * Everything the screen needs from its container; content() is the single LinearLayout that
     * every show method clears and fills.
     */
    public interface Host {
        AuthSession session();
        LinearLayout content();

        void setHeader(String title, String subtitle);

        void toast(String message);

        String onboardingCity();

        void loadImage(ImageView image, String url);

        LinearLayout.LayoutParams full();

        LinearLayout.LayoutParams withTop(int dp);

        TextView text(String value, int sp, int color, boolean bold);

        View cardText(String title, String body);

        LinearLayout card();

        void showUserProfile(int userId, String fallback);

        void chooseTweetImage();

        void clearSelectedImage();

        void setSelectedImageLabel(TextView view);

        byte[] selectedImage();

        String selectedImageName();

        void loadJson(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk onSuccess);

        /**
         * Unlike loadJson, the success callback also receives a LinearLayout slot, and
         * showTweetDetail adds the server comments to that slot rather than to content().
         */
        void loadJsonInto(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot onSuccess);

        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> onSuccess, AsyncRunner.Fail onFail);

        TextView section(String title);

        void copyText(String label, String text);

        int dp(int value);

        String fallback(String value, String fallback);
    }

    private final Activity activity;
    private final Host host;

    public TweetScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Maps true to the "推荐" mode and false to "最新"; the "同城" and "关注" modes can only be reached
     * from the tab bar.
     */
    public void showTweets(boolean recommended) {
        showTweets(recommended ? "推荐" : "最新");
    }

    /**
     * The tab bar is added before the load starts, so it stays on top and the list is appended
     * below it when the response arrives. "推荐" fetches 20 choice tweets and ranks them. The other
     * three modes all fetch 30 newest tweets and then filter them on the client, and only the
     * first 20 that survive are drawn.
     */
    private void showTweets(String mode) {
        host.setHeader("动态", mode);
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        addLegacyDynamicTabs(mode);
        boolean recommended = "推荐".equals(mode);
        // The task reads host.session() when it runs rather than when the screen is built.
        host.loadJson("加载" + mode + "动态", () -> {
            AuthSession session = host.session();
            return recommended ? ApiClient.getChoiceTweets(session, 20) : ApiClient.getNewestTweets(session, 30);
        }, response -> {
            JSONArray tweets = response.optJSONArray("datas");
            // filterTweetsForMode and addTweetList each pass the array through
            // ContentOps.visibleTweets again, so this is not the only filtering step.
            JSONArray visibleTweets = recommended ? ContentOps.rankedTweets(tweets) : ContentOps.visibleTweets(tweets);
            visibleTweets = filterTweetsForMode(mode, visibleTweets);
            addTweetList(visibleTweets, 20);
        });
    }

    /**
     * Builds four equal tabs (width 0, weight 1) plus a fixed 44dp publish icon. A tab click
     * rebuilds the whole screen through showTweets(String). The divider is 1 raw pixel high, not
     * 1dp.
     */
    private void addLegacyDynamicTabs(String mode) {
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(host.dp(8), 0, host.dp(4), 0);
        tabs.setBackgroundColor(Color.rgb(45, 45, 45));
        tabs.addView(dynamicTab("推荐", "推荐".equals(mode), v -> showTweets("推荐")), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        tabs.addView(dynamicTab("同城", "同城".equals(mode), v -> showTweets("同城")), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        tabs.addView(dynamicTab("关注", "关注".equals(mode), v -> showTweets("关注")), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        tabs.addView(dynamicTab("最新", "最新".equals(mode), v -> showTweets("最新")), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        ImageView publish = new ImageView(activity);
        publish.setImageResource(R.drawable.icon_dyanmic_release);
        publish.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        publish.setOnClickListener(v -> showPublish());
        tabs.addView(publish, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        host.content().addView(tabs, host.full());
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(78, 78, 78));
        host.content().addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * The active tab is yellow, bold and on a darker background; inactive tabs are plain gray.
     */
    private TextView dynamicTab(String title, boolean active, View.OnClickListener listener) {
        TextView label = host.text(title, 15, active ? Color.rgb(246, 196, 61) : Color.rgb(170, 170, 170), active);
        label.setGravity(Gravity.CENTER);
        label.setOnClickListener(listener);
        if (active) label.setBackgroundColor(Color.rgb(51, 50, 52));
        return label;
    }

    /**
     * "推荐" and "最新", as well as an empty or null list, come back unchanged. "同城" keeps items whose
     * joined text mentions the onboarding city or one of two fixed keywords. "关注" keeps items that
     * are praised, followed, written by the current user or have comments. When nothing matches, a
     * notice card is added and the full list is returned, so filtering alone never leaves the feed
     * empty.
     */
    private JSONArray filterTweetsForMode(String mode, JSONArray tweets) {
        JSONArray safeTweets = ContentOps.visibleTweets(tweets);
        if (safeTweets == null || safeTweets.length() == 0 || "推荐".equals(mode) || "最新".equals(mode)) return safeTweets;
        JSONArray out = new JSONArray();
        String city = host.onboardingCity();
        // parseUserId and authorId both fall back to 0, so a tweet with no author id counts as the
        // user's own when the session id is not numeric.
        int currentUserId = parseUserId(host.session().userId);
        for (int i = 0; i < safeTweets.length(); i++) {
            JSONObject item = safeTweets.optJSONObject(i);
            if (item == null) continue;
            // Missing fields add "" and the parts are joined with spaces. A keyword can therefore
            // match in any of the four fields.
            String searchText = item.optString("content", "") + " " + item.optString("teamName", "") + " " + item.optString("address", "") + " " + item.optString("city", "");
            if ("同城".equals(mode) && (searchText.contains(city) || searchText.contains("本地") || searchText.contains("球场"))) {
                out.put(item);
            } else if ("关注".equals(mode) && (item.optInt("praised") > 0 || item.optInt("followed") > 0 || authorId(item) == currentUserId || item.optInt("commentCount") > 0)) {
                out.put(item);
            }
        }
        if (out.length() == 0) {
            // The notice goes straight into content() before addTweetList runs, so it sits above
            // the fallback list.
            if ("同城".equals(mode)) host.content().addView(legacyInfoCard("同城动态", "暂未拿到明确城市字段，先展示最新动态作为同城内容兜底。当前城市：" + city));
            else host.content().addView(legacyInfoCard("关注动态", "服务端暂未返回关注流，先展示与你互动过或最新的动态。"));
            return safeTweets;
        }
        return out;
    }

    /**
     * The views are added in this order: "公开" label, editor, image label, pick button, result
     * text, publish button. The result text is created after the button but added before it.
     * Registering imageText with the host lets the host update it after an image is chosen.
     */
    public void showPublish() {
        host.setHeader("发布动态", "公开");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        TextView publicLabel = host.text("公开", 12, Color.rgb(153, 153, 153), false);
        publicLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        publicLabel.setPadding(host.dp(12), 0, host.dp(15), 0);
        publicLabel.setBackgroundColor(Color.rgb(238, 238, 238));
        host.content().addView(publicLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(36)));
        EditText content = new EditText(activity);
        content.setHint("说点和足球有关的事");
        content.setMinLines(5);
        content.setGravity(Gravity.TOP);
        UiKit.styleInput(activity, content);
        host.content().addView(content, host.full());
        TextView imageText = host.text("未选择图片", 14, Color.rgb(75, 85, 99), false);
        host.setSelectedImageLabel(imageText);
        imageText.setPadding(0, host.dp(10), 0, host.dp(4));
        host.content().addView(imageText, host.full());
        Button pickImage = new Button(activity);
        pickImage.setText("选择图片");
        pickImage.setOnClickListener(v -> host.chooseTweetImage());
        styleLegacyButton(pickImage, false);
        host.content().addView(pickImage, host.full());
        Button action = new Button(activity);
        action.setText("发布");
        styleLegacyButton(action, true);
        TextView result = host.text("", 13, Color.rgb(107, 114, 128), false);
        result.setPadding(0, host.dp(8), 0, 0);
        // A post needs trimmed text or a selected image, and either one is enough. The button
        // stays disabled until runPublish re-enables it in either callback, which blocks double
        // submission.
        action.setOnClickListener(v -> {
            String value = content.getText().toString().trim();
            if (value.isEmpty() && host.selectedImage() == null) {
                host.toast("内容或图片至少填写一个");
                return;
            }
            action.setEnabled(false);
            action.setText("发布中...");
            result.setText("正在发布...");
            runPublish(value, action, result);
        });
        host.content().addView(result, host.full());
        host.content().addView(action, host.withTop(10));
        // Tapping the label reads the host's selection again. It shows the file name when an image
        // is selected and the default text otherwise.
        imageText.setOnClickListener(v -> imageText.setText(host.selectedImage() == null ? "未选择图片" : host.selectedImageName()));
    }

    /**
     * Primary buttons get a yellow fill and dark text. Secondary ones get a dark fill, a gray
     * stroke and light text. Padding is zeroed so the 12-size label fits inside the fixed 44dp
     * rows.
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
     * Used by the detail page's missing-id path to make a styled button in one call.
     */
    private Button actionButton(String label, View.OnClickListener listener, boolean primary) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(listener);
        styleLegacyButton(button, primary);
        return button;
    }

    /**
     * The image bytes and name are read from the host inside the task, at send time. Both
     * callbacks restore the button first. A response counts as success only when
     * ApiClient.isSuccess confirms it; otherwise the message and the raw response are printed
     * under the form.
     */
    private void runPublish(String content, Button action, TextView result) {
        host.run(() -> ApiClient.publishTweet(host.session(), content, host.selectedImage(), host.selectedImageName()), response -> {
            action.setEnabled(true);
            action.setText("发布");
            if (!ApiClient.isSuccess(response)) {
                String msg = ApiClient.messageOf(response, "服务端未确认发布成功");
                result.setText("发布失败：" + msg + "\n" + response.toString());
                host.toast("发布失败：" + msg);
                return;
            }
            // The image is cleared only after a confirmed publish, so a failed attempt can be
            // retried with the same image still selected.
            host.clearSelectedImage();
            host.toast(ApiClient.messageOf(response, "发布完成"));
            showPublishSuccess(content);
        }, error -> {
            action.setEnabled(true);
            action.setText("发布");
            result.setText("发布失败：" + error);
            host.toast("发布失败：" + error);
        });
    }

    /**
     * Empty text means an image-only post, so the card falls back to "图片动态". The three buttons
     * lead to the newest feed, the user's own profile and a fresh publish form.
     */
    private void showPublishSuccess(String content) {
        host.setHeader("发布成功", "动态已经进入内容流");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("动态发布完成", host.fallback(content, "图片动态") + "\n内容已经进入动态流，并会沉淀到你的个人主页。"));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(activity);
        back.setText("看最新动态");
        back.setOnClickListener(v -> showTweets(false));
        styleLegacyButton(back, true);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        left.setMargins(0, 0, host.dp(8), 0);
        row.addView(back, left);
        Button profile = new Button(activity);
        profile.setText("我的主页");
        // parseUserId turns a missing or non-numeric session id into 0, and that 0 is passed on to
        // showUserProfile.
        profile.setOnClickListener(v -> host.showUserProfile(parseUserId(host.session().userId), "我"));
        styleLegacyButton(profile, false);
        row.addView(profile, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(row, host.withTop(10));
        Button again = new Button(activity);
        again.setText("继续发布动态");
        again.setOnClickListener(v -> showPublish());
        styleLegacyButton(again, false);
        host.content().addView(again, host.full());
    }

    public void addTweetList(JSONArray tweets, int limit) {
        addTweetList(host.content(), tweets, limit);
    }

    /**
     * Entries that are null are skipped but still use up the limit. For example, with limit 20 and
     * three nulls among the first 20 entries, 17 cards are drawn.
     */
    public void addTweetList(LinearLayout parent, JSONArray tweets, int limit) {
        JSONArray safeTweets = ContentOps.visibleTweets(tweets);
        if (safeTweets == null || safeTweets.length() == 0) {
            parent.addView(legacyInfoCard("暂无动态", "没有拿到可显示的动态。"));
            return;
        }
        for (int i = 0; i < safeTweets.length() && i < limit; i++) {
            JSONObject item = safeTweets.optJSONObject(i);
            if (item != null) parent.addView(tweetCard(item));
        }
    }

    public View tweetCard(JSONObject item) {
        return tweetCard(item, true);
    }

    /**
     * With clickable false (the detail page), taps on the content, image and card do not open the
     * detail page, and a successful like redraws the whole page instead of patching the card.
     * Comment and share actions work in both modes.
     */
    public View tweetCard(JSONObject item, boolean clickable) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(12), 0, host.dp(12), 0);
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        // The ids and author name are worked out once here and captured by the listeners below.
        int tweetId = tweetId(item);
        int authorId = authorId(item);
        String authorName = host.fallback(item.optString("userName"), "用户");
        LinearLayout profile = new LinearLayout(activity);
        profile.setOrientation(LinearLayout.HORIZONTAL);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        profile.setPadding(0, host.dp(11), 0, host.dp(8));
        ImageView avatar = new ImageView(activity);
        avatar.setImageResource(R.drawable.user_icon_default);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setOnClickListener(v -> host.showUserProfile(authorId, authorName));
        profile.addView(avatar, new LinearLayout.LayoutParams(host.dp(40), host.dp(40)));
        LinearLayout author = new LinearLayout(activity);
        author.setOrientation(LinearLayout.VERTICAL);
        author.setPadding(host.dp(12), 0, 0, 0);
        TextView name = host.text(authorName, 15, Color.rgb(232, 232, 232), true);
        name.setSingleLine(true);
        name.setOnClickListener(v -> host.showUserProfile(authorId, authorName));
        author.addView(name, host.full());
        TextView desc = host.text(host.fallback(item.optString("teamName"), "自由球员"), 10, Color.rgb(170, 170, 170), false);
        desc.setPadding(0, host.dp(5), 0, 0);
        author.addView(desc, host.full());
        profile.addView(author, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView follow = host.text("关注", 13, Color.rgb(246, 196, 61), false);
        follow.setGravity(Gravity.CENTER);
        follow.setPadding(host.dp(12), host.dp(6), host.dp(12), host.dp(6));
        // A null button is passed, so followAuthor only shows toasts and this "关注" label never
        // changes.
        follow.setOnClickListener(v -> followAuthor(authorId, authorName, null));
        profile.addView(follow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(profile, host.full());
        TextView content = host.text(host.fallback(item.optString("content"), "图片动态"), 14, Color.rgb(232, 232, 232), false);
        content.setPadding(0, host.dp(4), 0, host.dp(8));
        content.setLineSpacing(host.dp(3), 1);
        if (clickable) content.setOnClickListener(v -> showTweetDetail(item));
        card.addView(content, host.full());
        // The image row is added only when the normalized URL is non-empty. A local drawable
        // chosen from the tweet is set before host.loadImage is called with the URL.
        String imageUrl = ApiClient.normalizeMediaUrl(item.optString("imgUrl"));
        if (!imageUrl.isEmpty()) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(false);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (clickable) image.setOnClickListener(v -> showTweetDetail(item));
            image.setImageResource(localTweetImage(item));
            host.loadImage(image, imageUrl);
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(150)));
        }
        TextView time = host.text(tweetMeta(item), 10, Color.rgb(170, 170, 170), false);
        time.setPadding(0, host.dp(7), 0, host.dp(8));
        card.addView(time, host.full());
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(78, 78, 78));
        card.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // The label shows the praise count when it is positive and "赞" otherwise; the icon depends
        // on the praised flag.
        TextView like = legacyAction(item.optInt("praiseCount") > 0 ? String.valueOf(item.optInt("praiseCount")) : "赞", item.optInt("praised") > 0 ? R.drawable.icon_dynamic_good_selected : R.drawable.icon_dynamic_good_normal);
        like.setOnClickListener(v -> {
            // A tweet without a positive id cannot be sent to the praise API, so the click stops
            // here.
            if (tweetId <= 0) {
                host.toast("这条动态缺少 ID，暂时不能点赞");
                return;
            }
            // The flag is read at click time, not when the card was built, because
            // applyPraiseState flips it after each successful toggle; praise receives it to choose
            // like or unlike.
            boolean alreadyPraised = item.optInt("praised") > 0;
            like.setEnabled(false);
            host.run(() -> ApiClient.praise(host.session(), tweetId, alreadyPraised), response -> {
                if (!ApiClient.isSuccess(response)) {
                    like.setEnabled(true);
                    String message = ApiClient.messageOf(response, "服务端未确认点赞成功");
                    host.toast("点赞失败：" + message);
                    return;
                }
                host.toast(ApiClient.messageOf(response, "操作完成"));
                applyPraiseState(item, alreadyPraised);
                // The detail page redraws fully, which also reloads its comments. The feed card
                // instead patches its label, icon and meta line in place below.
                if (!clickable) {
                    showTweetDetail(item);
                    return;
                }
                like.setEnabled(true);
                like.setText(item.optInt("praiseCount") > 0 ? String.valueOf(item.optInt("praiseCount")) : "赞");
                like.setCompoundDrawablesWithIntrinsicBounds(item.optInt("praised") > 0 ? R.drawable.icon_dynamic_good_selected : R.drawable.icon_dynamic_good_normal, 0, 0, 0);
                time.setText(tweetMeta(item));
            }, error -> {
                like.setEnabled(true);
                host.toast("点赞失败：" + error);
            });
        });
        actions.addView(like, new LinearLayout.LayoutParams(0, host.dp(40), 1));
        // The comment count is shown even when it is 0, and a tap opens the detail page.
        actions.addView(legacyAction(String.valueOf(item.optInt("commentCount")), R.drawable.icon_dynamic_new_comment, v -> showTweetDetail(item)), new LinearLayout.LayoutParams(0, host.dp(40), 1));
        actions.addView(legacyAction("分享", R.drawable.icon_dynamic_share, v -> showTweetShare(item)), new LinearLayout.LayoutParams(0, host.dp(40), 1));
        card.addView(actions, host.full());
        if (clickable) card.setOnClickListener(v -> showTweetDetail(item));
        // Setting the params here lets addView(card) keep the 8dp bottom gap between cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(params);
        return card;
    }

    private int localTweetImage(JSONObject item) {
        // Any seed other than 0, 1 or 2 falls through to the last drawable. The image is picked
        // from the id plus the content hash, so the same tweet always gets the same picture until
        // the fetched imgUrl arrives.
        int seed = Math.abs(tweetId(item) + item.optString("content", "").hashCode()) % 4;
        if (seed == 0) return R.drawable.sunset_people_sun_men;
        if (seed == 1) return R.drawable.bg_team;
        if (seed == 2) return R.drawable.pic_new_bg_player_info;
        return R.drawable.pic_personal_top;
    }

    private TextView legacyAction(String text, int icon) {
        return legacyAction(text, icon, null);
    }

    /**
     * Puts the icon to the left of the text with an 8dp gap. The listener may be null, as for the
     * like action, which sets its own listener afterwards.
     */
    private TextView legacyAction(String text, int icon, View.OnClickListener listener) {
        TextView out = host.text(text, 13, Color.rgb(170, 170, 170), false);
        out.setGravity(Gravity.CENTER);
        out.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        out.setCompoundDrawablePadding(host.dp(8));
        out.setOnClickListener(listener);
        return out;
    }

    /**
     * The share text is built once and reused by the preview and by the copy button. Back returns
     * to the detail page when the tweet has a positive id, and to the newest feed otherwise.
     */
    private void showTweetShare(JSONObject item) {
        int tweetId = tweetId(item);
        String shareText = tweetShareText(item);
        host.setHeader("分享动态", "本地分享");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("分享预览", shareText + "\n\n说明：当前先提供本地复制内容，后续再接 Android 系统分享面板。"));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = new Button(activity);
        copy.setText("复制文案");
        copy.setOnClickListener(v -> host.copyText("寻球动态分享", shareText));
        styleLegacyButton(copy, true);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        left.setMargins(0, 0, host.dp(8), 0);
        row.addView(copy, left);
        Button back = new Button(activity);
        back.setText(tweetId > 0 ? "返回详情" : "返回动态");
        back.setOnClickListener(v -> {
            if (tweetId > 0) showTweetDetail(item);
            else showTweets(false);
        });
        styleLegacyButton(back, false);
        row.addView(back, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(row, host.withTop(10));
    }

    /**
     * When the id is not positive, "本地内容" takes the place of the number. For example, author A,
     * empty content and id 0 give the fallback content line followed by "动态 ID：本地内容".
     */
    private String tweetShareText(JSONObject item) {
        String author = host.fallback(item.optString("userName"), "寻球用户");
        String content = host.fallback(item.optString("content"), "一条足球动态");
        int tweetId = tweetId(item);
        return "【寻球动态】" + author + "：\n" + content + "\n动态 ID：" + (tweetId > 0 ? tweetId : "本地内容");
    }

    /**
     * The header shows the id even when it is 0. Without a positive id the page stops after the
     * card, a notice and two navigation buttons, because the comment APIs need an id. Otherwise it
     * adds the comment editor and send button, then any comments embedded in the item, then the
     * server comments loaded into a host slot.
     */
    public void showTweetDetail(JSONObject item) {
        int tweetId = tweetId(item);
        host.setHeader("动态详情", "动态 ID：" + tweetId);
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(tweetCard(item, false));
        if (tweetId <= 0) {
            host.content().addView(legacyInfoCard("动态 ID 缺失", "这条动态无法读取评论，也不能继续互动。"));
            host.content().addView(actionButton("返回最新动态", v -> showTweets(false), true), host.withTop(8));
            host.content().addView(actionButton("发布一条动态", v -> showPublish(), false), host.withTop(8));
            return;
        }
        host.content().addView(legacyInfoCard("评论区", "把约球意向、场地信息或战术建议写清楚；发送后会刷新这条动态的互动状态。"));
        EditText comment = new EditText(activity);
        comment.setHint("写评论");
        comment.setMinLines(2);
        UiKit.styleInput(activity, comment);
        host.content().addView(comment, host.withTop(12));
        TextView result = host.text("", 13, Color.rgb(107, 114, 128), false);
        result.setPadding(0, host.dp(8), 0, 0);
        host.content().addView(result, host.full());
        Button send = new Button(activity);
        send.setText("发送评论");
        styleLegacyButton(send, true);
        // An empty trimmed comment is rejected before any request. The send button is disabled
        // until one of the callbacks restores it.
        send.setOnClickListener(v -> {
            String value = comment.getText().toString().trim();
            if (value.isEmpty()) {
                host.toast("评论不能为空");
                return;
            }
            send.setEnabled(false);
            send.setText("发送中...");
            result.setText("正在发送评论...");
            host.run(() -> ApiClient.comment(host.session(), tweetId, value), response -> {
                send.setEnabled(true);
                send.setText("发送评论");
                if (!ApiClient.isSuccess(response)) {
                    String msg = ApiClient.messageOf(response, "服务端未确认评论成功");
                    result.setText("评论失败：" + msg + "\n" + response.toString());
                    host.toast("评论失败：" + msg);
                    return;
                }
                try {
                    // Raising commentCount on the shared item lets the redrawn card, and any later
                    // feed card built from the same object, show the new count. The catch exists
                    // because JSONObject.put declares a checked JSONException.
                    item.put("commentCount", item.optInt("commentCount") + 1);
                } catch (Exception ignored) {
                }
                host.toast(ApiClient.messageOf(response, "评论完成"));
                // The redraw clears content(), which empties the editor and loads the comment list
                // again.
                showTweetDetail(item);
            }, error -> {
                send.setEnabled(true);
                send.setText("发送评论");
                result.setText("评论失败：" + error);
                host.toast("评论失败：" + error);
            });
        });
        host.content().addView(send, host.full());
        host.content().addView(host.section("评论"));
        host.content().addView(legacyInfoCard("评论说明", "评论会写入真实服务端；发送成功后会刷新动态详情并同步评论数。"));
        // Comments embedded in the tweet object are drawn first, so something shows before the
        // server list arrives. The server list is appended below them.
        JSONArray locals = item.optJSONArray("commentlist");
        if (locals != null && locals.length() > 0) {
            host.content().addView(legacyInfoCard("已加载列表内评论", "下面会继续刷新服务端最新评论。"));
            addCommentCards(host.content(), locals);
        }
        host.loadJsonInto("加载评论", () -> ApiClient.getTweetComments(host.session(), tweetId, 30), (slot, response) -> {
            JSONArray list = response.optJSONArray("datas");
            if (list == null || list.length() == 0) {
                slot.addView(legacyInfoCard("暂无评论", "成为第一个评论的人。"));
                return;
            }
            addCommentCards(slot, list);
        });
    }

    /**
     * The title is userName, else tweetCommentUserName, else "用户". The body is content, else
     * tweetCommentContent, which may itself be empty. Null entries are skipped.
     */
    private void addCommentCards(LinearLayout parent, JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject comment = list.optJSONObject(i);
            if (comment == null) continue;
            parent.addView(legacyInfoCard(host.fallback(comment.optString("userName"), host.fallback(comment.optString("tweetCommentUserName"), "用户")), host.fallback(comment.optString("content"), comment.optString("tweetCommentContent"))));
        }
    }

    /**
     * Layout params with an 8dp bottom margin are set on the card itself, matching tweetCard, so
     * the gap is kept whichever parent adds it.
     */
    private View legacyInfoCard(String title, String content) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(12), host.dp(11), host.dp(12), host.dp(11));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        card.addView(host.text(title, 14, Color.rgb(232, 232, 232), true), host.full());
        TextView body = host.text(content, 12, Color.rgb(174, 174, 174), false);
        body.setPadding(0, host.dp(7), 0, 0);
        body.setLineSpacing(host.dp(3), 1);
        card.addView(body, host.full());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Stops with a toast when the author id is not positive or equals the current user; the self
     * check only applies when the session id parses to a number. A message containing "重复" or
     * "已关注" counts as success even when isSuccess is false. After success a non-null button stays
     * disabled and shows "已关注".
     */
    private void followAuthor(int authorId, String authorName, Button button) {
        int currentUserId = parseUserId(host.session().userId);
        if (authorId <= 0) {
            host.toast("暂时无法识别作者");
            return;
        }
        if (authorId == currentUserId) {
            host.toast("这是你自己的内容");
            return;
        }
        if (button != null) {
            button.setEnabled(false);
            button.setText("关注中...");
        }
        host.run(() -> ApiClient.followUser(host.session(), authorId), response -> {
            String msg = ApiClient.messageOf(response, "关注完成");
            if (ApiClient.isSuccess(response) || msg.contains("重复") || msg.contains("已关注")) {
                if (button != null) button.setText("已关注");
                host.toast(host.fallback(authorName, "作者") + "：" + msg);
            } else {
                if (button != null) {
                    button.setEnabled(true);
                    button.setText("关注作者");
                }
                host.toast("关注失败：" + msg);
            }
        }, error -> {
            if (button != null) {
                button.setEnabled(true);
                button.setText("关注作者");
            }
            host.toast("关注失败：" + error);
        });
    }

    /**
     * Uses tId when positive and otherwise tweetId, which optInt reports as 0 when it is missing
     * or not numeric. For example, {"tId":0,"tweetId":15} gives 15.
     */
    private int tweetId(JSONObject item) {
        if (item == null) return 0;
        int tId = item.optInt("tId");
        if (tId > 0) return tId;
        return item.optInt("tweetId");
    }

    /**
     * The top-level id fields are tried first, in order, and the nested usersCreateUserInstance
     * object only when none of them is positive. The result is 0 when no positive id is found
     * anywhere.
     */
    private int authorId(JSONObject item) {
        if (item == null) return 0;
        int direct = firstInt(item, "createUserId", "userId", "usersId");
        JSONObject user = item.optJSONObject("usersCreateUserInstance");
        if (direct > 0) return direct;
        return firstInt(user, "usersId", "userId");
    }

    /**
     * Returns the first named key whose value is positive; missing keys and values that are 0,
     * negative or non-numeric are skipped. For example, createUserId 0 and userId 42 give 42.
     */
    private int firstInt(JSONObject item, String... names) {
        if (item == null) return 0;
        for (String name : names) {
            if (!item.has(name)) continue;
            int value = item.optInt(name);
            if (value > 0) return value;
        }
        return 0;
    }

    /**
     * Null becomes "" and fails to parse, as does any other non-numeric text; both give 0.
     * Surrounding spaces are trimmed, so " 12 " gives 12.
     */
    private int parseUserId(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * A missing createTime leaves an empty prefix. For example, praiseCount 3 and commentCount 1
     * give "  赞 3  评论 1".
     */
    private String tweetMeta(JSONObject item) {
        return item.optString("createTime", "") + "  赞 " + item.optInt("praiseCount") + "  评论 " + item.optInt("commentCount");
    }

    /**
     * Flips the praised flag and moves the count by one in the matching direction. The stored
     * count is clamped to 0 first and the result again, so count 0 with wasPraised true stays 0,
     * and count 4 with wasPraised false becomes 5 with praised set to 1.
     */
    private void applyPraiseState(JSONObject item, boolean wasPraised) {
        int count = Math.max(0, item.optInt("praiseCount"));
        try {
            item.put("praised", wasPraised ? 0 : 1);
            item.put("praiseCount", Math.max(0, count + (wasPraised ? -1 : 1)));
        } catch (Exception ignored) {
        }
    }
}
