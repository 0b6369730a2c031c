/*
 * Builds a dark-themed personal profile page, plus separate team, tweet and short-video list
 * sections, entirely in code, appending every view to the container that Host.content() returns.
 * ProfileScreen keeps no state beyond its Activity and Host. Sizes go through Host.dp, text views
 * come from Host.text, and taps on rows, cells and buttons are handed to Host navigation methods.
 * showProfile clears the container and then adds its blocks in order, so that call order is also
 * the on-screen order. Blocks that need the server pass an ApiClient call to Host.loadJsonInto,
 * along with a callback that fills the box it is given from the JSON reply.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * showProfile is the only method here that clears the container; addTeamBlock, addTweetBlock and
 * addVideoBlock only append, so they add below whatever the container already holds.
 */
public class ProfileScreen {
  /**
   * Serves as the Context for every view this class creates itself.
   */
  private final Activity activity;
  /**
   * Supplies the container, the session, dp conversion, the text and card factories, async
   * loading, stored profile values and navigation targets.
   */
  private final Host host;

  public ProfileScreen(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
  }

  /**
   * Removing all views first means a repeated call replaces the page instead of stacking a second
   * copy under it. The account card is filled in later, inside the box that loadJsonInto supplies,
   * while the blocks after it are added at once.
   */
  public void showProfile() {
    host.setHeader("我", "个人主页");
    host.content().removeAllViews();
    // This is a slightly lighter gray than the 45-gray groups. The 3dp side margins and bottom
    // gaps between groups show it as seams.
    host.content().setBackgroundColor(Color.rgb(51, 51, 51));
    addLegacyTitleBar();
    addAccountBlock();
    addLegacyAlbumBlock();
    addLegacyProfileRows();
    addLegacyFlatGroups();
    addAbilityBlock();
    addPerformanceBlock();
  }

  /**
   * A FrameLayout lets the centered title span the full width while the edit icon overlaps its
   * right end. The icon is added second, so it draws on top and gets touches in that corner first.
   */
  private void addLegacyTitleBar() {
    FrameLayout bar = new FrameLayout(activity);
    bar.setBackgroundColor(Color.rgb(30, 30, 30));
    TextView title = host.text("我", 16, Color.WHITE, false);
    title.setGravity(Gravity.CENTER);
    bar.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ImageView edit = new ImageView(activity);
    edit.setImageResource(R.drawable.icon_persinal_edit);
    // On the 46x44dp box, padding of 13 and 12 leaves a 20x20dp area for the icon image.
    edit.setPadding(host.dp(13), host.dp(12), host.dp(13), host.dp(12));
    edit.setOnClickListener(v -> host.showSettings());
    bar.addView(edit, new FrameLayout.LayoutParams(host.dp(46), host.dp(44), Gravity.TOP | Gravity.RIGHT));
    // The bar height of 44dp equals the icon box height, so the icon fills the bar vertically.
    host.content().addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(44)));
  }

  /**
   * Adds four 58dp rows, each with a title, a one-line description and an arrow. A one-pixel line
   * sits between each pair of rows but not after the last one.
   */
  private void addLegacyProfileRows() {
    LinearLayout group = new LinearLayout(activity);
    group.setOrientation(LinearLayout.VERTICAL);
    group.setBackgroundColor(Color.rgb(45, 45, 45));
    group.addView(profileRow("我的日程", "查看和创建球队活动", R.drawable.icon_individual_schedule, v -> host.showSchedule()), rowLp());
    group.addView(profileLine());
    group.addView(profileRow("我的球队", "查看队伍和队内活动", R.drawable.icon_individual_team, v -> host.showMyTeams()), rowLp());
    group.addView(profileLine());
    group.addView(profileRow("我的动态", "查看发布过的动态", R.drawable.icon_individual_album, v -> host.showMyTweets()), rowLp());
    group.addView(profileLine());
    group.addView(profileRow("我的短视频", "集锦和训练片段", R.drawable.icon_individual_follow, v -> host.showMyVideos()), rowLp());
    // The group gets 3dp side margins and a 12dp gap below it; withMargins converts each value
    // through dp.
    host.content().addView(group, withMargins(3, 0, 3, 12));
  }

  /**
   * Builds a card with a title bar, a divider and a row of four equal-width thumbnails. The title
   * bar and each thumbnail all open the same videos screen.
   */
  private void addLegacyAlbumBlock() {
    LinearLayout card = flatGroup();
    card.addView(titleBar("个人动态/集锦", "全部", v -> host.showMyVideos()), host.full());
    card.addView(profileLine());
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(host.dp(15), host.dp(15), host.dp(15), host.dp(15));
    int[] images = {R.drawable.sunset_people_sun_men, R.drawable.bg_team, R.drawable.pic_new_bg_player_info, R.drawable.pic_personal_top};
    // The bound is the literal 4, tied to the four entries of images; an array with fewer entries
    // would throw ArrayIndexOutOfBoundsException here.
    for (int i = 0; i < 4; i++) {
      ImageView image = new ImageView(activity);
      image.setImageResource(images[i]);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setOnClickListener(v -> host.showMyVideos());
      // Zero width with weight 1 makes the four images share the leftover width equally. For
      // example, 360dp of content minus the 6dp card margins, 30dp row padding and 18dp of gaps
      // leaves 306dp, so each image is 76.5 by 92dp.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, host.dp(92), 1f);
      // Only images after the first get a 6dp left margin, so gaps appear between images and never
      // at the row edges.
      if (i > 0) lp.setMargins(host.dp(6), 0, 0, 0);
      row.addView(image, lp);
    }
    card.addView(row, host.full());
    host.content().addView(card, withMargins(3, 0, 3, 10));
  }

  /**
   * Adds two separate groups of two 40dp rows each. The second group has a 14dp bottom gap instead
   * of 10dp, which sets it further apart from the ability block below.
   */
  private void addLegacyFlatGroups() {
    LinearLayout group = flatGroup();
    group.addView(flatRow("个人日程", R.drawable.icon_new_personal_plan, v -> host.showSchedule()), row40());
    group.addView(profileLine());
    // The order row opens showClockCoins, the same target as the wallet cell in the profile card.
    group.addView(flatRow("我的订单", R.drawable.ic_wallet_personal, v -> host.showClockCoins()), row40());
    host.content().addView(group, withMargins(3, 0, 3, 10));

    LinearLayout invite = flatGroup();
    invite.addView(flatRow("推荐给球友", R.drawable.icon_individual_follow, v -> host.showInvite()), row40());
    invite.addView(profileLine());
    // Both rows in the invite group open showInvite.
    invite.addView(flatRow("邀请队长赢大奖", R.drawable.icon_individual_team, v -> host.showInvite()), row40());
    host.content().addView(invite, withMargins(3, 0, 3, 14));
  }

  /**
   * The title bar's action opens resetOnboarding rather than a detail screen. The body shows the
   * onboarding summary above a row of three ability pills.
   */
  private void addAbilityBlock() {
    LinearLayout card = flatGroup();
    card.addView(titleBar("个人能力", "设置", v -> host.resetOnboarding()), host.full());
    card.addView(profileLine());
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(host.dp(15), host.dp(12), host.dp(15), host.dp(14));
    body.addView(host.text("我的能力模型", 14, Color.rgb(190, 190, 190), false), host.full());
    // Joins the three onboarding values, so city A, identity B and interest C read "A · B · 偏好 C".
    // Plain string concatenation would print a null value as "null".
    TextView summary = host.text(host.onboardingCity() + " · " + host.onboardingIdentity() + " · 偏好 " + host.onboardingInterest(), 12, Color.rgb(130, 130, 130), false);
    summary.setPadding(0, host.dp(8), 0, host.dp(10));
    body.addView(summary, host.full());
    LinearLayout chips = new LinearLayout(activity);
    chips.setOrientation(LinearLayout.HORIZONTAL);
    // Each pill is 34dp high with weight 1 and no margins, so the three split the width equally
    // and their backgrounds touch.
    chips.addView(abilityPill("速度", 72), new LinearLayout.LayoutParams(0, host.dp(34), 1f));
    chips.addView(abilityPill("传球", 68), new LinearLayout.LayoutParams(0, host.dp(34), 1f));
    chips.addView(abilityPill("体能", 76), new LinearLayout.LayoutParams(0, host.dp(34), 1f));
    body.addView(chips, host.full());
    card.addView(body, host.full());
    host.content().addView(card, withMargins(3, 0, 3, 10));
  }

  /**
   * Shows three 70dp stat boxes at weight 1 under a title bar whose action opens the schedule
   * screen.
   */
  private void addPerformanceBlock() {
    LinearLayout card = flatGroup();
    card.addView(titleBar("个人数据", "全部", v -> host.showSchedule()), host.full());
    card.addView(profileLine());
    LinearLayout data = new LinearLayout(activity);
    data.setOrientation(LinearLayout.HORIZONTAL);
    data.setPadding(host.dp(12), host.dp(14), host.dp(12), host.dp(14));
    data.addView(statBox("比赛", 0), new LinearLayout.LayoutParams(0, host.dp(70), 1f));
    data.addView(statBox("进球", 0), new LinearLayout.LayoutParams(0, host.dp(70), 1f));
    data.addView(statBox("助攻", 0), new LinearLayout.LayoutParams(0, host.dp(70), 1f));
    card.addView(data, host.full());
    host.content().addView(card, withMargins(3, 0, 3, 10));
  }

  /**
   * The click listener sits on the whole row, so the full 58dp strip is the tap target. The text
   * column has zero width and weight 1, so it takes whatever space the 25dp icon and 14dp arrow
   * leave, and the arrow stays at the right edge.
   */
  private LinearLayout profileRow(String title, String desc, int icon, View.OnClickListener click) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(host.dp(15), 0, host.dp(15), 0);
    row.setOnClickListener(click);
    ImageView iv = new ImageView(activity);
    iv.setImageResource(icon);
    row.addView(iv, new LinearLayout.LayoutParams(host.dp(25), host.dp(25)));
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(host.dp(14), 0, 0, 0);
    content.addView(host.text(title, 15, Color.rgb(232, 232, 232), false), host.full());
    content.addView(host.text(desc, 11, Color.rgb(160, 160, 160), false), host.full());
    row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    ImageView arrow = new ImageView(activity);
    arrow.setImageResource(R.drawable.icon_arrow_right);
    row.addView(arrow, new LinearLayout.LayoutParams(host.dp(14), host.dp(14)));
    return row;
  }

  /**
   * Vertical container with the same 45-gray fill as the profile rows group, so every block shares
   * one background tone.
   */
  private LinearLayout flatGroup() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(Color.rgb(45, 45, 45));
    return layout;
  }

  /**
   * Single-line row with a 20dp icon, a weighted label and a 20dp arrow. The caller sets the
   * height through row40.
   */
  private LinearLayout flatRow(String title, int icon, View.OnClickListener click) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(host.dp(15), 0, host.dp(9), 0);
    row.setOnClickListener(click);
    ImageView iv = new ImageView(activity);
    iv.setImageResource(icon);
    row.addView(iv, new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
    TextView label = host.text(title, 14, Color.rgb(232, 232, 232), false);
    label.setPadding(host.dp(10), 0, 0, 0);
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    ImageView arrow = new ImageView(activity);
    arrow.setImageResource(R.drawable.icon_new_arrow_right);
    row.addView(arrow, new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
    return row;
  }

  /**
   * Uses a minimum height of 40dp rather than a fixed one, so the bar can grow with larger text.
   * The listener is on the row, so tapping the title works as well as tapping the action label.
   */
  private LinearLayout titleBar(String title, String action, View.OnClickListener click) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(host.dp(15), 0, host.dp(9), 0);
    row.setMinimumHeight(host.dp(40));
    row.setOnClickListener(click);
    row.addView(host.text(title, 14, Color.rgb(232, 232, 232), false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView moreLabel = host.text(action, 12, Color.rgb(170, 170, 170), false);
    // The 10dp right padding keeps the action label clear of the arrow that follows it.
    moreLabel.setPadding(0, 0, host.dp(10), 0);
    row.addView(moreLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ImageView arrow = new ImageView(activity);
    arrow.setImageResource(R.drawable.icon_new_arrow_right);
    row.addView(arrow, new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
    return row;
  }

  /**
   * The label is the title and value joined by a space, e.g. ("速度", 72) becomes "速度 72". It is
   * drawn as dark text on the yellow fill.
   */
  private TextView abilityPill(String title, int value) {
    TextView pill = host.text(title + " " + value, 12, Color.rgb(35, 35, 35), false);
    pill.setGravity(Gravity.CENTER);
    pill.setBackground(UiKit.rounded(activity, Color.rgb(246, 196, 61), 16, Color.rgb(246, 196, 61)));
    return pill;
  }

  /**
   * The height is the literal 1, in pixels rather than dp, so the line stays one pixel thick at
   * every density. Its params are set on the view, so addView(line) without params keeps them.
   */
  private View profileLine() {
    View line = new View(activity);
    line.setBackgroundColor(Color.rgb(78, 78, 78));
    line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    return line;
  }

  /**
   * Returns a new params object on each call, so no two rows share one instance. The 58dp height
   * fits the two text lines of profileRow.
   */
  private LinearLayout.LayoutParams rowLp() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(58));
  }

  private LinearLayout.LayoutParams row40() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(40));
  }

  private LinearLayout.LayoutParams withBottom(int bottomDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, 0, host.dp(bottomDp));
    return lp;
  }

  /**
   * All four margins are given in dp and converted here. The width matches the parent and the
   * height wraps the content.
   */
  private LinearLayout.LayoutParams withMargins(int left, int top, int right, int bottom) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(host.dp(left), host.dp(top), host.dp(right), host.dp(bottom));
    return lp;
  }

  private void addProfileActions() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    Button publish = new Button(activity);
    publish.setText("发布动态");
    publish.setOnClickListener(v -> host.showPublish());
    styleLegacyButton(publish, true);
    LinearLayout.LayoutParams publishParams = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
    publishParams.setMargins(0, 0, host.dp(8), 0);
    row.addView(publish, publishParams);
    Button video = new Button(activity);
    video.setText("短视频");
    video.setOnClickListener(v -> host.showMyVideos());
    styleLegacyButton(video, false);
    LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
    videoParams.setMargins(0, 0, host.dp(8), 0);
    row.addView(video, videoParams);
    Button refresh = new Button(activity);
    refresh.setText("刷新");
    refresh.setOnClickListener(v -> showProfile());
    styleLegacyButton(refresh, false);
    row.addView(refresh, new LinearLayout.LayoutParams(0, host.dp(44), 1f));
    host.content().addView(row, host.full());
  }

  private void addPreferenceBlock() {
    LinearLayout card = host.card();
    card.addView(host.text("我的偏好", 17, 0xFF111827, true), host.full());
    TextView body = host.text(host.onboardingCity() + " · " + host.onboardingIdentity() + " · 偏好 " + host.onboardingInterest(), 13, 0xFF4B5563, false);
    body.setPadding(0, host.dp(6), 0, host.dp(10));
    card.addView(body, host.full());
    Button reset = new Button(activity);
    reset.setText("重新设置偏好");
    reset.setOnClickListener(v -> host.resetOnboarding());
    styleLegacyButton(reset, false);
    card.addView(reset, host.full());
    host.content().addView(card, host.full());
  }

  /**
   * A reply without a "data" object still renders a profile card, built from an empty JSONObject,
   * below a card that shows the raw reply. Handling of a failed request is left to loadJsonInto.
   */
  private void addAccountBlock() {
    host.loadJsonInto("加载个人信息", () -> ApiClient.getUserInfo(host.session()), (box, json) -> {
      JSONObject data = json.optJSONObject("data");
      if (data == null) {
        // json.toString() puts the whole reply on a new line under the message, so the server's
        // content is visible on screen.
        box.addView(legacyInfoCard("个人信息", "服务端资料暂不可用，已显示本地保存资料。\n" + json.toString()));
        // With an empty object, optString yields "" for age, bmi and motto, and optInt yields 0
        // for both counts.
        box.addView(profileCard(new JSONObject()));
        return;
      }
      box.addView(profileCard(data));
    });
  }

  /**
   * Only age, bmi, motto and the two counts come from data; name, height, weight, position,
   * location and preference come from values the Host stores. The FrameLayout is 225dp tall and
   * stacks three layers in add order: the background image, the info row at the top and the
   * translucent 55dp bar at the bottom.
   */
  private View profileCard(JSONObject data) {
    FrameLayout card = new FrameLayout(activity);
    ImageView bg = new ImageView(activity);
    bg.setImageResource(R.drawable.pic_personal_top);
    bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    card.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout info = new LinearLayout(activity);
    info.setOrientation(LinearLayout.HORIZONTAL);
    info.setGravity(Gravity.TOP);
    // The info row is 28dp of top padding plus the 75dp avatar plus 8dp, which is 111dp, inside
    // the 170dp above the bar. A FrameLayout does not stack its children, so a text column taller
    // than about 142dp would run under the bar.
    info.setPadding(host.dp(15), host.dp(28), host.dp(15), host.dp(8));
    ImageView avatar = new ImageView(activity);
    avatar.setImageResource(R.drawable.avatar_default_user);
    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
    info.addView(avatar, new LinearLayout.LayoutParams(host.dp(75), host.dp(75)));
    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(host.dp(22), 0, 0, 0);
    text.addView(host.text(host.profileName(), 18, Color.WHITE, true), host.full());
    // optString turns a numeric value into text, so an age of 25 shows as "25". A missing key
    // gives "", which is passed to fallback along with its default.
    text.addView(profileInfo("年龄：" + host.fallback(data.optString("age"), "未设置") + "    位置：" + host.profilePosition()), host.full());
    text.addView(profileInfo("身高：" + host.profileHeight() + "    BMI：" + host.fallback(data.optString("bmi"), "未设置")), host.full());
    text.addView(profileInfo("体重：" + host.profileWeight() + "    地区：" + host.profileLocation()), host.full());
    // The motto's fallback sentence includes the stored preference, so the line is never built
    // only from server data.
    text.addView(profileInfo(host.fallback(data.optString("motto"), "热爱足球，保持奔跑。偏好：" + host.profilePreference())), host.full());
    info.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView level = host.text("球星卡", 12, Color.rgb(246, 196, 61), false);
    level.setGravity(Gravity.CENTER);
    level.setBackground(UiKit.rounded(activity, Color.TRANSPARENT, 4, Color.rgb(246, 196, 61)));
    // The badge has a fixed size of 54x25dp. Because the text column has weight 1, the badge stays
    // pinned at the right.
    info.addView(level, new LinearLayout.LayoutParams(host.dp(54), host.dp(25)));
    card.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

    LinearLayout bottom = new LinearLayout(activity);
    bottom.setOrientation(LinearLayout.HORIZONTAL);
    // An alpha of 105 out of 255 is about 41% opaque black, so the background image shows through
    // the bar.
    bottom.setBackgroundColor(Color.argb(105, 0, 0, 0));
    // The four cells share the bar equally by weight, each 55dp high to match the bar.
    bottom.addView(bottomInfo(String.valueOf(data.optInt("followCount")), "关注", v -> host.showFollowing()), new LinearLayout.LayoutParams(0, host.dp(55), 1f));
    // The one-pixel dividers carry no weight, so the four weighted cells split the bar width minus
    // three pixels.
    bottom.addView(bottomDivider());
    // optInt returns 0 for a missing or non-numeric fansCount, so the cell shows "0" rather than
    // failing.
    bottom.addView(bottomInfo(String.valueOf(data.optInt("fansCount")), "粉丝", v -> host.showFollowers()), new LinearLayout.LayoutParams(0, host.dp(55), 1f));
    bottom.addView(bottomDivider());
    bottom.addView(bottomIcon("钱包", R.drawable.ic_wallet_personal, v -> host.showClockCoins()), new LinearLayout.LayoutParams(0, host.dp(55), 1f));
    bottom.addView(bottomDivider());
    bottom.addView(bottomIcon("编辑资料", R.drawable.icon_persinal_edit, v -> host.showSettings()), new LinearLayout.LayoutParams(0, host.dp(55), 1f));
    // BOTTOM gravity with a 55dp height pins the bar to the card's lower edge, over the background
    // image.
    card.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(55), Gravity.BOTTOM));

    // The card carries its own LinearLayout params, so a plain box.addView(card) keeps the 225dp
    // height and the 3dp side and 10dp bottom margins.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(225));
    lp.setMargins(host.dp(3), 0, host.dp(3), host.dp(10));
    card.setLayoutParams(lp);
    return card;
  }

  /**
   * Vertical rule one pixel wide, stretched to the parent's height. Its color is white at alpha
   * 90, so it stays faint over the dark bar.
   */
  private View bottomDivider() {
    View line = new View(activity);
    line.setBackgroundColor(Color.argb(90, 255, 255, 255));
    line.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
    return line;
  }

  /**
   * Centered yellow number above a white label. The listener is on the container, so the whole
   * cell responds to taps.
   */
  private LinearLayout bottomInfo(String number, String label, View.OnClickListener click) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(host.dp(6), 0, host.dp(6), 0);
    layout.setOnClickListener(click);
    TextView count = host.text(number, 18, Color.rgb(246, 196, 61), false);
    count.setGravity(Gravity.CENTER);
    layout.addView(count);
    TextView text = host.text(label, 12, Color.WHITE, false);
    text.setPadding(0, host.dp(5), 0, 0);
    text.setGravity(Gravity.CENTER);
    layout.addView(text);
    return layout;
  }

  /**
   * Same cell layout as bottomInfo, but a 22dp icon takes the place of the number.
   */
  private LinearLayout bottomIcon(String label, int icon, View.OnClickListener click) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(host.dp(6), 0, host.dp(6), 0);
    layout.setOnClickListener(click);
    ImageView iv = new ImageView(activity);
    iv.setImageResource(icon);
    layout.addView(iv, new LinearLayout.LayoutParams(host.dp(22), host.dp(22)));
    TextView text = host.text(label, 12, Color.WHITE, false);
    text.setPadding(0, host.dp(5), 0, 0);
    text.setGravity(Gravity.CENTER);
    layout.addView(text);
    return layout;
  }

  /**
   * The 6dp top padding spaces the stacked detail lines of the profile card.
   */
  private TextView profileInfo(String text) {
    TextView view = host.text(text, 12, Color.rgb(199, 199, 199), false);
    view.setPadding(0, host.dp(6), 0, 0);
    return view;
  }

  /**
   * Rounded box with a bold green count above a gray label. The caller gives the box its size
   * through weighted params.
   */
  private View statBox(String label, int value) {
    LinearLayout item = new LinearLayout(activity);
    item.setOrientation(LinearLayout.VERTICAL);
    item.setGravity(Gravity.CENTER);
    item.setPadding(host.dp(6), host.dp(6), host.dp(6), host.dp(6));
    item.setBackground(UiKit.rounded(activity, Color.rgb(51, 50, 52), 10, Color.rgb(78, 78, 78)));
    TextView count = host.text(String.valueOf(value), 18, 0xFF16A34A, true);
    TextView name = host.text(label, 12, Color.rgb(190, 190, 190), false);
    item.addView(count);
    item.addView(name);
    return item;
  }

  /**
   * The section header is added inside the box before the list is checked, so it appears whether
   * or not the user has teams.
   */
  public void addTeamBlock() {
    host.loadJsonInto("加载我的球队", () -> ApiClient.getMyTeams(host.session()), (box, json) -> {
      JSONArray list = json.optJSONArray("datas");
      box.addView(host.section("我的球队"));
      // optJSONArray returns null when "datas" is missing or is not an array, and both cases get
      // the empty-state card.
      if (list == null || list.length() == 0) {
        box.addView(legacyInfoCard("暂未加入球队", "加入球队后，这里会显示队名、角色、成员数和加入时间。"));
        return;
      }
      for (int i = 0; i < list.length(); i++) {
        JSONObject item = list.optJSONObject(i);
        // optJSONObject returns null for entries that are not objects, and those entries are
        // skipped without a card.
        if (item != null) box.addView(teamCard(item));
      }
    });
  }

  /**
   * Team details are read from the nested "teamTeamMembersTeamInstance" object when it is present.
   * Without it, the name uses its default and the description is empty.
   */
  private View teamCard(JSONObject item) {
    LinearLayout card = host.card();
    JSONObject team = item.optJSONObject("teamTeamMembersTeamInstance");
    String name = team == null ? "球队" : host.fallback(team.optString("teamName"), "球队");
    String desc = team == null ? "" : host.fallback(team.optString("teamDesc"), "暂无简介");
    // The nested count wins, with the item-level count as its default. For example, team
    // {memberCount:12} with item {memberCount:9} gives 12; a team without the key gives 9; no team
    // object gives the item's value, or 0.
    int count = team == null ? item.optInt("memberCount") : team.optInt("memberCount", item.optInt("memberCount"));
    String inTime = host.fallback(item.optString("inTime"), "未知时间");
    // A teamMembersType of 1 gives the captain label. Any other value, including a missing key,
    // which optInt reads as 0, gives the member label.
    String role = item.optInt("teamMembersType") == 1 ? "队长" : "队员";
    card.addView(host.text(name, 17, Color.rgb(232, 232, 232), true), host.full());
    // The lines are joined with newlines, so when there is no team object the empty description
    // leaves the first line blank.
    TextView body = host.text(desc + "\n角色：" + role + "\n成员：" + count + "\n加入时间：" + inTime, 13, Color.rgb(170, 170, 170), false);
    body.setPadding(0, host.dp(8), 0, host.dp(10));
    card.addView(body, host.full());
    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    Button schedule = new Button(activity);
    schedule.setText("球队日程");
    schedule.setOnClickListener(v -> host.showSchedule());
    styleLegacyButton(schedule, false);
    LinearLayout.LayoutParams scheduleParams = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
    scheduleParams.setMargins(0, 0, host.dp(8), 0);
    actions.addView(schedule, scheduleParams);
    Button create = new Button(activity);
    create.setText("创建活动");
    create.setOnClickListener(v -> host.showCreateActivity());
    styleLegacyButton(create, true);
    actions.addView(create, new LinearLayout.LayoutParams(0, host.dp(44), 1f));
    card.addView(actions, host.full());
    return card;
  }

  /**
   * The primary style is dark text on a yellow fill with a yellow border; the other style is
   * light-gray text on a dark fill with a gray border. Zero padding removes Button's default
   * padding so labels fit in the 44dp height.
   */
  private void styleLegacyButton(Button button, boolean primary) {
    button.setAllCaps(false);
    button.setTextSize(12);
    button.setPadding(0, 0, 0, 0);
    button.setTextColor(primary ? Color.rgb(35, 35, 35) : Color.rgb(210, 210, 210));
    button.setBackground(UiKit.rounded(activity, primary ? Color.rgb(246, 196, 61) : Color.rgb(51, 50, 52), 4, primary ? Color.rgb(246, 196, 61) : Color.rgb(78, 78, 78)));
  }

  public void addTweetBlock() {
    // host.session() and its userId are read inside the task lambda, so they are evaluated when
    // the task runs, not when the block is added. The request asks for 20 tweets.
    host.loadJsonInto("加载我的动态", () -> ApiClient.getUserTweets(host.session(), host.session().userId, 20), (box, json) -> {
      JSONArray list = json.optJSONArray("datas");
      box.addView(host.section("我的动态"));
      if (list == null || list.length() == 0) {
        box.addView(legacyInfoCard("还没有动态", "发布文字、图片动态后，会在这里形成个人内容记录。"));
        return;
      }
      // The card reports list.length(), for example 20, while addTweetList gets 8 as its max, so
      // the count can exceed the number of cards passed on.
      box.addView(legacyInfoCard("动态记录", "已返回 " + list.length() + " 条\n最近内容会优先显示，点击卡片可以进入详情、点赞和评论。"));
      host.addTweetList(box, list, 8);
    });
  }

  public void addVideoBlock() {
    // The request asks for 10 videos, and addVideoList below gets 5 as its max.
    host.loadJsonInto("加载我的短视频", () -> ApiClient.getMyVideos(host.session(), 10), (box, json) -> {
      JSONArray list = json.optJSONArray("datas");
      box.addView(host.section("我的短视频"));
      if (list == null || list.length() == 0) {
        box.addView(legacyInfoCard("还没有短视频", "发布短视频或集锦后，会在这里显示。"));
        return;
      }
      box.addView(legacyInfoCard("短视频记录", "已返回 " + list.length() + " 条\n集锦、训练片段和约球展示都会进入同一条短视频流。"));
      host.addVideoList(box, list, 5);
    });
  }

  /**
   * Titled info card with a 45-gray fill. Its LinearLayout params match profileCard's 3dp sides
   * and 10dp bottom, so stacked cards line up with even gaps.
   */
  private View legacyInfoCard(String title, String body) {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(host.dp(15), host.dp(13), host.dp(15), host.dp(13));
    card.setBackgroundColor(Color.rgb(45, 45, 45));
    card.addView(host.text(title, 15, Color.rgb(232, 232, 232), true), host.full());
    TextView text = host.text(body, 12, Color.rgb(170, 170, 170), false);
    text.setPadding(0, host.dp(8), 0, 0);
    // Adds dp(3) of extra spacing between lines; the multiplier of 1.0 keeps the normal line
    // height.
    text.setLineSpacing(host.dp(3), 1.0f);
    card.addView(text, host.full());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(host.dp(3), 0, host.dp(3), host.dp(10));
    card.setLayoutParams(lp);
    return card;
  }

  /**
   * Everything the screen takes from its owner goes through this interface.
   */
  public interface Host {
    LinearLayout content();
    AuthSession session();
    void setHeader(String title, String subtitle);
    /**
     * Takes a size in dp and returns an int that callers use directly as a pixel size in padding,
     * margins and LayoutParams.
     */
    int dp(int value);
    LinearLayout.LayoutParams full();
    LinearLayout.LayoutParams withTop(int top);
    TextView section(String title);
    LinearLayout card();
    TextView text(String text, int sp, int color, boolean bold);
    View cardText(String title, String body);
    /**
     * Every call in this class passes a short loading label as errorPrefix, a task that returns a
     * JSONObject, and a callback that receives the box to fill and the parsed reply.
     */
    void loadJsonInto(String errorPrefix, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok);
    String onboardingCity();
    String onboardingIdentity();
    String onboardingInterest();
    String profileLocation();
    String profileHeight();
    String profileWeight();
    String profilePosition();
    String profileName();
    String profilePreference();
    void addTweetList(LinearLayout box, JSONArray list, int max);
    void addVideoList(LinearLayout box, JSONArray list, int max);
    /**
     * Called here with optString results and a default text, for example in the age, bmi, motto
     * and team-name lines.
     */
    String fallback(String text, String fallback);
    void resetOnboarding();
    void logout();
    void showInvite();
    void showPublish();
    void showTweets(boolean recommended);
    void showVideos();
    void showMyVideos();
    void showFollowRelations();
    void showFollowing();
    void showFollowers();
    void showMyTweets();
    void showClockCoins();
    void showMyTeams();
    void showSchedule();
    void showCreateActivity();
    void showSettings();
  }
}
