/*
 * Builds the whole video section of the app inside the container that the Host supplies: a ranked
 * feed with category tabs, a full-screen player with swipe and double-tap gestures, and comment,
 * write-comment, forward and publish-upload pages. Each page clears host.content() and rebuilds
 * it, so views from the previous page are discarded and any fields pointing at them are reset or
 * reassigned. The lists and indexes in currentVideos, currentVideoIndex, activeVideo and the
 * returnVideos snapshot let every page find its way back to the video that was open. Network work
 * goes through host.run with ApiClient calls, and each result callback updates the page that
 * started it. When the server returns nothing or fails, the feed falls back to local sample
 * entries with videoId 0, and server actions are refused for those entries.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.ContentOps;
import com.fentatix.xunqiu64.util.UiKit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all state for the video pages of one Activity. Its private methods navigate between each
 * other directly, so there is no back stack beyond the fields below.
 */
public class VideoScreen {
    /**
     * 80 × 1024 × 1024 = 83,886,080 bytes. submitVideo rejects larger files before the
     * confirmation step, so nothing is sent.
     */
    private static final int MAX_UPLOAD_BYTES = 80 * 1024 * 1024;
    /**
     * 32 × 1024 = 32,768 bytes. submitVideo treats a smaller selection as an unreadable or partial
     * file, not as a real video.
     */
    private static final int MIN_UPLOAD_BYTES = 32 * 1024;
    /**
     * Results of classifyVideoMode. UNKNOWN means a width or height was missing or not positive,
     * and the player then simply fills its stage.
     */
    private static final int VIDEO_MODE_UNKNOWN = 0;
    private static final int VIDEO_MODE_PORTRAIT = 1;
    private static final int VIDEO_MODE_LANDSCAPE = 2;
    private static final int VIDEO_MODE_SQUARE = 3;

    /**
     * Everything the screen needs from its embedding Activity: the content container, the login
     * session, async execution, shared view factories, navigation to profiles and clipboard and
     * toast access. The video picker's selection also lives on the host side.
     */
    public interface Host {
        LinearLayout content();
        AuthSession session();
        void setHeader(String title, String subtitle);
        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail);
        void loadJson(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk ok);
        void loadJsonInto(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok);
        void showUserProfile(int userId, String name);
        String onboardingInterest();

        LinearLayout card();
        TextView section(String title);
        TextView text(String value, int sp, int color, boolean bold);
        View cardText(String title, String body);
        String fallback(String value, String fallback);
        LinearLayout.LayoutParams full();
        LinearLayout.LayoutParams withTop(int topDp);
        void loadImage(ImageView imageView, String url);
        int dp(int value);

        /**
         * The picked video, its cover, name and duration are read from the host each time
         * submitVideo runs. Picking, cover choice and clearing are all delegated, so this class
         * keeps no copy of the file bytes.
         */
        byte[] selectedVideo();
        byte[] selectedVideoCover();
        String selectedVideoName();
        int selectedVideoDurationSec();
        boolean selectedVideoCoverCustom();
        void chooseVideo();
        void chooseVideoCover();
        void clearSelectedVideo();
        void setSelectedVideoLabel(TextView label);
        void setSelectedVideoCoverPreview(ImageView imageView);
        void toast(String message);
        void copyText(String label, String text);
        void scrollToContentView(View view);
    }

    private final Activity activity;
    private final Host host;
    private LinearLayout videoListSlot;
    /**
     * Ranked feed from the last load, or the sample list. Tab changes filter this list again, not
     * currentVideos.
     */
    private JSONArray allVideos;
    /**
     * The list whose positions every card index, swipe and next/previous action refers to. It is
     * replaced by filtering and by the public addVideoList, which also resets currentVideoIndex to
     * -1.
     */
    private JSONArray currentVideos;
    /**
     * The last video object opened, commented on or liked. Gestures and returnToCurrentVideo fall
     * back to it when currentVideoIndex no longer points into currentVideos.
     */
    private JSONObject activeVideo;
    /**
     * Snapshot taken each time a detail page opens. returnToCurrentVideo uses it to restore the
     * list after another page replaces currentVideos through addVideoList.
     */
    private JSONArray returnVideos;
    /**
     * Tab label that filterVideos matches against. 全部 means no filtering.
     */
    private String activeFilter = "全部";
    /**
     * Set on the first tab tap. After that, showVideos stops replacing activeFilter with the
     * onboarding preference.
     */
    private boolean filterTouched;
    private int currentVideoIndex = -1;
    private int returnVideoIndex = -1;
    /**
     * Start point and start time of the current touch, used by handleVideoSwipe to measure
     * distance and duration on ACTION_UP.
     */
    private float touchStartY;
    private float touchStartX;
    private long touchStartAt;
    /**
     * Time and position of the previous short tap. A second short tap close to it in time and
     * space counts as a double tap.
     */
    private long lastTapAt;
    private float lastTapX;
    private float lastTapY;
    private TextView videoStatus;
    private TextView videoOverlayStatus;
    /**
     * Last status message, kept so that an overlay rebuilt by showVideoDetail can show it straight
     * away.
     */
    private String videoStatusText = "";
    private TextView forwardStatus;
    private Button activeLikeButton;
    /**
     * True while the feed request from showVideos is in flight. A tab tapped in that window shows
     * the list instead of jumping into a video.
     */
    private boolean openingFeed;
    /**
     * Views of the write-comment page. setPendingCommentStatus does nothing while
     * pendingCommentStatus is null.
     */
    private TextView pendingCommentStatus;
    private EditText pendingCommentInput;

    /**
     * Stores the Activity, used to create views and reach display metrics, and the Host. No views
     * are built until one of the show methods runs.
     */
    public VideoScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Public entry to the video section. It applies the onboarding-based filter unless the user
     * has picked a tab, then loads the feed and opens the first matching video.
     */
    public void showVideos() {
        if (!filterTouched) activeFilter = defaultFilterForPreference();
        openingFeed = true;
        loadVideoFeed(0, true);
    }

    /**
     * Shows a loading card, fetches up to 30 videos, ranks and filters them, then opens either the
     * detail page or the list. For the detail page the index is clamped into the filtered range.
     * For example, index 5 with 3 results becomes min(5, 2) = 2, the third video, and a negative
     * index becomes 0.
     */
    private void loadVideoFeed(int index, boolean enterDetail) {
        host.setHeader("视频", "推荐");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.content().addView(legacyInfoCard("正在加载视频", enterDetail ? "正在进入沉浸视频流..." : "正在加载视频列表..."));
        host.run(() -> ApiClient.getVideos(host.session(), 30), response -> {
            allVideos = ContentOps.rankedVideos(response.optJSONArray("datas"));
            // A null or empty response is replaced by the three local samples. Their videoId is 0,
            // so like, comment, follow-by-id and forward-to-server paths refuse them.
            if (allVideos == null || allVideos.length() == 0) allVideos = sampleVideos();
            currentVideos = filterVideos(allVideos);
            if (enterDetail && currentVideos != null && currentVideos.length() > 0) {
                // openingFeed is cleared before navigating, so tab taps on the page that follows
                // behave normally.
                openingFeed = false;
                showVideoDetail(Math.max(0, Math.min(index, currentVideos.length() - 1)));
            } else {
                openingFeed = false;
                showVideoLibrary();
            }
        }, error -> {
            // On a failed request the samples are used as well, but detail mode opens index 0 and
            // not the requested index.
            allVideos = sampleVideos();
            currentVideos = filterVideos(allVideos);
            openingFeed = false;
            if (enterDetail && currentVideos != null && currentVideos.length() > 0) showVideoDetail(0);
            else showVideoLibrary();
        });
    }

    /**
     * Rebuilds the list page: publish buttons, filter tabs and a slot that renderFilteredVideos
     * fills. Keeping videoListSlot lets the list be redrawn without rebuilding the tabs.
     */
    private void showVideoLibrary() {
        host.setHeader("视频", "列表 / 筛选");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        addPublishActions();
        addFilterTabs();
        videoListSlot = new LinearLayout(activity);
        videoListSlot.setOrientation(LinearLayout.VERTICAL);
        host.content().addView(videoListSlot, host.full());
        // renderFilteredVideos filters allVideos again and goes through addVideoList, which makes
        // currentVideos this list. Card positions then match the indexes their click handlers pass
        // to showVideoDetail.
        renderFilteredVideos();
    }

    /**
     * Two equal-width buttons that open the publish form preset to 短视频 or 集锦. The first is styled
     * active and the second inactive.
     */
    private void addPublishActions() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        box.setBackgroundColor(Color.rgb(0x2d, 0x2d, 0x2d));
        Button shortVideo = new Button(activity);
        shortVideo.setText("发布短视频");
        shortVideo.setOnClickListener(v -> showPublishVideo("短视频"));
        styleLegacyButton(shortVideo, true);
        box.addView(shortVideo, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        Button groupVideo = new Button(activity);
        groupVideo.setText("发布集锦");
        groupVideo.setOnClickListener(v -> showPublishVideo("集锦"));
        styleLegacyButton(groupVideo, false);
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        groupParams.setMargins(host.dp(10), 0, 0, 0);
        box.addView(groupVideo, groupParams);
        host.content().addView(box, host.full());
    }

    /**
     * Five equal-width tabs. The one equal to activeFilter gets gold bold text and a lighter
     * background. A tap marks the filter as user-chosen, filters the full feed again and opens the
     * first result. It shows the list instead when the feed is still opening or the new filter
     * matches nothing.
     */
    private void addFilterTabs() {
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(host.dp(8), 0, host.dp(8), 0);
        tabs.setBackgroundColor(Color.rgb(0x2d, 0x2d, 0x2d));
        String[] names = new String[] {"全部", "集锦", "训练", "约球", "球队"};
        for (String name : names) {
            TextView tab = host.text(name, 13, name.equals(activeFilter) ? Color.rgb(0xf6, 0xc4, 0x3d) : Color.rgb(0xaa, 0xaa, 0xaa), name.equals(activeFilter));
            tab.setText(name);
            tab.setGravity(Gravity.CENTER);
            tab.setBackgroundColor(name.equals(activeFilter) ? Color.rgb(0x33, 0x32, 0x34) : Color.rgb(0x2d, 0x2d, 0x2d));
            tab.setOnClickListener(v -> {
                filterTouched = true;
                activeFilter = name;
                currentVideos = filterVideos(allVideos);
                if (openingFeed || currentVideos == null || currentVideos.length() == 0) showVideoLibrary();
                else showVideoDetail(0);
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        }
        host.content().addView(tabs, host.full());
    }

    /**
     * Maps the onboarding interest to a tab. Only the two listed interests change the default; any
     * other value, including null, gives 全部.
     */
    private String defaultFilterForPreference() {
        String interest = host.onboardingInterest();
        if ("约球活动".equals(interest)) return "约球";
        if ("球队管理".equals(interest)) return "球队";
        return "全部";
    }

    /**
     * Builds the publish form. It clears the host's selection first so a file picked on an earlier
     * visit cannot be submitted by mistake. The title box, type selector, file label, cover
     * preview, pick/cover/clear buttons, status line, progress bar and submit button share the
     * one-element arrays below.
     */
    private void showPublishVideo(String type) {
        host.setHeader("发布" + type, "视频");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.clearSelectedVideo();
        TextView hint = host.text("公开视频 · 上传到短视频和集锦列表", 12, Color.rgb(0xaa, 0xaa, 0xaa), false);
        hint.setGravity(Gravity.RIGHT);
        hint.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(8));
        hint.setBackgroundColor(Color.rgb(0x2d, 0x2d, 0x2d));
        host.content().addView(hint, host.full());

        EditText titleInput = new EditText(activity);
        titleInput.setHint(type + "标题");
        titleInput.setSingleLine(false);
        titleInput.setMinLines(2);
        titleInput.setGravity(Gravity.TOP);
        UiKit.styleInput(activity, titleInput);
        host.content().addView(titleInput, host.full());

        // One-element arrays let the click lambdas change the chosen type and the confirmation
        // flag, which plain local variables cannot do from inside a lambda. Every change to file,
        // cover or type resets confirmedRef, so the next submit shows a fresh summary first.
        String[] typeRef = new String[] {type};
        boolean[] confirmedRef = new boolean[] {false};
        addPublishTypeSelector(typeRef, confirmedRef);

        TextView selectedLabel = host.text("尚未选择视频", 13, Color.rgb(0xaa, 0xaa, 0xaa), false);
        selectedLabel.setPadding(0, host.dp(10), 0, host.dp(8));
        // The host gets the label and preview so it can fill them in when the picker returns.
        host.setSelectedVideoLabel(selectedLabel);
        host.content().addView(selectedLabel, host.full());

        ImageView coverImage = new ImageView(activity);
        coverImage.setAdjustViewBounds(true);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setImageBitmap(UiKit.placeholderBitmap(activity, host.dp(320), host.dp(150), "选择后显示封面"));
        host.setSelectedVideoCoverPreview(coverImage);
        host.content().addView(coverImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(150)));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button choose = new Button(activity);
        choose.setText("选择视频");
        // A new pick invalidates any summary already shown, so the next submit tap must confirm
        // again.
        choose.setOnClickListener(v -> {
            confirmedRef[0] = false;
            host.chooseVideo();
        });
        UiKit.styleButton(activity, choose, "primary");
        LinearLayout.LayoutParams chooseParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        chooseParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(choose, chooseParams);
        Button customCover = new Button(activity);
        customCover.setText("自选封面");
        customCover.setOnClickListener(v -> {
            confirmedRef[0] = false;
            host.chooseVideoCover();
        });
        UiKit.styleButton(activity, customCover, "secondary");
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        coverParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(customCover, coverParams);
        Button clear = new Button(activity);
        clear.setText("清除重选");
        // Clears the host's selection, hands the same views back to the host and restores the
        // placeholder text and image.
        clear.setOnClickListener(v -> {
            confirmedRef[0] = false;
            host.clearSelectedVideo();
            host.setSelectedVideoLabel(selectedLabel);
            host.setSelectedVideoCoverPreview(coverImage);
            selectedLabel.setText("尚未选择视频");
            coverImage.setImageBitmap(UiKit.placeholderBitmap(activity, host.dp(320), host.dp(150), "选择后显示封面"));
        });
        UiKit.styleButton(activity, clear, "secondary");
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        actions.addView(clear, clearParams);
        host.content().addView(actions, host.full());

        TextView status = host.text("", 13, Color.rgb(0xaa, 0xaa, 0xaa), false);
        status.setPadding(0, host.dp(10), 0, 0);
        host.content().addView(status, host.full());
        TextView tip = host.text("上传时请停留在当前页面；失败后不会清空已选视频，可以直接重试。", 12, Color.rgb(0x96, 0x96, 0x96), false);
        tip.setPadding(0, host.dp(4), 0, 0);
        host.content().addView(tip, host.full());
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setVisibility(View.GONE);
        host.content().addView(progress, host.full());
        Button submit = new Button(activity);
        submit.setText("提交" + type);
        // typeRef[0] is read at tap time, so a type chosen in the selector after the form was
        // built is the one uploaded.
        submit.setOnClickListener(v -> submitVideo(typeRef[0], titleInput, status, progress, submit, confirmedRef));
        UiKit.styleButton(activity, submit, "primary");
        host.content().addView(submit, host.withTop(10));
    }

    /**
     * Lays the six types out as 2 rows of 3. The array index is row * 3 + col, so row 1, col 2 is
     * index 5, 场地体验. Only the first two columns get a 6dp right margin. A tap stores the type,
     * resets confirmation, relabels and restyles all buttons.
     */
    private void addPublishTypeSelector(String[] typeRef, boolean[] confirmedRef) {
        String[] types = new String[] {"短视频", "集锦", "训练", "约球", "球队招募", "场地体验"};
        TextView label = host.text("内容类型：" + typeRef[0], 13, Color.rgb(0xe8, 0xe8, 0xe8), true);
        label.setPadding(0, host.dp(10), 0, host.dp(6));
        host.content().addView(label, host.full());
        Button[] buttons = new Button[types.length];
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                int index = row * 3 + col;
                String item = types[index];
                Button button = new Button(activity);
                button.setText(item);
                button.setAllCaps(false);
                button.setTextSize(12);
                button.setOnClickListener(v -> {
                    typeRef[0] = item;
                    confirmedRef[0] = false;
                    label.setText("内容类型：" + item);
                    updatePublishTypeButtons(buttons, types, item);
                });
                buttons[index] = button;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, host.dp(40), 1);
                if (col < 2) params.setMargins(0, 0, host.dp(6), 0);
                line.addView(button, params);
            }
            // The first row gets a small top margin to sit under the label.
            host.content().addView(line, row == 0 ? host.withTop(2) : host.full());
        }
        // Initial highlight. A preset type that is not among the six leaves every button
        // unselected.
        updatePublishTypeButtons(buttons, types, typeRef[0]);
    }

    /**
     * Restyles each button as a selected or plain tab by comparing its type with the chosen one.
     */
    private void updatePublishTypeButtons(Button[] buttons, String[] types, String selected) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == null) continue;
            UiKit.styleTab(activity, buttons[i], types[i].equals(selected));
        }
    }

    /**
     * Runs in steps: there must be a selection, it must be at least MIN_UPLOAD_BYTES with a
     * positive duration, and it must be at most MAX_UPLOAD_BYTES. Then the first tap only shows a
     * summary and a second tap uploads. Each check returns early with a message in the status
     * line.
     */
    private void submitVideo(String type, EditText titleInput, TextView status, ProgressBar progress, Button submit, boolean[] confirmedRef) {
        byte[] video = host.selectedVideo();
        if (video == null || video.length == 0) {
            status.setText("还没有选择视频。请先点“选择视频”，选择本机里的 mp4 或其他视频文件。");
            host.toast("请先选择视频");
            return;
        }
        // A zero or unknown duration is handled like a short file. For example, a 20,000-byte pick
        // reports 19.5 KB and asks for a new choice.
        if (video.length < MIN_UPLOAD_BYTES || host.selectedVideoDurationSec() <= 0) {
            status.setText("视频文件读取异常：" + formatBytes(video.length) + "，请重新选择本机完整视频。");
            host.toast("视频文件不完整，请重新选择");
            confirmedRef[0] = false;
            return;
        }
        if (video.length > MAX_UPLOAD_BYTES) {
            status.setText("视频过大：" + formatBytes(video.length) + "。当前测试版建议控制在 80 MB 以内，避免服务端超时。");
            return;
        }
        String title = titleInput.getText().toString().trim();
        // A blank title becomes the type plus the current epoch milliseconds, so the server never
        // receives an empty title.
        if (title.isEmpty()) title = type + " " + System.currentTimeMillis();
        final String finalTitle = title;
        int durationSec = host.selectedVideoDurationSec();
        // The first tap only shows a summary; the second tap starts the upload.
        if (!confirmedRef[0]) {
            confirmedRef[0] = true;
            status.setText("准备上传：" + finalTitle + "\n文件：" + host.selectedVideoName() + "\n大小：" + formatBytes(video.length) + "\n时长：" + formatDuration(durationSec) + "\n封面：" + coverSummary() + "\n请确认无误后再次点击提交。");
            submit.setText("确认上传" + type);
            return;
        }
        // The button stays disabled until a result arrives, so the same file cannot be started
        // twice.
        submit.setEnabled(false);
        submit.setText("上传中...");
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        status.setText("正在上传" + type + "：" + host.selectedVideoName() + "，大小 " + formatBytes(video.length) + "，时长 " + formatDuration(durationSec) + "。请保持页面打开。");
        byte[] custom = host.selectedVideoCover();
        // A non-empty cover from the host, whether custom or taken from the video, wins. Otherwise
        // a 720×405 JPEG is drawn from the type and title.
        final byte[] cover = custom != null && custom.length > 0 ? custom : createCover(type, finalTitle);
        // The progress callback posts to the UI thread itself through runOnUiThread. sent and
        // total are clamped to Integer.MAX_VALUE because formatBytes takes an int.
        host.run(() -> ApiClient.uploadShortVideo(host.session(), finalTitle, type, video, host.selectedVideoName(), cover, durationSec, (percent, sent, total) -> activity.runOnUiThread(() -> {
            progress.setProgress(percent);
            status.setText("正在上传" + type + "：" + percent + "%，" + formatBytes((int) Math.min(Integer.MAX_VALUE, sent)) + " / " + formatBytes((int) Math.min(Integer.MAX_VALUE, total)));
        })), response -> {
            submit.setEnabled(true);
            // On a rejected upload the selection is kept and confirmedRef stays true. The next tap
            // therefore uploads again straight away without showing the summary.
            if (!ApiClient.isSuccess(response)) {
                submit.setText("重新提交" + type);
                status.setText(type + "发布失败：" + ApiClient.messageOf(response, "服务端未确认上传成功") + "。可直接再次点击提交重试。");
                progress.setVisibility(View.GONE);
                return;
            }
            submit.setText("提交" + type);
            host.toast(type + "发布成功");
            // The selection is cleared only after a confirmed success, then the success page
            // replaces the form.
            host.clearSelectedVideo();
            showPublishVideoSuccess(type, finalTitle);
        }, error -> {
            submit.setEnabled(true);
            submit.setText("重新提交" + type);
            status.setText(type + "发布失败：" + error + "。可直接再次点击提交重试。");
            progress.setVisibility(View.GONE);
        });
    }

    /**
     * Confirmation page with three ways on: the feed, the user's own profile, or another publish
     * form of the same type.
     */
    private void showPublishVideoSuccess(String type, String title) {
        host.setHeader(type + "发布成功", "内容已经进入短视频流");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.content().addView(legacyInfoCard(type + "发布完成", "内容已经进入短视频流，并会沉淀到你的个人主页。"), host.full());
        host.content().addView(legacyInfoCard("发布内容", title + "\n下一步可以查看短视频流，或者进入自己的主页检查内容记录。"), host.withTop(10));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button watch = new Button(activity);
        watch.setText("看短视频流");
        watch.setOnClickListener(v -> showVideos());
        UiKit.styleButton(activity, watch, "primary");
        LinearLayout.LayoutParams watchParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        watchParams.setMargins(0, 0, host.dp(8), 0);
        row.addView(watch, watchParams);
        Button profile = new Button(activity);
        profile.setText("我的主页");
        // The session's user id is a string. parseUserId turns a missing or non-numeric id into 0.
        profile.setOnClickListener(v -> host.showUserProfile(parseUserId(host.session().userId), "我"));
        UiKit.styleButton(activity, profile, "secondary");
        row.addView(profile, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(row, host.withTop(10));
        Button again = new Button(activity);
        again.setText("继续发布" + type);
        again.setOnClickListener(v -> showPublishVideo(type));
        UiKit.styleButton(activity, again, "accent");
        host.content().addView(again, host.full());
    }

    /**
     * Draws a 720×405 (16:9) cover: dark background, an 88px green band with the type, the title
     * cut to 16 characters, and a caption line. It is compressed to JPEG at quality 88. The bitmap
     * is recycled after compress because the bytes are already in the stream.
     */
    private byte[] createCover(String type, String title) {
        Bitmap bitmap = Bitmap.createBitmap(720, 405, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(0xff121826);
        paint.setColor(0xff16a34a);
        canvas.drawRect(0, 0, 720, 88, paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(42);
        paint.setFakeBoldText(true);
        canvas.drawText(type, 42, 58, paint);
        paint.setFakeBoldText(false);
        paint.setTextSize(36);
        canvas.drawText(trimForCover(title), 42, 210, paint);
        paint.setTextSize(24);
        paint.setColor(0xffcbd5e1);
        canvas.drawText("寻球短视频", 42, 300, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Blank or null titles get a fixed placeholder. Longer titles keep their first 16 UTF-16
     * characters: a 20-character title loses its last 4.
     */
    private String trimForCover(String title) {
        if (title == null || title.trim().isEmpty()) return "未命名内容";
        String value = title.trim();
        if (value.length() <= 16) return value;
        return value.substring(0, 16);
    }

    /**
     * Three outcomes: no cover yet means one is generated at submit, a cover the host marks as
     * custom is a picked image, and any other cover is the video's first frame.
     */
    private String coverSummary() {
        if (host.selectedVideoCover() == null) return "提交时自动生成";
        if (host.selectedVideoCoverCustom()) return "自定义图片封面";
        return "视频首帧";
    }

    /**
     * Binary units with one decimal. For example, 1536 gives "1.5 KB" and 83,886,080 gives "80.0
     * MB". Locale.US keeps a dot as the decimal mark whatever the device language.
     */
    private String formatBytes(int bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        return String.format(Locale.US, "%.1f MB", mb);
    }

    /**
     * Values of zero or less give the unknown label, values under a minute give seconds, and
     * others give m:ss. For example, 45 gives "45 秒" and 125 gives "2:05".
     */
    private String formatDuration(int seconds) {
        if (seconds <= 0) return "未知";
        int min = seconds / 60;
        int sec = seconds % 60;
        if (min <= 0) return seconds + " 秒";
        return String.format(Locale.US, "%d:%02d", min, sec);
    }


    /**
     * Public so other pages can embed video cards. It ranks the list, makes it currentVideos and
     * resets currentVideoIndex to -1, so any card tapped afterwards indexes into this list. A
     * limit of zero or less shows every entry; 10 videos with limit 3 show 3 cards. Null entries
     * are skipped but keep their position, so card indexes still match.
     */
    public void addVideoList(LinearLayout target, JSONArray videos, int limit) {
        videos = ContentOps.rankedVideos(videos);
        currentVideos = videos;
        currentVideoIndex = -1;
        if (videos == null || videos.length() == 0) {
            target.addView(legacyInfoCard("暂无短视频", "当前分类暂时没有可展示的视频。可以切换到“全部”，或先发布一条集锦/短视频。"));
            return;
        }
        int max = limit <= 0 ? videos.length() : Math.min(videos.length(), limit);
        for (int i = 0; i < max; i++) {
            JSONObject item = videos.optJSONObject(i);
            if (item == null) continue;
            target.addView(videoCard(item, i));
        }
    }

    private void addVideoList(JSONArray videos) {
        addVideoList(host.content(), videos, 0);
    }

    /**
     * Local fallback feed of three entries. Each has videoId 0 and no URLs, so their detail pages
     * show the missing-address view.
     */
    private JSONArray sampleVideos() {
        JSONArray list = new JSONArray();
        list.put(sampleVideo("官方测试：足球训练停格集锦", "寻球官方", "寻球官方", "训练片段", 18, 138, 0));
        list.put(sampleVideo("夜舟联队：夜场一脚出球", "韩知夏", "夜舟联队", "交友约球", 20, 22, 1));
        list.put(sampleVideo("海淀北翼FC：控球热身与传接节奏", "潘文辉", "海淀北翼FC", "比赛集锦", 18, 37, 1));
        return list;
    }

    /**
     * Builds one sample entry with the same keys the server rows use. JSONObject.put only throws
     * for a null key or a non-finite number, neither of which can happen here, so the catch is
     * empty.
     */
    private JSONObject sampleVideo(String title, String name, String team, String tags, int videoLength, int playTimes, int commentCount) {
        JSONObject item = new JSONObject();
        try {
            item.put("videoId", 0);
            item.put("title", title);
            item.put("userName", name);
            item.put("teamName", team);
            item.put("tweetsContent", tags + " · 本地样例");
            item.put("videoLength", videoLength);
            item.put("playTimes", playTimes);
            item.put("praiseCount", 0);
            item.put("commentCount", commentCount);
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Does nothing before the list page exists. Otherwise it replaces the slot's cards with the
     * filtered feed.
     */
    private void renderFilteredVideos() {
        if (videoListSlot == null) return;
        videoListSlot.removeAllViews();
        addVideoList(videoListSlot, filterVideos(allVideos), 0);
    }

    /**
     * Ranks first, then filters. With 全部, or with a null list, the ranked list is returned as is;
     * any other filter builds a new array of the matching non-null entries.
     */
    private JSONArray filterVideos(JSONArray videos) {
        videos = ContentOps.rankedVideos(videos);
        if (videos == null || "全部".equals(activeFilter)) return videos;
        JSONArray out = new JSONArray();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject item = videos.optJSONObject(i);
            if (item != null && matchesFilter(item, activeFilter)) out.put(item);
        }
        return out;
    }

    /**
     * Searches title, description and the derived type label together. The 球队 filter also accepts
     * any video whose team is not the 自由球员 default, so a sample like "夜舟联队：夜场一脚出球" matches both 约球
     * (through 夜场) and 球队 (through its team). An unknown filter matches everything.
     */
    private boolean matchesFilter(JSONObject video, String filter) {
        String type = videoType(video);
        String all = video.optString("title", "") + " " + video.optString("tweetsContent", "") + " " + type;
        if ("集锦".equals(filter)) return all.contains("集锦");
        if ("训练".equals(filter)) return all.contains("训练") || all.contains("热身") || all.contains("传接");
        if ("约球".equals(filter)) return all.contains("约球") || all.contains("交友") || all.contains("小场") || all.contains("夜场");
        if ("球队".equals(filter)) return all.contains("球队") || all.contains("招募") || !videoTeam(video).equals("自由球员");
        return true;
    }

    /**
     * One list card: thumbnail, title, author and team line, stats line, and
     * like/play/author/forward buttons. index is the entry's position in currentVideos, and the
     * thumbnail, title and play button all pass it to showVideoDetail.
     */
    private View videoCard(JSONObject video, int index) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
        card.setBackgroundColor(Color.rgb(0x2d, 0x2d, 0x2d));
        int videoId = video.optInt("videoId");
        int authorId = authorId(video);
        String title = host.fallback(video.optString("title"), "未命名短视频");
        String pic = ApiClient.normalizeMediaUrl(video.optString("picUrl"));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        ImageView thumb = new ImageView(activity);
        thumb.setAdjustViewBounds(true);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setOnClickListener(v -> showVideoDetail(index));
        top.addView(thumb, new LinearLayout.LayoutParams(host.dp(120), host.dp(78)));
        // Without a cover URL the thumbnail is a generated placeholder labelled with the derived
        // type.
        if (!pic.isEmpty()) host.loadImage(thumb, pic);
        else thumb.setImageBitmap(UiKit.placeholderBitmap(activity, host.dp(120), host.dp(78), videoType(video)));

        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(host.dp(12), 0, 0, 0);
        TextView titleText = host.text(title, 15, Color.rgb(0xe8, 0xe8, 0xe8), true);
        titleText.setMaxLines(2);
        titleText.setOnClickListener(v -> showVideoDetail(index));
        meta.addView(titleText, host.full());
        TextView person = host.text(videoAuthor(video) + " · " + videoTeam(video), 12, Color.rgb(0xaa, 0xaa, 0xaa), false);
        person.setPadding(0, host.dp(6), 0, 0);
        person.setOnClickListener(v -> openVideoAuthor(video));
        meta.addView(person, host.full());
        TextView stats = host.text(videoType(video) + " · " + formatDuration(video.optInt("videoLength")) + " · " + videoStats(video), 11, Color.rgb(0x96, 0x96, 0x96), false);
        stats.setPadding(0, host.dp(5), 0, 0);
        meta.addView(stats, host.full());
        top.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top, host.full());

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, host.dp(10), 0, 0);
        Button like = new Button(activity);
        // A positive praised flag picks the unlike label and the active style. praiseVideo flips
        // both after a confirmed change.
        like.setText(video.optInt("praised") > 0 ? "取消赞" : "点赞");
        like.setOnClickListener(v -> praiseVideo(video, like));
        styleLegacyButton(like, video.optInt("praised") > 0);
        actions.addView(like, new LinearLayout.LayoutParams(0, host.dp(36), 1));
        Button play = new Button(activity);
        play.setText("播放");
        play.setOnClickListener(v -> showVideoDetail(index));
        styleLegacyButton(play, true);
        actions.addView(play, new LinearLayout.LayoutParams(0, host.dp(36), 1));
        Button author = new Button(activity);
        author.setText("作者");
        author.setOnClickListener(v -> openVideoAuthor(video));
        styleLegacyButton(author, false);
        actions.addView(author, new LinearLayout.LayoutParams(0, host.dp(36), 1));
        Button share = new Button(activity);
        share.setText("转发");
        share.setOnClickListener(v -> showVideoForward(video));
        styleLegacyButton(share, false);
        actions.addView(share, new LinearLayout.LayoutParams(0, host.dp(36), 1));
        card.addView(actions, host.full());

        // Cards get an 8dp gap below them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Shared flat style. Active buttons are gold with dark text; inactive ones are dark grey with
     * light text. The tint list is set to the same fill, so the rounded background keeps the fill
     * colour.
     */
    private void styleLegacyButton(Button button, boolean active) {
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(active ? Color.rgb(0x23, 0x23, 0x23) : Color.rgb(0xd2, 0xd2, 0xd2));
        int fill = active ? Color.rgb(0xf6, 0xc4, 0x3d) : Color.rgb(0x33, 0x32, 0x34);
        int stroke = active ? Color.rgb(0xf6, 0xc4, 0x3d) : Color.rgb(0x4e, 0x4e, 0x4e);
        button.setBackground(UiKit.rounded(activity, fill, 4, stroke));
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
    }

    /**
     * Checks the index against currentVideos. If it is out of range or the entry is null, it
     * toasts and reloads the feed. On success it records the index, activeVideo and the return
     * snapshot, stores a 1-based status line (index 0 shows as item 1), and builds the player
     * page.
     */
    private void showVideoDetail(int index) {
        if (currentVideos == null || index < 0 || index >= currentVideos.length()) {
            host.toast("短视频已经不在当前列表中");
            showVideos();
            return;
        }
        currentVideoIndex = index;
        JSONObject video = currentVideos.optJSONObject(index);
        if (video == null) {
            host.toast("短视频数据为空");
            showVideos();
            return;
        }
        activeVideo = video;
        returnVideos = currentVideos;
        returnVideoIndex = index;
        videoStatusText = "视频状态：已打开第 " + (index + 1) + " 条，可播放、评论、关注或转发。";
        String videoUrl = ApiClient.normalizeMediaUrl(video.optString("videoUrl"));
        showVideoDetail(video, videoUrl, index);
    }

    /**
     * Builds the immersive page in a black FrameLayout sized to the stage height. The layers, from
     * bottom to top, are the VideoView, a still image, a loading pill and the overlay controls.
     * The metadata mode only picks how the still is cropped; the real size read on prepare decides
     * the player's size.
     */
    private void showVideoDetail(JSONObject video, String videoUrl, int index) {
        int videoId = video.optInt("videoId");
        String title = host.fallback(video.optString("title"), "短视频");
        host.setHeader("视频", "推荐");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.BLACK);
        // The old page's views were just removed, so status and like references are dropped until
        // the new overlay sets them again.
        videoStatus = null;
        videoOverlayStatus = null;
        activeLikeButton = null;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        int mode = modeFromMetadata(video);
        int viewportHeight = immersiveStageHeight();

        // An empty URL shows the failure view with retry, next and list buttons. No player or
        // gesture handling is built in that case.
        if (videoUrl.isEmpty()) {
            root.addView(videoFailureView(video, title, "视频地址为空", "这条视频缺少 videoUrl，无法播放。", index), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            FrameLayout playerStage = new FrameLayout(activity);
            playerStage.setBackgroundColor(Color.BLACK);
            playerStage.setOnTouchListener((v, event) -> {
                // The stage keeps the gesture it starts, so the page does not scroll it away.
                if (event.getAction() == MotionEvent.ACTION_DOWN) v.getParent().requestDisallowInterceptTouchEvent(true);
                // handleVideoSwipe returns true for every event, so the stage keeps receiving the
                // rest of any gesture that reaches it.
                return handleVideoSwipe(event);
            });
            VideoView videoView = new VideoView(activity);
            videoView.setVideoURI(Uri.parse(videoUrl));
            playerStage.addView(videoView, centeredPlayerLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView still = new ImageView(activity);
            still.setScaleType(mode == VIDEO_MODE_PORTRAIT ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            still.setBackgroundColor(Color.BLACK);
            // The still covers the stage until the player is ready. Portrait metadata crops it to
            // fill, other modes fit it inside.
            loadFrameImage(still, ApiClient.normalizeMediaUrl(video.optString("picUrl")), activity.getResources().getDisplayMetrics().widthPixels, viewportHeight, videoType(video));
            playerStage.addView(still, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView loading = host.text("正在加载视频...", 13, Color.rgb(0xe2, 0xe8, 0xf0), true);
            loading.setGravity(Gravity.CENTER);
            loading.setBackground(UiKit.rounded(activity, Color.argb(138, 0, 0, 0), 40, Color.argb(84, 246, 196, 61)));
            FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(host.dp(156), host.dp(38));
            loadingParams.gravity = Gravity.CENTER;
            playerStage.addView(loading, loadingParams);
            playerStage.addView(videoOverlay(video, title, index), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(playerStage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Once prepared, the video loops. The real dimensions resize the player, the still and
            // loading pill are hidden, the status shows mode and size, and playback starts.
            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                int realWidth = mp.getVideoWidth();
                int realHeight = mp.getVideoHeight();
                int realMode = classifyVideoMode(realWidth, realHeight);
                applyPlayerMode(playerStage, videoView, realMode, realWidth, realHeight);
                still.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                setVideoStatus(videoModeLabel(realMode) + " · " + safeDimension(realWidth) + " x " + safeDimension(realHeight) + " · 双击屏幕点赞");
                videoView.start();
                // Reports one play to the server. Both callbacks are empty, so a failure leaves
                // playback and the page unchanged.
                host.run(() -> ApiClient.increaseVideoPlayTimes(host.session(), videoId), done -> {
                }, error -> {
                });
            });
            // Replaces the whole stage, overlay included, with the failure view. Returning true
            // tells VideoView the error is handled, so it shows no dialog of its own.
            videoView.setOnErrorListener((mp, what, extra) -> {
                playerStage.removeAllViews();
                playerStage.addView(videoFailureView(video, title, "视频播放失败", "播放器错误码：" + what + "/" + extra + "\n可能原因：视频文件不可访问、格式不兼容或服务端返回异常。", index), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setVideoStatus("视频播放失败，可重试或切换下一条。");
                return true;
            });
        }
        host.content().addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewportHeight));
    }

    /**
     * Split page: a playing mini preview on top, at least 260dp or 46% of the stage height, and a
     * light comment panel below taking the rest. For example, a 2000px stage gives round(920) =
     * 920px, which beats 260dp (780px at density 3). The comment list loads into its own slot so
     * the buttons under it appear at once.
     */
    private void showVideoComments(JSONObject video) {
        int videoId = video.optInt("videoId");
        activeVideo = video;
        host.setHeader("视频", "推荐");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.BLACK);

        int viewportHeight = immersiveStageHeight();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        host.content().addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewportHeight));

        int previewHeight = Math.max(host.dp(260), Math.round(viewportHeight * 0.46f));
        View preview = videoMiniPreview(video, "评论 " + video.optInt("commentCount") + " · " + videoStats(video));
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(12));
        panel.setBackground(UiKit.rounded(activity, Color.rgb(0xf5, 0xf5, 0xf5), 18, Color.rgb(0xe6, 0xe6, 0xe6)));
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        panel.addView(host.text("评论 " + video.optInt("commentCount"), 19, Color.rgb(0x23, 0x23, 0x23), true), host.full());
        TextView videoTitle = host.text(host.fallback(video.optString("title"), "短视频") + "\n" + videoAuthor(video) + " · " + videoTeam(video), 12, Color.rgb(0x5a, 0x5a, 0x5a), false);
        videoTitle.setPadding(0, host.dp(6), 0, host.dp(8));
        panel.addView(videoTitle, host.full());

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Local samples have no server id, so an explanatory card and the fallback buttons are
        // shown without a request.
        if (videoId <= 0) {
            list.addView(legacyInfoCard("暂无评论", "这是本地样例视频，评论区只展示页面结构。真实视频发布后会读取服务端评论。"));
            addCommentFallbackActions(list, video);
        } else {
            list.addView(legacyInfoCard("正在加载评论", "正在读取最新评论列表..."));
            // Fetches up to 30 comments and replaces the loading card. An empty list or a failure
            // falls back to the reload, write and return buttons.
            host.run(() -> ApiClient.getVideoComments(host.session(), videoId, 30), response -> {
                list.removeAllViews();
                JSONArray comments = response.optJSONArray("datas");
                if (comments == null || comments.length() == 0) {
                    list.addView(legacyInfoCard("暂无评论", "成为第一个评论的人。"));
                    addCommentFallbackActions(list, video);
                    return;
                }
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject item = comments.optJSONObject(i);
                    if (item == null) continue;
                    list.addView(commentCard(host.fallback(item.optString("userName"), "用户"), host.fallback(item.optString("content"), "")));
                }
            }, error -> {
                list.removeAllViews();
                list.addView(legacyInfoCard("评论加载失败", "暂时无法读取评论，但可以继续观看视频、返回当前视频，或稍后重新打开评论区。\n" + error));
                addCommentFallbackActions(list, video);
            });
        }

        // Passed to the like button's handler so like results are written here rather than in the
        // player overlay.
        TextView status = host.text("评论状态：视频仍在上半区可见；底部只保留一组操作。", 12, Color.rgb(0x69, 0x69, 0x69), false);
        status.setPadding(0, host.dp(8), 0, 0);
        panel.addView(status, host.full());
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(videoPageButton("转发", v -> showVideoForward(video), false), new LinearLayout.LayoutParams(0, host.dp(48), 1));
        actions.addView(videoPageButton("评论", v -> showWriteComment(video, ""), true), new LinearLayout.LayoutParams(0, host.dp(48), 1));
        actions.addView(videoPageButton(video.optInt("praised") > 0 ? "已赞" : "点赞", v -> praiseVideoInComments(video, (Button) v, status), false), new LinearLayout.LayoutParams(0, host.dp(48), 1));
        actions.addView(videoPageButton("返回视频", v -> returnToCurrentVideo(), false), new LinearLayout.LayoutParams(0, host.dp(48), 1));
        panel.addView(actions, host.withTop(10));
    }

    /**
     * Row of reload, write and return buttons shown under an empty or failed comment list. Reload
     * rebuilds the whole comment page, not just the list.
     */
    private void addCommentFallbackActions(LinearLayout target, JSONObject video) {
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button reload = videoPageButton("重新加载评论", v -> showVideoComments(video), false);
        LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(0, host.dp(42), 1);
        reloadParams.setMargins(0, 0, host.dp(6), 0);
        actions.addView(reload, reloadParams);
        Button write = videoPageButton("去发表评论", v -> showWriteComment(video, ""), true);
        LinearLayout.LayoutParams writeParams = new LinearLayout.LayoutParams(0, host.dp(42), 1);
        writeParams.setMargins(0, 0, host.dp(6), 0);
        actions.addView(write, writeParams);
        actions.addView(videoPageButton("返回当前视频", v -> returnToCurrentVideo(), false), new LinearLayout.LayoutParams(0, host.dp(42), 1));
        target.addView(actions, host.withTop(6));
    }

    private TextView commentTab(String label, int count, boolean active) {
        TextView view = host.text(label + (count > 0 ? " " + count : ""), active ? 18 : 15, active ? Color.rgb(0x23, 0x23, 0x23) : Color.rgb(0xaa, 0xaa, 0xaa), active);
        view.setGravity(Gravity.CENTER);
        view.setBackground(UiKit.rounded(activity, active ? 0xff16a34a : Color.rgb(0x2d, 0x2d, 0x2d), 4, active ? 0xff16a34a : Color.rgb(0x4e, 0x4e, 0x4e)));
        return view;
    }

    /**
     * Write page: a preview of at least 220dp or 36% of the stage height, a target card, a
     * multi-line input filled with pendingText, four tool buttons that only write a status line,
     * and send/back buttons. Sending stays disabled for entries without a server id.
     */
    private void showWriteComment(JSONObject video, String pendingText) {
        int videoId = video.optInt("videoId");
        activeVideo = video;
        host.setHeader("视频", "推荐");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.BLACK);
        int viewportHeight = immersiveStageHeight();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        host.content().addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewportHeight));
        int previewHeight = Math.max(host.dp(220), Math.round(viewportHeight * 0.36f));
        View preview = videoMiniPreview(video, "写评论 · " + videoAuthor(video));
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(12));
        panel.setBackground(UiKit.rounded(activity, Color.rgb(0xf5, 0xf5, 0xf5), 18, Color.rgb(0xe6, 0xe6, 0xe6)));
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panel.addView(legacyInfoCard(host.fallback(video.optString("title"), "短视频"), "正在给 " + videoAuthor(video) + " 的视频发表评论。"), host.full());
        EditText input = new EditText(activity);
        // Kept as a field alongside pendingCommentStatus so both belong to the current write page.
        pendingCommentInput = input;
        input.setHint("友善评论，文明发言");
        input.setSingleLine(false);
        input.setMinLines(5);
        input.setMaxLines(8);
        input.setGravity(Gravity.TOP);
        input.setText(pendingText);
        UiKit.styleInput(activity, input);
        panel.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout tools = new LinearLayout(activity);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.addView(videoPageButton("图片", v -> setPendingCommentStatus("图片入口为本地占位，本轮不上传图片、不发送文件。"), false), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        tools.addView(videoPageButton("@", v -> setPendingCommentStatus("@ 球友入口为本地占位，本轮不上传、不触发外部提醒。"), false), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        tools.addView(videoPageButton("表情", v -> setPendingCommentStatus("表情入口为本地占位，本轮不上传、不拉起三方 SDK。"), false), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        tools.addView(videoPageButton("+", v -> setPendingCommentStatus("更多能力后续接入，本轮不上传、不拉起外部 SDK。"), false), new LinearLayout.LayoutParams(0, host.dp(44), 1));
        panel.addView(tools, host.withTop(10));
        pendingCommentStatus = host.text("", 13, Color.rgb(0xaa, 0xaa, 0xaa), false);
        pendingCommentStatus.setPadding(0, host.dp(8), 0, 0);
        panel.addView(pendingCommentStatus, host.full());
        // The input is read when send is tapped, not when the page is built.
        Button send = videoPageButton("评论", v -> submitVideoComment(video, input.getText().toString(), v), true);
        send.setEnabled(videoId > 0);
        if (videoId <= 0) setPendingCommentStatus("这条视频缺少 videoId，当前只展示发表评论页面结构，不会提交。");
        panel.addView(send, host.withTop(10));
        panel.addView(videoPageButton("返回评论区", v -> showVideoComments(video), false), host.withTop(8));
    }

    private void setPendingCommentStatus(String value) {
        if (pendingCommentStatus != null) pendingCommentStatus.setText(value);
    }

    /**
     * Checks that there is a server id and non-blank trimmed text before sending. The send view
     * stays disabled until the server answers. On a rejection or error it is re-enabled and the
     * typed text stays in the input.
     */
    private void submitVideoComment(JSONObject video, String value, View send) {
        int videoId = video.optInt("videoId");
        String content = value == null ? "" : value.trim();
        if (videoId <= 0) {
            setPendingCommentStatus("这条视频缺少 videoId，不能提交评论。");
            return;
        }
        if (content.isEmpty()) {
            setPendingCommentStatus("评论不能为空，未提交。");
            return;
        }
        setPendingCommentStatus("正在发送评论...");
        // Disabled while the request runs so a second tap does not post the comment again.
        send.setEnabled(false);
        host.run(() -> ApiClient.commentVideo(host.session(), videoId, content), response -> {
            if (!ApiClient.isSuccess(response)) {
                send.setEnabled(true);
                setPendingCommentStatus("评论失败，输入内容已保留。\n" + ApiClient.messageOf(response, "服务端未确认评论成功"));
                return;
            }
            // Bumps the local count so the reopened comment page shows the new total before its
            // list request finishes. A put failure is ignored and only leaves the count unchanged.
            try { video.put("commentCount", video.optInt("commentCount") + 1); } catch (Exception ignored) {}
            activeVideo = video;
            host.toast(ApiClient.messageOf(response, "评论完成"));
            // Reopening the comment page also reloads the list, which now includes the new
            // comment.
            showVideoComments(video);
        }, error -> {
            send.setEnabled(true);
            setPendingCommentStatus("评论失败，输入内容已保留。\n" + error);
        });
    }

    /**
     * Toggles the like from the comment page: a current praised flag means unlike. The button is
     * disabled with a pending label until the answer arrives. On failure the previous label is
     * restored; on success the local flag and count change and the button is restyled.
     */
    private void praiseVideoInComments(JSONObject video, Button like, TextView status) {
        if (video.optInt("videoId") <= 0) {
            setInlineStatus(status, "评论状态：这条视频缺少 videoId，不能提交点赞。");
            return;
        }
        boolean cancel = video.optInt("praised") > 0;
        like.setEnabled(false);
        like.setText(cancel ? "取消中" : "点赞中");
        setInlineStatus(status, cancel ? "评论状态：正在取消点赞..." : "评论状态：正在点赞...");
        host.run(() -> ApiClient.praiseVideo(host.session(), video.optInt("videoId"), cancel), response -> {
            if (!ApiClient.isSuccess(response)) {
                like.setEnabled(true);
                like.setText(cancel ? "已赞" : "点赞");
                setInlineStatus(status, "评论状态：点赞失败，页面状态未改动。\n" + ApiClient.messageOf(response, "服务端未确认点赞成功"));
                return;
            }
            applyVideoPraiseState(video, cancel);
            activeVideo = video;
            updateLikeButton(like, video);
            setInlineStatus(status, cancel ? "评论状态：已取消点赞，视频小窗不中断。" : "评论状态：已点赞，视频小窗不中断。");
        }, error -> {
            like.setEnabled(true);
            like.setText(cancel ? "已赞" : "点赞");
            setInlineStatus(status, "评论状态：点赞失败，页面状态未改动。\n" + error);
        });
    }

    /**
     * Writes to the given status view, or shows a toast when there is none.
     */
    private void setInlineStatus(TextView status, String value) {
        if (status != null) status.setText(value);
        else host.toast(value);
    }

    /**
     * Comments use the same card look as info cards, with the user name as title.
     */
    private LinearLayout commentCard(String name, String content) {
        return legacyInfoCard(name, content);
    }

    /**
     * Dark card with a bold title, a grey body with 3dp extra line spacing and an 8dp bottom
     * margin. Most pages use it for messages and placeholders.
     */
    private LinearLayout legacyInfoCard(String title, String body) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        card.setBackgroundColor(Color.rgb(0x2d, 0x2d, 0x2d));
        card.addView(host.text(title, 15, Color.rgb(0xe8, 0xe8, 0xe8), true), host.full());
        TextView bodyText = host.text(body, 12, Color.rgb(0xaa, 0xaa, 0xaa), false);
        bodyText.setPadding(0, host.dp(8), 0, 0);
        bodyText.setLineSpacing(host.dp(3), 1);
        card.addView(bodyText, host.full());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Fallback stage height for applyPlayerAspect when the stage is not measured yet. At density 3
     * on a 1080×2400 screen, portrait gives max(1560, min(1770, 1728)) = 1728px. The unknown mode
     * uses 16:9 of the width less 28dp: (1080 − 84) × 9 / 16 ≈ 560, which is raised to the 220dp
     * minimum of 660.
     */
    private int immersivePlayerHeight(int mode) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        if (mode == VIDEO_MODE_PORTRAIT) return Math.max(host.dp(520), Math.min(screenHeight - host.dp(210), Math.round(screenHeight * 0.72f)));
        if (mode == VIDEO_MODE_LANDSCAPE) return Math.max(host.dp(360), Math.min(host.dp(560), Math.round(screenHeight * 0.58f)));
        if (mode == VIDEO_MODE_SQUARE) return Math.max(host.dp(420), Math.min(host.dp(560), Math.round(screenHeight * 0.62f)));
        int heightFromWidth = Math.round((width - host.dp(28)) * 9 / 16f);
        return Math.max(host.dp(220), Math.min(host.dp(430), heightFromWidth));
    }

    /**
     * Screen height minus 58dp, never below 560dp. For example, 2400px at density 3 gives 2400 −
     * 174 = 2226px.
     */
    private int immersiveStageHeight() {
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        return Math.max(host.dp(560), screenHeight - host.dp(58));
    }

    /**
     * Posted to the stage so the sizing runs after a layout pass, when the stage usually reports
     * real width and height.
     */
    private void applyPlayerMode(FrameLayout stageView, VideoView target, int mode, int realWidth, int realHeight) {
        stageView.post(() -> applyPlayerAspect(stageView, target, mode, realWidth, realHeight));
    }

    /**
     * Fits the player into the stage by mode. Portrait fills the height first and landscape fills
     * the width first, each shrinking the other side if it overflows; square uses the shorter side
     * for both. For example, 1080×1920 in a 1080×2226 stage first gives width 1252, too wide, so
     * the result is 1080×1920. 1920×1080 gives 1080 wide by round(607.5) = 608 high.
     */
    private void applyPlayerAspect(FrameLayout stageView, VideoView target, int mode, int realWidth, int realHeight) {
        int availableWidth = stageView.getWidth();
        if (availableWidth <= 0) availableWidth = Math.max(host.dp(220), activity.getResources().getDisplayMetrics().widthPixels - host.dp(28));
        int availableHeight = stageView.getHeight();
        if (availableHeight <= 0) availableHeight = immersivePlayerHeight(mode);
        // Without usable dimensions the player simply fills the stage, centred.
        if (realWidth <= 0 || realHeight <= 0 || mode == VIDEO_MODE_UNKNOWN) {
            target.setLayoutParams(centeredPlayerLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        float ratio = realWidth / (float) realHeight;
        int width;
        int height;
        if (mode == VIDEO_MODE_PORTRAIT) {
            height = availableHeight;
            width = Math.round(height * ratio);
            if (width > availableWidth) {
                width = availableWidth;
                height = Math.min(availableHeight, Math.round(width / ratio));
            }
        } else if (mode == VIDEO_MODE_LANDSCAPE) {
            width = availableWidth;
            height = Math.round(width / ratio);
            if (height > availableHeight) {
                height = availableHeight;
                width = Math.min(availableWidth, Math.round(height * ratio));
            }
        } else {
            width = Math.min(availableWidth, availableHeight);
            height = width;
        }
        // Neither side drops below 80dp, even for extreme aspect ratios.
        width = Math.max(host.dp(80), width);
        height = Math.max(host.dp(80), height);
        target.setLayoutParams(centeredPlayerLayout(width, height));
        stageView.requestLayout();
    }

    /**
     * Centred FrameLayout params, so a player smaller than the stage leaves equal black bars on
     * both sides.
     */
    private FrameLayout.LayoutParams centeredPlayerLayout(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Shows a labelled placeholder at once, at least 180×140dp, then downloads and decodes the
     * image on a new thread and posts it to the UI thread. A blank URL stops after the
     * placeholder, and any download or decode failure leaves the placeholder as it is.
     */
    private void loadFrameImage(ImageView target, String url, int width, int height, String label) {
        int safeWidth = Math.max(host.dp(180), width);
        int safeHeight = Math.max(host.dp(140), height);
        target.setImageBitmap(UiKit.placeholderBitmap(activity, safeWidth, safeHeight, label));
        if (url == null || url.trim().isEmpty()) return;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) activity.runOnUiThread(() -> target.setImageBitmap(bitmap));
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Looping preview used on the comment pages: a still image, a VideoView on top when a URL
     * exists, a loading pill and a label pill at bottom-left. The player is resized on prepare
     * like the main stage. On error only the loading text changes, so the still stays visible.
     */
    private View videoMiniPreview(JSONObject video, String label) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        String url = ApiClient.normalizeMediaUrl(video.optString("videoUrl"));
        ImageView still = new ImageView(activity);
        still.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String pic = ApiClient.normalizeMediaUrl(video.optString("picUrl"));
        loadFrameImage(still, pic, activity.getResources().getDisplayMetrics().widthPixels, host.dp(300), videoType(video));
        root.addView(still, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!url.isEmpty()) {
            VideoView player = new VideoView(activity);
            player.setVideoURI(Uri.parse(url));
            root.addView(player, centeredPlayerLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView loading = host.text("视频小窗加载中...", 12, Color.rgb(0xe2, 0xe8, 0xf0), true);
            loading.setGravity(Gravity.CENTER);
            loading.setBackground(UiKit.rounded(activity, Color.argb(138, 0, 0, 0), 34, Color.argb(76, 246, 196, 61)));
            FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(host.dp(150), host.dp(34));
            loadingParams.gravity = Gravity.CENTER;
            root.addView(loading, loadingParams);
            player.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                applyPlayerMode(root, player, classifyVideoMode(mp.getVideoWidth(), mp.getVideoHeight()), mp.getVideoWidth(), mp.getVideoHeight());
                still.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                player.start();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                loading.setText("视频小窗加载失败");
                return true;
            });
        }
        TextView pill = host.text(label, 12, Color.WHITE, true);
        pill.setPadding(host.dp(12), host.dp(6), host.dp(12), host.dp(6));
        pill.setBackground(UiKit.rounded(activity, Color.argb(148, 0, 0, 0), 24, Color.argb(72, 255, 255, 255)));
        FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, host.dp(34));
        pillParams.gravity = Gravity.BOTTOM | Gravity.START;
        pillParams.setMargins(host.dp(12), 0, host.dp(12), host.dp(12));
        root.addView(pill, pillParams);
        return root;
    }

    /**
     * Uses a 15% margin before calling a video portrait or landscape. For example, 1080×1920 is
     * portrait (1920 > 1242), 1000×1100 is square (1100 is not above 1150 and 1000 is not above
     * 1265), and any side of zero or less is unknown.
     */
    private int classifyVideoMode(int width, int height) {
        if (width <= 0 || height <= 0) return VIDEO_MODE_UNKNOWN;
        if (height > width * 1.15f) return VIDEO_MODE_PORTRAIT;
        if (width > height * 1.15f) return VIDEO_MODE_LANDSCAPE;
        return VIDEO_MODE_SQUARE;
    }

    /**
     * Reads size from whichever of several key names the row carries first with a positive value,
     * then classifies it the same way as the real player size.
     */
    private int modeFromMetadata(JSONObject video) {
        int width = firstInt(video, "videoWidth", "width", "w");
        int height = firstInt(video, "videoHeight", "height", "h");
        return classifyVideoMode(width, height);
    }

    private String videoModeLabel(int mode) {
        if (mode == VIDEO_MODE_PORTRAIT) return "竖屏沉浸模式";
        if (mode == VIDEO_MODE_LANDSCAPE) return "横屏剧集式观看";
        if (mode == VIDEO_MODE_SQUARE) return "方形/普通视频模式";
        return "正在检测视频比例";
    }

    /**
     * Shows non-positive sizes as the unknown label rather than 0.
     */
    private String safeDimension(int value) {
        return value > 0 ? String.valueOf(value) : "未知";
    }

    private void renderVideoModePanel(LinearLayout panel, JSONObject video, int mode, int realWidth, int realHeight) {
        panel.removeAllViews();
        if (mode == VIDEO_MODE_LANDSCAPE) {
            panel.addView(legacyInfoCard("横屏剧集式观看", "视频尺寸：" + safeDimension(realWidth) + " x " + safeDimension(realHeight) + "\n播放策略：黑底画布中按横屏比例居中展示，上下留黑边，避免拉伸。\n全屏观看当前为安全预览，不锁定系统方向。"));
            LinearLayout actionRow = new LinearLayout(activity);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            Button fullscreen = videoPageButton("全屏观看（安全预览）", v -> showFullscreenSafe(video, realWidth, realHeight), true);
            LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
            fullParams.setMargins(0, 0, host.dp(8), 0);
            actionRow.addView(fullscreen, fullParams);
            actionRow.addView(videoPageButton("下一章", v -> switchVideo(1), false), new LinearLayout.LayoutParams(0, host.dp(44), 1));
            panel.addView(actionRow, host.withTop(8));
            panel.addView(legacyInfoCard("章节占位", "合集/章节信息第一轮先做本地展示，不调用真实剧集接口。"));
            return;
        }
        if (mode == VIDEO_MODE_PORTRAIT) {
            panel.addView(legacyInfoCard("竖屏沉浸模式", "视频尺寸：" + safeDimension(realWidth) + " x " + safeDimension(realHeight) + "\n播放策略：播放区拉高，右侧保留点赞、评论、作者、转发和下一条，评论输入收进评论面板。"));
            return;
        }
        if (mode == VIDEO_MODE_SQUARE) {
            panel.addView(legacyInfoCard("方形/普通视频模式", "视频尺寸：" + safeDimension(realWidth) + " x " + safeDimension(realHeight) + "\n播放策略：使用中等高度黑底画布，保持内容完整不拉伸。"));
            return;
        }
        panel.addView(legacyInfoCard("正在检测视频比例", "播放器准备完成后会读取真实宽高，并自动切换竖屏或横屏布局。"));
    }

    /**
     * Controls drawn over the playing video: a top bar with a publish button, a bottom info box, a
     * right rail of actions and a list button. The overlay itself is not clickable, so touches on
     * its empty areas pass on to the stage's gesture listener, while its buttons still take their
     * own taps.
     */
    private View videoOverlay(JSONObject video, String title, int index) {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
        overlay.setClickable(false);

        LinearLayout headerTabs = new LinearLayout(activity);
        headerTabs.setOrientation(LinearLayout.HORIZONTAL);
        headerTabs.setGravity(Gravity.CENTER_VERTICAL);
        TextView spacer = host.text("", 1, Color.TRANSPARENT, false);
        headerTabs.addView(spacer, new LinearLayout.LayoutParams(host.dp(52), host.dp(40)));
        TextView recommend = host.text("推荐", 22, Color.WHITE, true);
        recommend.setGravity(Gravity.CENTER);
        recommend.setBackground(UiKit.rounded(activity, Color.argb(80, 0, 0, 0), 40, Color.TRANSPARENT));
        headerTabs.addView(recommend, new LinearLayout.LayoutParams(0, host.dp(40), 1));
        Button plus = pillButton("+");
        plus.setTextSize(22);
        plus.setOnClickListener(v -> showPublishVideo("短视频"));
        headerTabs.addView(plus, new LinearLayout.LayoutParams(host.dp(52), host.dp(40)));
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.gravity = Gravity.TOP;
        overlay.addView(headerTabs, headerParams);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        // The 92dp right padding keeps the info text clear of the action rail.
        info.setPadding(host.dp(12), host.dp(12), host.dp(92), host.dp(12));
        info.setBackground(UiKit.rounded(activity, Color.argb(150, 7, 18, 12), 8, Color.argb(72, 134, 239, 172)));
        TextView titleText = host.text(title, 17, Color.WHITE, true);
        TextView meta = host.text(videoAuthor(video) + " · " + videoTeam(video) + " · " + videoType(video), 12, Color.rgb(0xe2, 0xe8, 0xf0), true);
        TextView stats = host.text(videoStats(video) + " · " + formatDuration(video.optInt("videoLength")), 12, Color.rgb(0xcb, 0xd5, 0xe1), false);
        // This line becomes videoOverlayStatus, so setVideoStatus updates it. It starts with the
        // stored status, or with the gesture hint when none is stored.
        TextView gesture = videoOverlayStatus = host.text(videoStatusText.isEmpty() ? "上滑下一条 · 下滑上一条 · 右滑看作者 · 双击点赞" : videoStatusText, 12, Color.rgb(0xcb, 0xd5, 0xe1), false);
        info.addView(titleText, host.full());
        info.addView(meta, host.full());
        info.addView(stats, host.full());
        info.addView(gesture, host.full());
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoParams.gravity = Gravity.BOTTOM | Gravity.START;
        overlay.addView(info, infoParams);

        LinearLayout rail = new LinearLayout(activity);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.CENTER);
        // The rail like button is kept in activeLikeButton so double-tap likes and likes from
        // other buttons can restyle it.
        rail.addView(activeLikeButton = railButton(video.optInt("praised") > 0 ? "已赞" : "赞", video.optInt("praiseCount"), v -> praiseVideo(video, (Button) v, true)));
        rail.addView(railButton("评论", video.optInt("commentCount"), v -> showVideoComments(video)));
        rail.addView(railButton("作者", 0, v -> openVideoAuthor(video)));
        rail.addView(railButton("转发", 0, v -> showVideoForward(video)));
        rail.addView(railButton("下一条", 0, v -> switchVideo(1)));
        FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(host.dp(64), ViewGroup.LayoutParams.WRAP_CONTENT);
        railParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        overlay.addView(rail, railParams);

        Button list = pillButton("列表");
        list.setOnClickListener(v -> showVideoLibrary());
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(host.dp(62), host.dp(36));
        listParams.gravity = Gravity.BOTTOM | Gravity.END;
        // Lifted 126dp from the bottom so it sits above the info box instead of covering it.
        listParams.setMargins(0, 0, host.dp(16), host.dp(126));
        overlay.addView(list, listParams);
        return overlay;
    }

    private View detailActionBar(JSONObject video) {
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = compactActionButton("上一条");
        previous.setEnabled(hasVideoAt(currentVideoIndex - 1));
        previous.setOnClickListener(v -> switchVideo(-1));
        actions.addView(previous, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        Button next = compactActionButton("下一条");
        next.setEnabled(hasVideoAt(currentVideoIndex + 1));
        next.setOnClickListener(v -> switchVideo(1));
        actions.addView(next, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        Button author = compactActionButton("作者主页");
        author.setOnClickListener(v -> openVideoAuthor(video));
        actions.addView(author, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        Button follow = compactActionButton("关注作者");
        follow.setOnClickListener(v -> followAuthor(video, follow));
        actions.addView(follow, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        Button share = compactActionButton("转发");
        share.setOnClickListener(v -> showVideoForward(video));
        actions.addView(share, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        return actions;
    }

    /**
     * Black centred message with retry, next and list buttons. Retry reopens the same index from
     * currentVideos, so it shows whatever entry is at that position now.
     */
    private View videoFailureView(JSONObject video, String title, String what, String detail, int index) {
        LinearLayout box = UiKit.column(activity);
        box.setGravity(Gravity.CENTER);
        box.setPadding(host.dp(18), host.dp(18), host.dp(18), host.dp(18));
        box.setBackgroundColor(Color.BLACK);
        TextView heading = host.text(what, 17, Color.WHITE, true);
        heading.setGravity(Gravity.CENTER);
        box.addView(heading, host.full());
        TextView body = host.text(title + "\n" + detail, 12, Color.rgb(0xcb, 0xd5, 0xe1), false);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, host.dp(10), 0, host.dp(12));
        box.addView(body, host.full());
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button retry = compactActionButton("重试");
        retry.setOnClickListener(v -> showVideoDetail(index));
        row.addView(retry, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        Button next = compactActionButton("下一条");
        next.setOnClickListener(v -> switchVideo(1));
        row.addView(next, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        Button list = compactActionButton("返回列表");
        list.setOnClickListener(v -> showVideos());
        row.addView(list, new LinearLayout.LayoutParams(0, host.dp(42), 1));
        box.addView(row, host.withTop(8));
        return box;
    }

    private void showVideoShare(JSONObject video) {
        showVideoForward(video);
    }

    /**
     * Forward page: a preview card, an editable message filled with a default line, a local copy
     * button, and a server publish button that only works for entries with a server id.
     * forwardStatus is reassigned on each visit so status updates reach this page's view.
     */
    private void showVideoForward(JSONObject video) {
        String text = videoShareText(video);
        int videoId = video.optInt("videoId");
        host.setHeader("转发视频", videoId > 0 ? "写服务端 / 本地复制" : "本地复制");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.content().addView(legacyInfoCard("转发预览", host.fallback(video.optString("title"), "短视频") + "\n作者：" + videoAuthor(video) + "\n" + videoStats(video) + "\n\n" +
            "说明：转发动态会写入服务端动态流；本地复制不会上传、不拉起三方 SDK。"), host.full());
        EditText input = new EditText(activity);
        input.setHint("说点什么再转发");
        input.setSingleLine(false);
        input.setMinLines(4);
        input.setGravity(Gravity.TOP);
        input.setText("转发这条寻球短视频：\n" + host.fallback(video.optString("title"), "短视频"));
        UiKit.styleInput(activity, input);
        host.content().addView(input, host.withTop(10));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = new Button(activity);
        copy.setText("复制转发文案（本地）");
        // Copies the text as it stands in the input at tap time, followed by the share block.
        copy.setOnClickListener(v -> host.copyText("寻球短视频转发", buildForwardText(video, input.getText().toString(), text)));
        styleLegacyButton(copy, true);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        copyParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(copy, copyParams);
        Button publish = new Button(activity);
        publish.setText("发布转发动态（写服务端）");
        publish.setEnabled(videoId > 0);
        publish.setOnClickListener(v -> publishVideoForward(video, input.getText().toString(), publish));
        styleLegacyButton(publish, videoId > 0);
        actions.addView(publish, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actions, host.withTop(10));
        forwardStatus = host.text(videoId > 0 ? "转发状态：可复制本地文案，也可以发布一条服务端动态。" : "转发状态：这条视频缺少 videoId，只允许本地复制，不会写服务端。", 13, Color.rgb(0xaa, 0xaa, 0xaa), false);
        forwardStatus.setPadding(0, host.dp(8), 0, 0);
        host.content().addView(forwardStatus, host.full());
        LinearLayout navActions = new LinearLayout(activity);
        navActions.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(activity);
        back.setText("返回视频");
        // Goes back to the open video when its index is still valid, otherwise reloads the feed.
        back.setOnClickListener(v -> {
            if (hasVideoAt(currentVideoIndex)) showVideoDetail(currentVideoIndex);
            else showVideos();
        });
        styleLegacyButton(back, false);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        backParams.setMargins(0, 0, host.dp(8), 0);
        navActions.addView(back, backParams);
        Button commentLink = new Button(activity);
        commentLink.setText("查看评论");
        commentLink.setOnClickListener(v -> showVideoComments(video));
        styleLegacyButton(commentLink, false);
        navActions.addView(commentLink, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(navActions, host.withTop(10));
    }

    /**
     * Fixed share block of title, author, derived type and id. Entries without a server id show a
     * local-content label in place of the id.
     */
    private String videoShareText(JSONObject video) {
        String title = host.fallback(video.optString("title"), "短视频");
        String author = videoAuthor(video);
        int videoId = video.optInt("videoId");
        return "【寻球短视频】" + title + "\n作者：" + author + "\n类型：" + videoType(video) + "\n视频 ID：" + (videoId > 0 ? videoId : "本地内容");
    }

    /**
     * A blank edit becomes a default line with the title. The share block is appended after an
     * empty line either way.
     */
    private String buildForwardText(JSONObject video, String edited, String fallbackText) {
        String text = edited == null ? "" : edited.trim();
        if (text.isEmpty()) text = "转发这条寻球短视频：" + host.fallback(video.optString("title"), "短视频");
        return text + "\n\n" + fallbackText;
    }

    private void setForwardStatus(String value) {
        if (forwardStatus != null) forwardStatus.setText(value);
    }

    /**
     * Publishes the forward text as a tweet with no extra attachments. The button is re-enabled
     * after any outcome, and the input keeps its text so a failed post can be retried.
     */
    private void publishVideoForward(JSONObject video, String edited, Button publish) {
        if (video.optInt("videoId") <= 0) {
            setForwardStatus("转发状态：这条视频缺少 videoId，只允许本地复制，不会写服务端。");
            return;
        }
        String content = buildForwardText(video, edited, videoShareText(video));
        if (content.trim().isEmpty()) {
            setForwardStatus("转发状态：转发文案为空，未提交。");
            return;
        }
        publish.setEnabled(false);
        publish.setText("发布中...");
        setForwardStatus("转发状态：正在发布转发动态（写服务端）...");
        host.run(() -> ApiClient.publishTweet(host.session(), content, null, null), response -> {
            publish.setEnabled(true);
            publish.setText("发布转发动态（写服务端）");
            if (!ApiClient.isSuccess(response)) {
                setForwardStatus("转发状态：发布失败，文案已保留。\n" + ApiClient.messageOf(response, "服务端未确认发布成功"));
                return;
            }
            setForwardStatus("转发状态：发布成功，动态已写入服务端；可返回视频或到动态列表查看。");
            host.toast(ApiClient.messageOf(response, "转发动态发布成功"));
        }, error -> {
            publish.setEnabled(true);
            publish.setText("发布转发动态（写服务端）");
            setForwardStatus("转发状态：发布失败，文案已保留。\n" + error);
        });
    }

    /**
     * Small dark-green button used by the failure view.
     */
    private Button compactActionButton(String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(Color.rgb(0xd1, 0xfa, 0xe5));
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        int fill = Color.rgb(0x0f, 0x24, 0x18);
        button.setBackground(UiKit.rounded(activity, fill, 8, Color.argb(96, 134, 239, 172)));
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        return button;
    }

    /**
     * Translucent round button used in the overlay's top bar and for the list button.
     */
    private Button pillButton(String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        int fill = Color.argb(168, 15, 36, 24);
        button.setBackground(UiKit.rounded(activity, fill, 40, Color.argb(80, 255, 255, 255)));
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        return button;
    }

    /**
     * Round rail button with fixed 54×44dp params and 3dp spacing. A positive count goes on a
     * second line; for example "评论" with 12 comments shows as two lines ending in 12.
     */
    private Button railButton(String text, int count, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(count > 0 ? text + "\n" + count : text);
        button.setTextSize(10);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        int fill = Color.argb(168, 15, 36, 24);
        button.setBackground(UiKit.rounded(activity, fill, 40, Color.argb(80, 255, 255, 255)));
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(host.dp(54), host.dp(44));
        params.setMargins(0, host.dp(3), 0, host.dp(3));
        button.setLayoutParams(params);
        return button;
    }

    private void focusCommentInput() {
        if (hasVideoAt(currentVideoIndex)) {
            showVideoComments(currentVideos.optJSONObject(currentVideoIndex));
            return;
        }
        if (activeVideo != null) {
            showVideoComments(activeVideo);
            return;
        }
        setVideoStatus("视频状态：当前没有可打开的评论区。");
        host.toast("当前没有可打开的评论区");
    }

    // Short tap pairs are a double-tap like; right swipe opens the author; vertical swipes switch videos.
    private boolean handleVideoSwipe(MotionEvent event) {
        // ACTION_DOWN records the start point and time. Returning true keeps the later events of
        // this gesture coming to the stage.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getY();
            touchStartX = event.getX();
            touchStartAt = System.currentTimeMillis();
            return true;
        }
        // Moves and other actions are not acted on; only the lift decides what the gesture was.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float dy = event.getY() - touchStartY;
        float dx = event.getX() - touchStartX;
        float absDx = Math.abs(dx);
        float absDy = Math.abs(dy);
        long duration = System.currentTimeMillis() - touchStartAt;
        // A tap moves less than 28dp in under 280ms. It becomes a double tap when the previous tap
        // was under 360ms earlier and within 48dp. For example, taps at 1000ms (100,500) and
        // 1250ms (110,510) are 250ms and about 14px apart, so they like the video.
        if (Math.max(absDx, absDy) < host.dp(28) && duration < 280) {
            long now = System.currentTimeMillis();
            float tapDx = event.getX() - lastTapX;
            float tapDy = event.getY() - lastTapY;
            if (now - lastTapAt < 360 && Math.hypot(tapDx, tapDy) < host.dp(48)) {
                // Resetting lastTapAt means a third quick tap starts a new pair instead of liking
                // again.
                lastTapAt = 0;
                likeCurrentVideoFromDoubleTap();
                return true;
            }
            lastTapAt = now;
            lastTapX = event.getX();
            lastTapY = event.getY();
            return true;
        }
        // A right swipe needs more than 110dp to the right, at least 1.55× more horizontal than
        // vertical movement, and less than 900ms. Left swipes are not matched here. At density 3,
        // dx 400 with dy 200 passes (400 > 330 and 400 > 310).
        if (dx > host.dp(110) && absDx > absDy * 1.55f && duration < 900) {
            if (hasVideoAt(currentVideoIndex)) openVideoAuthor(currentVideos.optJSONObject(currentVideoIndex));
            else if (activeVideo != null) openVideoAuthor(activeVideo);
            else setVideoStatus("视频状态：当前视频缺少作者信息，不能打开作者主页。");
            return true;
        }
        // A vertical swipe needs more than 105dp and 1.25× more vertical than horizontal movement,
        // with no time limit. Up (negative dy) moves to the next video and down to the previous
        // one.
        if (absDy > host.dp(105) && absDy > absDx * 1.25f) {
            switchVideo(dy < 0 ? 1 : -1);
            return true;
        }
        // A long movement that fits no rule only shows a hint. Shorter unmatched movements are
        // ignored without a message.
        if (Math.max(absDx, absDy) > host.dp(70)) {
            setVideoStatus("视频状态：滑动方向不够明确，未切换视频；上/下滑切换，右滑进入作者主页。");
        }
        return true;
    }

    /**
     * Double tap only adds a like. If the video is already liked it just tells the user to use the
     * rail button. It targets the video at the current index, or activeVideo, and passes the rail
     * button so the rail shows the new state.
     */
    private void likeCurrentVideoFromDoubleTap() {
        JSONObject video = hasVideoAt(currentVideoIndex) ? currentVideos.optJSONObject(currentVideoIndex) : activeVideo;
        if (video == null) {
            setVideoStatus("当前没有可点赞的视频。");
            return;
        }
        if (video.optInt("praised") > 0) {
            setVideoStatus("已经点赞过了，可点右侧按钮取消。");
            return;
        }
        setVideoStatus("双击点赞中...");
        praiseVideo(video, activeLikeButton, true);
    }

    /**
     * Public way back from a profile page to the video that was open before it.
     */
    public void showCurrentVideoFromProfile() {
        returnToCurrentVideo();
    }

    /**
     * Tries the current index first, then the snapshot taken when the detail page last opened,
     * restoring it as currentVideos. It reloads the feed only when neither still points at a real
     * entry. The snapshot matters because addVideoList, used by other pages, replaces
     * currentVideos and sets the index to -1.
     */
    private void returnToCurrentVideo() {
        if (hasVideoAt(currentVideoIndex)) {
            showVideoDetail(currentVideoIndex);
            return;
        }
        if (returnVideos != null && returnVideoIndex >= 0 && returnVideoIndex < returnVideos.length() && returnVideos.optJSONObject(returnVideoIndex) != null) {
            currentVideos = returnVideos;
            showVideoDetail(returnVideoIndex);
            return;
        }
        showVideos();
    }

    /**
     * True only for an in-range index whose entry is a JSON object. Most navigation checks it
     * before indexing currentVideos.
     */
    private boolean hasVideoAt(int index) {
        return currentVideos != null && index >= 0 && index < currentVideos.length() && currentVideos.optJSONObject(index) != null;
    }

    /**
     * Moves by delta from the current index without wrapping. Past either end it only shows a
     * status and a toast.
     */
    private void switchVideo(int delta) {
        int target = currentVideoIndex + delta;
        if (!hasVideoAt(target)) {
            setVideoStatus(delta > 0 ? "视频状态：已经是最后一条，可返回列表继续筛选。" : "视频状态：已经是第一条，可下滑或点下一条继续浏览。");
            host.toast(delta > 0 ? "已经是最后一条" : "已经是第一条");
            return;
        }
        showVideoDetail(target);
    }

    private void praiseVideo(JSONObject video, Button like) {
        praiseVideo(video, like, false);
    }

    /**
     * Toggles the like for entries with a server id: a current praised flag means unlike. The
     * passed button, which may be null for double tap, is disabled until the reply. On success the
     * local flag and count are updated and both the passed button and the rail button, if
     * different, are restyled. Failures re-enable the button and report through status and toast.
     */
    private void praiseVideo(JSONObject video, Button like, boolean fromOverlay) {
        if (video.optInt("videoId") <= 0) {
            setVideoStatus("视频状态：这条视频缺少 videoId，不能提交点赞。");
            host.toast("这条视频缺少 ID，暂时不能点赞");
            return;
        }
        boolean cancel = video.optInt("praised") > 0;
        if (like != null) like.setEnabled(false);
        setVideoStatus(cancel ? "正在取消点赞..." : "正在点赞...");
        host.run(() -> ApiClient.praiseVideo(host.session(), video.optInt("videoId"), cancel), response -> {
            if (!ApiClient.isSuccess(response)) {
                if (like != null) like.setEnabled(true);
                String failed = ApiClient.messageOf(response, "服务端未确认点赞成功");
                setVideoStatus("点赞失败，播放不中断：" + failed);
                host.toast("点赞失败：" + failed);
                return;
            }
            applyVideoPraiseState(video, cancel);
            updateLikeButton(like, video);
            if (activeLikeButton != null && activeLikeButton != like) updateLikeButton(activeLikeButton, video);
            setVideoStatus(cancel ? "已取消点赞，视频继续播放。" : "已点赞，视频继续播放。");
        }, error -> {
            if (like != null) like.setEnabled(true);
            setVideoStatus("点赞失败，播放不中断：" + error);
            host.toast("点赞失败：" + error);
        });
    }

    /**
     * Re-enables the button and shows the current state. The rail button gets the overlay look
     * with the count on a second line. Any other button gets the flat style with a plain
     * liked/like label and no count.
     */
    private void updateLikeButton(Button like, JSONObject video) {
        if (like == null || video == null) return;
        like.setEnabled(true);
        boolean active = video.optInt("praised") > 0;
        int count = video.optInt("praiseCount");
        String base = active ? "已赞" : "赞";
        like.setText(count > 0 ? base + "\n" + count : base);
        if (like == activeLikeButton) {
            int fill = Color.argb(188, 15, 36, 24);
            like.setTextColor(active ? 0xff16a34a : Color.WHITE);
            like.setBackground(UiKit.rounded(activity, fill, 40, Color.argb(active ? 160 : 80, 246, 196, 61)));
            like.setBackgroundTintList(ColorStateList.valueOf(fill));
        } else {
            styleLegacyButton(like, active);
            like.setText(active ? "已赞" : "点赞");
        }
    }

    /**
     * Updates the cached row after a confirmed change. A stored negative count counts as 0, and
     * the result never drops below 0. For example, 3 on unlike becomes 2, and 0 on unlike stays 0.
     */
    private void applyVideoPraiseState(JSONObject video, boolean cancel) {
        try {
            int count = Math.max(0, video.optInt("praiseCount"));
            video.put("praised", cancel ? 0 : 1);
            video.put("praiseCount", Math.max(0, count + (cancel ? -1 : 1)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Refuses rows without an author id, and refuses the user's own videos by comparing with the
     * session id. The button shows a pending label during the request. A server message saying the
     * follow already exists counts as success, and then the button stays disabled with the
     * followed label.
     */
    private void followAuthor(JSONObject video, Button button) {
        int authorId = authorId(video);
        int myId = parseUserId(host.session().userId);
        if (authorId <= 0) {
            setVideoStatus("视频状态：这条视频没有返回作者 ID，不能进入关注流程。");
            host.toast("暂时无法识别作者");
            return;
        }
        if (authorId == myId) {
            setVideoStatus("视频状态：这是你自己的视频，不能关注自己。");
            host.toast("这是你自己的视频");
            return;
        }
        button.setEnabled(false);
        button.setText("关注中");
        setVideoStatus("视频状态：正在关注作者 " + videoAuthor(video) + "...");
        host.run(() -> ApiClient.followUser(host.session(), authorId), response -> {
            String msg = ApiClient.messageOf(response, "关注完成");
            // Duplicate follows are recognised only by words in the server message, not by a
            // status code.
            boolean duplicated = msg.contains("重复") || msg.contains("已关注");
            if (ApiClient.isSuccess(response) || duplicated) {
                button.setText("已关注");
                setVideoStatus("视频状态：" + videoAuthor(video) + "：" + msg);
                host.toast(videoAuthor(video) + "：" + msg);
            } else {
                button.setEnabled(true);
                button.setText("关注作者");
                setVideoStatus("视频状态：关注失败，可稍后重试。\n" + msg);
                host.toast("关注失败：" + msg);
            }
        }, error -> {
            button.setEnabled(true);
            button.setText("关注作者");
            setVideoStatus("视频状态：关注失败，可稍后重试。\n" + error);
            host.toast("关注失败：" + error);
        });
    }

    /**
     * Opens the author's profile when the row carries a positive author id. Otherwise it explains
     * the problem on its own page rather than opening a profile for id 0.
     */
    private void openVideoAuthor(JSONObject video) {
        int authorId = authorId(video);
        if (authorId <= 0) {
            setVideoStatus("视频状态：这条视频没有返回作者 ID，暂时不能打开作者主页。");
            host.toast("暂时无法识别作者");
            showVideoAuthorMissing(video);
            return;
        }
        host.showUserProfile(authorId, videoAuthor(video));
    }

    /**
     * Explains why the profile could not open and offers the feed. It also offers the open video
     * when the current index is still valid.
     */
    private void showVideoAuthorMissing(JSONObject video) {
        host.setHeader("作者主页", "缺少用户 ID");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.content().addView(legacyInfoCard("无法打开作者主页", "这条视频没有返回有效的作者 ID，因此不会误跳到空白个人页。\n视频：" + host.fallback(video.optString("title"), "短视频") + "\n作者字段：" + videoAuthor(video)), host.full());
        host.content().addView(videoPageButton("返回视频流", v -> showVideos(), true), host.withTop(10));
        if (hasVideoAt(currentVideoIndex)) {
            host.content().addView(videoPageButton("返回当前视频", v -> showVideoDetail(currentVideoIndex), false), host.withTop(8));
        }
    }

    private void showFullscreenSafe(JSONObject video, int realWidth, int realHeight) {
        host.setHeader("全屏观看", "安全预览");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        host.content().addView(legacyInfoCard("全屏观看安全预览", "视频：" + host.fallback(video.optString("title"), "短视频") + "\n尺寸：" + safeDimension(realWidth) + " x " + safeDimension(realHeight) + "\n当前版本只恢复全屏入口和状态说明，不锁定系统方向，不强制横竖屏旋转，不拉起外部播放器。"), host.full());
        host.content().addView(legacyInfoCard("后续接入边界", "下一阶段如要做真正全屏，可改为 Activity 级方向控制或 TextureView 播放器；本轮先解决横屏视频不被拉伸、竖屏视频不被压扁。"), host.full());
        if (hasVideoAt(currentVideoIndex)) host.content().addView(videoPageButton("返回当前视频", v -> showVideoDetail(currentVideoIndex), true), host.withTop(10));
        host.content().addView(videoPageButton("返回视频流", v -> showVideos(), false), host.withTop(8));
    }

    /**
     * Plain button with the flat style; strong picks the active look.
     */
    private Button videoPageButton(String text, View.OnClickListener listener, boolean strong) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        styleLegacyButton(button, strong);
        return button;
    }

    /**
     * Stores the text first so an overlay built later shows it, then updates whichever status
     * views currently exist.
     */
    private void setVideoStatus(String value) {
        videoStatusText = value;
        if (videoStatus != null) videoStatus.setText(value);
        if (videoOverlayStatus != null) videoOverlayStatus.setText(value);
    }

    /**
     * Missing counts show as 0 because optInt defaults to 0.
     */
    private String videoStats(JSONObject video) {
        return "播放 " + video.optInt("playTimes") + "  赞 " + video.optInt("praiseCount") + "  评论 " + video.optInt("commentCount");
    }

    /**
     * Server rows name the author under different keys. The first non-blank one wins, otherwise a
     * generic user label is shown.
     */
    private String videoAuthor(JSONObject video) {
        return host.fallback(firstString(video, "userName", "nickName", "authorName"), "用户");
    }

    /**
     * First positive id among the known key names. 0 means no usable author, and callers check for
     * that.
     */
    private int authorId(JSONObject video) {
        return firstInt(video, "userId", "createUserId", "usersId", "authorId");
    }

    /**
     * Defaults to 自由球员. matchesFilter compares against this exact default to decide team
     * membership.
     */
    private String videoTeam(JSONObject video) {
        return host.fallback(firstString(video, "teamName", "userMainTeamName", "mainTeamName"), "自由球员");
    }

    /**
     * Derives a label from keywords in title and description. The first rule that matches wins, so
     * order matters: the sample "官方测试：足球训练停格集锦" contains both 训练 and 集锦 and is labelled 比赛集锦.
     */
    private String videoType(JSONObject video) {
        String text = video.optString("title", "") + " " + video.optString("tweetsContent", "");
        if (text.contains("集锦")) return "比赛集锦";
        if (text.contains("训练") || text.contains("热身") || text.contains("传接")) return "训练片段";
        if (text.contains("球队招募") || text.contains("招募") || text.contains("球队")) return "球队招募";
        if (text.contains("约球") || text.contains("交友") || text.contains("小场") || text.contains("夜场")) return "交友约球";
        if (text.contains("场地体验") || text.contains("场地")) return "场地体验";
        return "短视频";
    }

    /**
     * Returns the first trimmed value that is neither blank nor the literal text "null", which is
     * how a JSON null can come back from optString. A null row gives an empty string.
     */
    private String firstString(JSONObject item, String... keys) {
        if (item == null) return "";
        for (String key : keys) {
            String value = item.optString(key, "");
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) return value.trim();
        }
        return "";
    }

    /**
     * Skips missing keys, non-numeric values and values of zero or less, which optInt turns into 0
     * or leaves as is. The first positive value wins, and 0 means none was found.
     */
    private int firstInt(JSONObject item, String... keys) {
        if (item == null) return 0;
        for (String key : keys) {
            if (item.has(key)) {
                int value = item.optInt(key);
                if (value > 0) return value;
            }
        }
        return 0;
    }

    /**
     * Trims and parses the id. Null, blank or non-numeric input gives 0, which can never equal a
     * valid author id.
     */
    private int parseUserId(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
