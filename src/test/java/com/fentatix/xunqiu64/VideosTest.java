/*
 * Drives the video screen through synthesised touch gestures and buttons, checking the screen text
 * and the server's video records through ApiClient. openFeed brings each test to the unfiltered
 * list with FIRST showing; video(id) finds one video in the server's list; swipe replays a finger
 * drag relative to the player's parent view. The tests cover vertical swipes between videos, a
 * horizontal swipe to the author's page, double-tap likes and play counting, the like toggle,
 * comments, forwarding as a tweet, and publishing a clip with a custom cover. Media metadata comes
 * from Robolectric's ShadowMediaMetadataRetriever, registered for the picked file before it is
 * chosen.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.fentatix.xunqiu64.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The video feed, its gestures, likes, comments, forwarding and publishing. */
public class VideosTest extends AppTestBase {
    private static final String FIRST = "比赛集锦：三脚配合破门";
    private static final String SECOND = "训练片段：控球热身与传接";

    private void openFeed() {
        loggedIn();
        tap("视频");
        // The first onboarding interest, 约球活动, opens the feed on the 约球 filter.
        waitForText("夜场约球：一脚出球练习");
        // Switching to the list and choosing 全部 clears the 约球 filter so FIRST heads the feed.
        tap("列表");
        waitForText("列表 / 筛选");
        tap("全部");
        waitForText(FIRST);
    }

    private JSONObject video(int id) throws Exception {
        JSONArray videos = ApiClient.getVideos(activity.session(), 30).getJSONArray("datas");
        // The loop has no bound: if the id is absent, getJSONObject throws a JSONException once
        // the index passes the end, failing the test.
        for (int i = 0; ; i++) if (videos.getJSONObject(i).getInt("videoId") == id) return videos.getJSONObject(i);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go through the activity's dispatchTouchEvent, so the window's own gesture
        // handling sees them; down time and event time are both now, metaState 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger on the window, in the stage's own coordinates: down, ten moves, up. */
    private void swipe(float x1, float y1, float x2, float y2) {
        // The parent's window position turns stage coordinates into window coordinates.
        int[] at = new int[2];
        ((View) first(VideoView.class).getParent()).getLocationInWindow(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1);
        // Moves are evenly spaced: swipe(200, 250, 200, 40) steps y by -21 each time, 229, 208 and
        // so on down to 40.
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, at[0] + x1 + (x2 - x1) * i / 10, at[1] + y1 + (y2 - y1) * i / 10);
        touch(MotionEvent.ACTION_UP, at[0] + x2, at[1] + y2);
        idle();
    }

    @Test
    public void swipesMoveThroughTheFeedAndOpenTheAuthor() {
        openFeed();
        // An upward drag of 210 pixels advances to the second video; the opposite drag goes back.
        swipe(200, 250, 200, 40);
        waitForText(SECOND);
        swipe(200, 40, 200, 250);
        waitForText(FIRST);
        swipe(200, 40, 200, 250);
        // Dragging back again at the first video only shows a toast.
        assertEquals("已经是第一条", lastToast());
        // A mostly sideways drag of 250 pixels opens the author's player page.
        swipe(50, 150, 300, 160);
        waitForText("球员主页");
        waitForText("只管进球。");
    }

    @Test
    public void aDoubleTapLikesAndPlayingCountsAPlay() throws Exception {
        openFeed();
        swipe(200, 250, 200, 40);
        waitForText(SECOND);
        // A swipe with equal start and end is a tap; two in a row form the double tap that likes
        // the video.
        swipe(200, 150, 200, 150);
        swipe(200, 150, 200, 150);
        waitForText("已赞\n2");
        assertEquals(1, video(603).getInt("praised"));
        // Invoking the VideoView's registered OnPreparedListener runs the app's on-prepared
        // handling, after which the server's play count is expected to reach 38.
        shadowOf(first(VideoView.class)).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitUntil("the play count", () -> {
            try {
                return video(603).getInt("playTimes") == 38;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theLikeButtonTogglesOnTheServer() throws Exception {
        openFeed();
        // FIRST starts liked with 2 praises; tapping unlikes it to 1 and tapping again restores
        // both the label and the server flag.
        tap("已赞\n2");
        waitForText("赞\n1");
        assertEquals(0, video(601).getInt("praised"));
        tap("赞\n1");
        waitForText("已赞\n2");
        assertEquals(1, video(601).getInt("praised"));
    }

    @Test
    public void commentsListAndWritingOne() {
        openFeed();
        tap("评论\n1");
        waitForText("这个配合练了一个月！");
        // The first tap on 评论 opens the composer naming the author; a second tap with an empty box
        // is refused.
        tap("评论");
        waitForText("正在给 林远航 的视频发表评论。");
        tap("评论");
        waitForText("评论不能为空，未提交。");
        type("友善评论，文明发言", "好球！");
        tap("评论");
        waitForText("评论 2");
        waitForText("好球！");
    }

    @Test
    public void forwardCopiesOrPublishesATweet() throws Exception {
        openFeed();
        tap("转发");
        waitForText("转发预览");
        // Copying only fills the clipboard; the next button writes a tweet to the server.
        tap("复制转发文案（本地）");
        assertTrue(clipboard().startsWith("转发这条寻球短视频：\n" + FIRST));
        tap("发布转发动态（写服务端）");
        waitForText("转发状态：发布成功");
        String content = ApiClient.getNewestTweets(activity.session(), 1).getJSONArray("datas").getJSONObject(0).getString("content");
        assertTrue(content.contains("【寻球短视频】" + FIRST));
    }

    @Test
    public void publishesAShortVideoWithItsOwnCover() throws Exception {
        openFeed();
        tap("列表");
        waitForText("发布短视频");
        tap("发布短视频");
        waitForText("尚未选择视频");
        tap("提交短视频");
        // Submitting with no clip chosen stops at a toast.
        assertEquals("请先选择视频", lastToast());

        File clip = File.createTempFile("clip", ".mp4");
        byte[] bytes = new byte[40 * 1024];
        // 40 KB of seeded random bytes gives the 40.0 KB shown below; the bytes are not a real
        // video, so the duration and frame are registered on the shadow retriever.
        new Random(7).nextBytes(bytes);
        Files.write(clip.toPath(), bytes);
        DataSource source = DataSource.toDataSource(activity, Uri.fromFile(clip));
        // 12000 ms is shown as 12 秒 and stored as a videoLength of 12.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        tap("选择视频");
        pickFile(clip);
        waitForText(clip.getName() + "（40.0 KB，12 秒）");
        // Without a chosen cover, the cover is not custom.
        assertFalse(activity.selectedVideoCoverCustom());

        File cover = File.createTempFile("cover", ".png");
        // REPLACE_EXISTING is needed because createTempFile has already created the target file.
        Files.copy(new File("src/main/res/drawable/pic_personal_top.png").toPath(), cover.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        tap("自选封面");
        pickFile(cover);
        // Cover selection completes asynchronously, so the test polls for it.
        waitUntil("the cover", () -> activity.selectedVideoCoverCustom());

        tap("训练");
        type("短视频标题", "门前抢点练习");
        tap("提交短视频");
        waitForText("封面：自定义图片封面");
        // The progress bar is grabbed before upload so its final value can be checked afterwards.
        ProgressBar progress = first(ProgressBar.class);
        tap("确认上传训练");
        waitForText("训练发布完成");
        assertEquals(100, progress.getProgress());

        JSONObject mine = ApiClient.getMyVideos(activity.session(), 1).getJSONArray("datas").getJSONObject(0);
        assertEquals("门前抢点练习", mine.getString("title"));
        // The chosen category 训练 comes back in tweetsContent.
        assertEquals("训练", mine.getString("tweetsContent"));
        assertEquals(12, mine.getInt("videoLength"));
        // The stored cover has the same byte length as the chosen PNG.
        try (java.io.InputStream in = new java.net.URL(ApiClient.normalizeMediaUrl(mine.getString("picUrl"))).openStream()) {
            assertEquals(cover.length(), in.readAllBytes().length);
        }
    }
}
