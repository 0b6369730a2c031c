/*
 * Drives the logged-in app through its tweet screens and checks both the rendered screen text and
 * what the server returns through ApiClient. Four seeded tweet contents are the fixtures: the
 * tests find cards by their text and compare their order across the feed tabs. The tests also
 * cover publishing text and image-only tweets, praise and comments on the detail page, the share
 * text, and following an author. newestTweet reads the head of the server's newest feed, so a
 * publish is confirmed on the server and not only on screen.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.fentatix.xunqiu64.net.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The feeds, publishing, the detail page, sharing and following an author. */
public class TweetsTest extends AppTestBase {
    /**
     * Contents of the seeded tweets; the comment and share checks tie T501 and T503 to the server
     * ids 501 and 503.
     */
    private static final String T501 = "周四晚 8 点约球，观音桥球场缺一名前锋。";
    private static final String T502 = "今天的集锦：两脚传递打穿防线。";
    private static final String T503 = "北京夜舟联队招募门将，周末夜场。";
    private static final String T504 = "山城飞鹰FC 本周训练照常进行。";

    private JSONObject newestTweet() throws Exception {
        // Reads the server's reply directly, taking element 0 of its datas array.
        return ApiClient.getNewestTweets(activity.session(), 1).getJSONArray("datas").getJSONObject(0);
    }

    private void assertOrder(String... tweets) {
        String screen = screenText();
        // Checks each adjacent pair by first position in the screen text; for (a, b, c) it asserts
        // a before b, then b before c.
        for (int i = 0; i + 1 < tweets.length; i++) assertTrue(screen.indexOf(tweets[i]) < screen.indexOf(tweets[i + 1]));
    }

    @Test
    public void theFourFeedsRankAndFilterTheTweets() {
        loggedIn();
        activity.showTweets(true);
        waitForText(T501);
        // The opening feed puts T504 above T501 above T502 and leaves T503 out.
        assertOrder(T504, T501, T502);
        assertFalse(screenText().contains(T503));
        tap("最新");
        waitForText(T503);
        // The 最新 tab shows all four tweets, T504 still first.
        assertOrder(T504, T503, T502, T501);
        tap("同城");
        waitForText(T501);
        // The 同城 tab keeps T501 but drops T504.
        assertFalse(screenText().contains(T504));
        tap("关注");
        waitForText(T502);
        // The 关注 tab keeps T502 but drops T503.
        assertFalse(screenText().contains(T503));
    }

    @Test
    public void aPublishedTweetHeadsTheNewestFeed() throws Exception {
        loggedIn();
        activity.showTweets(false);
        waitForText(T504);
        tapImage(R.drawable.icon_dyanmic_release);
        tap("发布");
        // With neither text nor picture, publishing stops at a toast.
        assertEquals("内容或图片至少填写一个", lastToast());
        type("说点和足球有关的事", "周六下午补一场小场");
        tap("发布");
        waitForText("动态发布完成");
        assertEquals("周六下午补一场小场", newestTweet().getString("content"));
        tap("看最新动态");
        waitForText("周六下午补一场小场");
        // The new tweet lands above T504, which headed the newest feed before.
        assertOrder("周六下午补一场小场", T504);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageAloneCanBePublished() throws Exception {
        loggedIn();
        activity.showPublish();
        File picture = File.createTempFile("pitch", ".png");
        // An 8x8 PNG filled with green, so the rendered card can later be recognised by one
        // pixel's colour.
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap("选择图片");
        pickFile(picture);
        // The file name followed by a full-width parenthesis appears once the picture is selected.
        waitForText(picture.getName() + "（");
        tap("发布");
        waitForText("动态发布完成");
        String url = ApiClient.normalizeMediaUrl(newestTweet().getString("imgUrl"));
        // Downloading the server's copy and comparing its byte length checks that the upload kept
        // the whole file.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals(picture.length(), in.readAllBytes().length);
        }
        // Publishing clears the selected image.
        assertEquals(null, activity.selectedImage());
        // The card shows the picture the server holds, not a bundled drawable.
        tap("看最新动态");
        waitUntil("the tweet's picture", () -> all(ImageView.class).stream().anyMatch(image -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == Color.GREEN));
    }

    @Test
    public void theDetailTogglesPraiseAndSendsComments() throws Exception {
        loggedIn();
        activity.showTweets(false);
        waitForText(T501);
        tap(T501);
        waitForText("我可以来踢前锋！");
        // Tapping the praise count 2 raises it to 3; tapping 3 drops it back, so praise toggles.
        tap("2");
        waitForText("赞 3  评论 1");
        tap("3");
        waitForText("赞 2  评论 1");
        tap("发送评论");
        // An empty comment is refused with a toast.
        assertEquals("评论不能为空", lastToast());
        type("写评论", "算我一个");
        tap("发送评论");
        waitForText("赞 2  评论 2");
        waitForText("算我一个");
        // The new comment lists below the seeded one.
        assertTrue(screenText().indexOf("算我一个") > screenText().indexOf("我可以来踢前锋！"));
        assertEquals(2, ApiClient.getTweetComments(activity.session(), 501, 30).getJSONArray("datas").length());
    }

    @Test
    public void theSharePageCopiesTheText() {
        loggedIn();
        activity.showTweets(false);
        waitForText(T503);
        tapIn(T503, "分享");
        waitForText("分享预览");
        tap("复制文案");
        // Clipboard text is a bracketed label, the author and a colon, a newline, the content, a
        // newline and the tweet's id line.
        assertEquals("【寻球动态】周沐阳：\n" + T503 + "\n动态 ID：503", clipboard());
        tap("返回详情");
        waitForText("动态详情");
    }

    @Test
    public void followsTheAuthorOfATweet() throws Exception {
        loggedIn();
        activity.showTweets(false);
        waitForText(T503);
        tapIn(T503, "关注");
        // Following is answered asynchronously, so the test polls for the toast.
        waitUntil("follow", () -> "周沐阳：关注成功".equals(lastToast()));
        assertTrue(ApiClient.getFollowing(activity.session(), 10001).toString().contains("周沐阳"));
        tapIn(T504, "关注");
        // T504 belongs to the logged-in user, so its follow button only shows an own-content
        // toast.
        assertEquals("这是你自己的内容", lastToast());
    }
}
