/*
 * Covers the pitch pages reached from discover: keyword search, the favorites filter and toggle,
 * the detail with its map page, and uploading a pitch with a photo. openPitches logs in and waits
 * for the list. Each search adds a results block, and results reads only the newest one. The
 * refusal test relies on restartStub causing the server to refuse the favorite. The upload test
 * reads the new pitch back through ApiClient and then checks that the picked photo is not carried
 * into the next tweet.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentatix.xunqiu64.net.ApiClient;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The pitch list, search, favorites, detail, upload and map page. */
public class PitchesTest extends AppTestBase {
    private void openPitches() {
        loggedIn();
        tap("发现");
        tap("球场");
        waitForText("朝阳夜场球场");
    }

    /** Each search appends its results below the list. */
    private String results() {
        String screen = screenText();
        // lastIndexOf picks the newest block, so a second search is judged only by its own
        // results. With no block on screen, the index is -1 and substring throws.
        return screen.substring(screen.lastIndexOf("搜索结果"));
    }

    @Test
    public void searchMatchesNameAddressAreaAndDescription() {
        openPitches();
        // This area keyword matches one pitch by its location and misses the pitch listed first.
        type("搜索球场、区域或关键词", "南岸");
        tap("搜索");
        waitForText("搜索结果");
        assertTrue(results().contains("滨江七人制足球公园"));
        assertFalse(results().contains("朝阳夜场球场"));
        type("搜索球场、区域或关键词", "预约");
        tap("搜索");
        // waitUntil is needed here because the first block is already on screen, and waitForText
        // would pass before the new block arrives.
        waitUntil("the second search", () -> results().contains("大学城周末球场"));
        assertFalse(results().contains("滨江七人制足球公园"));
    }

    @Test
    public void favoritesToggleFromTheDetailPage() {
        openPitches();
        // The favorites filter at first shows only the seeded favorite.
        tap("收藏");
        waitForText("滨江七人制足球公园");
        assertFalse(screenText().contains("寻球五人制训练场"));
        tap("返回球场列表");
        waitForText("寻球五人制训练场");
        tapIn("寻球五人制训练场", "详情");
        // Before the toggle, the detail reports this pitch as not a favorite.
        waitForText("是否收藏：否");
        tap("收藏");
        waitUntil("favorite", () -> "收藏成功".equals(lastToast()));
        tap("地图/导航安全页");
        waitForText("地址：重庆 江北区 观音桥商圈");
        tap("返回球场列表");
        tap("收藏");
        waitForText("寻球五人制训练场");
        tapIn("寻球五人制训练场", "取消收藏");
        waitUntil("unfavorite", () -> "已取消收藏".equals(lastToast()));
    }

    @Test
    public void aRefusedFavoriteKeepsTheLabel() throws Exception {
        openPitches();
        restartStub();
        tapIn("寻球五人制训练场", "收藏");
        waitUntil("the refusal", () -> "操作失败：登录已失效，请重新登录".equals(lastToast()));
        // After the refusal, the favorite label must still be found next to the pitch.
        near("寻球五人制训练场", "收藏");
    }

    @Test
    public void uploadsAPitchAndRefusesOneWithoutAName() throws Exception {
        openPitches();
        tap("上传");
        type("球场名称", "");
        tap("提交文字资料（写服务端）");
        // The toast is read at once with no wait, so an empty name is refused before anything is
        // sent.
        assertEquals("请填写球场名称和地址", lastToast());
        File photo = File.createTempFile("pitch", ".png");
        // The drawable is copied from the source tree into a temp file so the picker gets a real
        // image. The relative path needs the module directory as the working directory.
        Files.copy(new File("src/main/res/drawable/bg_team.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        tap("选择球场照片");
        pickFile(photo);
        // The picked file's name followed by an opening bracket shows the photo was accepted.
        waitForText(photo.getName() + "（");
        type("球场名称", "鸿恩寺笼式球场");
        tap("提交文字资料（写服务端）");
        waitForText("球场已提交");
        tap("返回列表");
        waitForText("鸿恩寺笼式球场");
        JSONObject pitch = ApiClient.searchPitches(activity.session(), "鸿恩寺", 30).getJSONArray("datas").getJSONObject(0);
        // The location was never typed, so it comes from the form's prefilled address, and the
        // uploader is the logged-in seed user.
        assertEquals("重庆 江北区测试路 18 号", pitch.getString("location"));
        assertEquals("潘文辉", pitch.getString("uploaderName"));
        // The photo stays on the pitch page: a text tweet published next carries no image.
        activity.showPublish();
        waitForText("未选择图片");
        type("说点和足球有关的事", "新球场不错");
        tap("发布");
        waitForText("动态发布完成");
        assertEquals("", ApiClient.getNewestTweets(activity.session(), 1).getJSONArray("datas").getJSONObject(0).getString("imgUrl"));
    }
}
