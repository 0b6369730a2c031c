/*
 * Builds the pitch screens by clearing and refilling the host's content layout: a searchable list,
 * saved pitches, a detail page, an address-only map page, and an upload form with its confirmation
 * page. Each screen is built in the calling thread, and network work goes through the Host's
 * loading and run methods, whose callbacks add cards when a JSON reply arrives. Pitch records stay
 * as JSONObject and are read through firstString, firstInt and isFavorite, which try several
 * alternative key names. One pitch object is passed from card to detail to map page, and
 * toggleFavorite writes the new state back into it.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PitchScreen {
    /**
     * Everything the screens need from the surrounding activity: the session, the shared content
     * layout, view factories and the async loaders. PitchScreen keeps no views of its own between
     * screens, so each show method rebuilds from this.
     */
    public interface Host {
        AuthSession session();
        LinearLayout content();
        TextView section(String title);
        LinearLayout.LayoutParams withTop(int top);
        LinearLayout.LayoutParams full();
        LinearLayout card();
        TextView text(String text, int sp, int color, boolean bold);
        View cardText(String title, String body);
        int dp(int value);
        String fallback(String value, String fallback);
        void setHeader(String title, String subtitle);
        void loadJson(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk ok);
        /**
         * The callback receives a layout to add result views to, unlike loadJson, whose callback
         * adds to host.content() directly.
         */
        void loadJsonInto(String label, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot ok);
        void loadImage(ImageView image, String url);
        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> ok, AsyncRunner.Fail fail);
        void toast(String message);
        String onboardingCity();
        void chooseTweetImage();
        void setSelectedImageLabel(TextView label);
        void clearSelectedImage();
    }

    private final Activity activity;
    private final Host host;
    /**
     * Holds the last searched text for the life of this instance, so returning to the list through
     * showPitches refills the box and repeats that search instead of loading the unfiltered list.
     */
    private String lastKeyword = "";

    public PitchScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    public void showPitches() {
        host.setHeader("找球场", "球场列表");
        // Each screen starts by removing all views, so nothing from the previous screen remains,
        // including any pending result slots it had.
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));

        EditText keyword = new EditText(activity);
        keyword.setHint("搜索球场、区域或关键词");
        keyword.setSingleLine(true);
        keyword.setText(lastKeyword);
        UiKit.styleInput(activity, keyword);
        host.content().addView(keyword, host.withTop(10));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
        actions.setBackgroundColor(Color.rgb(45, 45, 45));
        Button search = new Button(activity);
        search.setText("搜索");
        search.setOnClickListener(v -> {
            // The text is trimmed before it is stored, so a box holding only spaces counts as
            // empty and loadPitchList falls back to the plain list call.
            lastKeyword = keyword.getText().toString().trim();
            loadPitchList(lastKeyword);
        });
        styleLegacyButton(search, true);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        searchParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(search, searchParams);

        Button favorites = new Button(activity);
        favorites.setText("收藏");
        favorites.setOnClickListener(v -> loadFavoritePitches());
        styleLegacyButton(favorites, false);
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        favoriteParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(favorites, favoriteParams);

        Button upload = new Button(activity);
        upload.setText("上传");
        upload.setOnClickListener(v -> showUploadPitch());
        styleLegacyButton(upload, false);
        actions.addView(upload, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actions, host.full());

        // The list is requested as soon as the controls are built; on the first visit lastKeyword
        // is empty, so this is the unfiltered request.
        loadPitchList(lastKeyword);
    }

    /**
     * Chooses between the plain list and the search request from the keyword: null or blank (after
     * trimming) uses getPitches, otherwise searchPitches with the trimmed text. Both ask for 30
     * items. The loading label and the section title follow the same test.
     */
    private void loadPitchList(String keyword) {
        host.loadJsonInto(keyword == null || keyword.trim().isEmpty() ? "加载球场列表" : "搜索球场",
                () -> keyword == null || keyword.trim().isEmpty()
                        ? ApiClient.getPitches(host.session(), 30)
                        : ApiClient.searchPitches(host.session(), keyword.trim(), 30),
                (content, res) -> {
            // The reply may hold the array under any of these keys, at top level or inside "data";
            // firstArray returns null when none of them is an array.
            JSONArray pitches = firstArray(res, "datas", "data", "pitches", "list");
            content.addView(host.section(keyword == null || keyword.trim().isEmpty() ? "附近/全部球场" : "搜索结果"));
            if (pitches == null || pitches.length() == 0) {
                // An empty or missing array is not treated as an error: the info card and three
                // built-in sample pitches are shown so the detail and favorite controls can still
                // be used.
                content.addView(legacyInfoCard("服务端暂无球场数据", "接口已返回，但没有可展示的球场。下面展示本地测试样例，用于验证详情和收藏交互。"));
                addFallbackPitches(content);
                return;
            }
            // Caps the cards at 30 even if the server returns more; for a 45-item array only
            // indexes 0 to 29 are drawn.
            int limit = Math.min(pitches.length(), 30);
            for (int i = 0; i < limit; i++) {
                JSONObject pitch = pitches.optJSONObject(i);
                // Entries that are not JSON objects are skipped silently rather than shown as
                // blank cards.
                if (pitch != null) content.addView(pitchCard(pitch, true));
            }
        });
    }

    /**
     * Replaces the list with the saved pitches. The back button is added before the request
     * starts, so it is present even while loading or if the request fails.
     */
    private void loadFavoritePitches() {
        host.setHeader("收藏球场", "我收藏的球场");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        Button back = new Button(activity);
        back.setText("返回球场列表");
        back.setOnClickListener(v -> showPitches());
        styleLegacyButton(back, false);
        host.content().addView(back, host.full());

        host.loadJson("加载收藏球场", () -> ApiClient.getFavoritePitches(host.session()), res -> {
            JSONArray pitches = firstArray(res, "datas", "data", "pitches", "list");
            if (pitches == null || pitches.length() == 0) {
                host.content().addView(legacyInfoCard("暂无收藏", "还没有读取到收藏球场。你可以先在球场列表里点“收藏”，再回到这里验证。"));
                host.content().addView(actionButton("去球场列表收藏", v -> showPitches(), true), host.withTop(8));
                host.content().addView(actionButton("上传一块球场", v -> showUploadPitch(), false), host.withTop(8));
                return;
            }
            // Unlike loadPitchList, no 30-item cap is applied here; every object in the array
            // becomes a card.
            for (int i = 0; i < pitches.length(); i++) {
                JSONObject pitch = pitches.optJSONObject(i);
                if (pitch != null) host.content().addView(pitchCard(pitch, true));
            }
        });
    }

    /**
     * Builds one card from a pitch record: title, image or placeholder, the text block from
     * pitchBody and, when allowFavorite is true, a row with detail and favorite buttons. The list
     * screens pass true; the detail page passes false so its own action row is not doubled.
     */
    private View pitchCard(JSONObject pitch, boolean allowFavorite) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(host.dp(15), host.dp(12), host.dp(15), host.dp(12));
        box.setBackgroundColor(Color.rgb(45, 45, 45));
        // The title is the first non-blank of name, pitchName, title, else the generic label;
        // fallback handles the empty string firstString returns when none match.
        String title = host.fallback(firstString(pitch, "name", "pitchName", "title"), "球场");
        box.addView(host.text(title, 15, Color.rgb(232, 232, 232), false), host.full());

        String imageUrl = ApiClient.normalizeMediaUrl(firstString(pitch, "image", "imgUrl", "pitchImg", "cover", "pic"));
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With an image URL the card reserves 180dp and loads it asynchronously; without one it
        // shows a generated 320x150dp placeholder bitmap at 150dp height, so every card keeps an
        // image area.
        if (!imageUrl.isEmpty()) {
            box.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, host.dp(180)));
            host.loadImage(image, imageUrl);
        } else {
            image.setImageBitmap(UiKit.placeholderBitmap(activity, host.dp(320), host.dp(150), "球场图片待上传"));
            box.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, host.dp(150)));
        }

        TextView body = host.text(pitchBody(pitch), 14, Color.rgb(170, 170, 170), false);
        body.setPadding(0, host.dp(8), 0, 0);
        box.addView(body, host.full());
        if (allowFavorite) {
            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            // The id is read once when the card is built and captured by both click handlers;
            // firstInt yields 0 when no id key exists.
            int pitchId = pitchIdOf(pitch);
            Button detail = new Button(activity);
            detail.setText("详情");
            detail.setOnClickListener(v -> showPitchDetail(pitchId, pitch));
            styleLegacyButton(detail, true);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
            detailParams.setMargins(0, 0, host.dp(8), 0);
            actions.addView(detail, detailParams);

            Button favorite = new Button(activity);
            applyFavoriteLabel(favorite, pitch);
            // A card without a positive id keeps its favorite button visible but disabled;
            // toggleFavorite also rejects such ids, which covers the detail page where the button
            // is not disabled.
            favorite.setEnabled(pitchId > 0);
            // The same pitch object is handed to toggleFavorite, which rewrites its favorite keys
            // after a successful request.
            favorite.setOnClickListener(v -> toggleFavorite(pitchId, pitch, favorite));
            styleLegacyButton(favorite, isFavorite(pitch));
            actions.addView(favorite, new LinearLayout.LayoutParams(0, host.dp(44), 1));
            box.addView(actions, host.withTop(10));
        }

        // The card carries its own layout params with an 8dp bottom gap because callers add it
        // with addView(view) and no params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        box.setLayoutParams(params);
        return box;
    }

    /**
     * Primary buttons get dark text on the yellow fill and border; others get light text on dark
     * grey with a lighter grey border. Padding is zeroed so short labels fit in the 44dp row
     * buttons.
     */
    private void styleLegacyButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(primary ? 0xFF232323 : 0xFFD2D2D2);
        button.setBackground(UiKit.rounded(activity,
                primary ? Color.rgb(246, 196, 61) : Color.rgb(51, 50, 52), 4,
                primary ? Color.rgb(246, 196, 61) : Color.rgb(78, 78, 78)));
    }

    /**
     * Shows the record the user tapped at once, then fetches the server detail into a slot below.
     * The tapped object is kept as "fallback" and is what the favorite and map buttons use, not
     * the fetched detail.
     */
    private void showPitchDetail(int pitchId, JSONObject fallback) {
        host.setHeader("球场详情", "Pitch ID: " + pitchId);
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        String title = host.fallback(firstString(fallback, "name", "pitchName", "title"), "球场");
        host.content().addView(legacyInfoCard(title,
                host.fallback(firstString(fallback, "location", "address", "pitchAddress"), "地址未返回")
                        + "\n查看详情、收藏或返回球场列表。"));
        host.content().addView(pitchCard(fallback, false));
        host.content().addView(legacyInfoCard("球场图片", "详情页会优先展示服务端返回的球场图片；没有图片时显示“球场图片待上传”占位，避免页面空白。"));
        // Without a positive id there is nothing to fetch or favorite, so the page stops after the
        // static cards and offers navigation only.
        if (pitchId <= 0) {
            host.content().addView(legacyInfoCard("无法读取详情", "这条球场没有返回有效 pitchId。"));
            host.content().addView(actionButton("返回球场列表", v -> showPitches(), true), host.withTop(8));
            host.content().addView(actionButton("上传一块球场", v -> showUploadPitch(), false), host.withTop(8));
            return;
        }
        host.content().addView(legacyInfoCard("球场操作", "收藏后会进入我的球场；返回列表可以继续搜索附近场地，或补充新的可踢场地。"));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button favorite = new Button(activity);
        applyFavoriteLabel(favorite, fallback);
        favorite.setOnClickListener(v -> toggleFavorite(pitchId, fallback, favorite));
        styleLegacyButton(favorite, isFavorite(fallback));
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        favoriteParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(favorite, favoriteParams);

        Button back = new Button(activity);
        back.setText("返回列表");
        back.setOnClickListener(v -> showPitches());
        styleLegacyButton(back, false);
        actions.addView(back, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actions, host.withTop(10));

        Button map = new Button(activity);
        map.setText("地图/导航安全页");
        // The same fallback object travels to the map page and back, so favorite changes made here
        // are still reflected after returning.
        map.setOnClickListener(v -> showPitchMapSafe(pitchId, fallback));
        styleLegacyButton(map, false);
        host.content().addView(map, host.withTop(8));

        host.loadJsonInto("加载球场详情", () -> ApiClient.getPitchInfo(host.session(), pitchId), (slot, res) -> {
            // Accepts the detail either wrapped in "data" or as the reply itself; if "data" is
            // missing or not an object, the whole reply is read.
            JSONObject detail = res.optJSONObject("data");
            if (detail == null) detail = res;
            slot.addView(host.section("详情信息"));
            slot.addView(pitchCard(detail, false));
            slot.addView(legacyInfoCard("服务端字段",
                    "是否收藏：" + ((detail.optBoolean("isFavorite") || detail.optInt("isFavorite") == 1) ? "是" : "否") +
                            "\n上传者：" + host.fallback(firstString(detail, "uploaderName", "userName"), "未返回") +
                            "\n更新时间：" + host.fallback(firstString(detail, "updateTime", "createTime"), "未返回")));
        });
    }

    /**
     * Builds the upload form. Fields are created through input(), which appends each to the
     * content layout, so the order of these calls is the order on screen: name, address, city,
     * phone, price, then the description box.
     */
    private void showUploadPitch() {
        host.setHeader("上传球场", "补充小范围测试球场资料");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("补充一块可踢的场",
                "先提交文字资料；图片入口已保留为本地状态，等后续接入服务端图片接口后即可启用真实上传。"));
        EditText name = input("球场名称", "寻球测试球场");
        // The address and city defaults are derived from the host's onboarding city, so the
        // prefilled values follow that setting.
        EditText address = input("地址/位置", host.onboardingCity() + " 江北区测试路 18 号");
        EditText city = input("城市/区域", host.onboardingCity());
        EditText phone = input("联系电话", "13800000000");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText price = input("价格说明", "80 元/小时");
        EditText des = new EditText(activity);
        des.setHint("球场说明");
        des.setMinLines(4);
        des.setGravity(Gravity.TOP);
        des.setText("64 位客户端球场上传测试，适合五人制和七人制小范围活动。");
        UiKit.styleInput(activity, des);
        host.content().addView(des, host.withTop(10));
        TextView imageLabel = host.text("球场图片：尚未选择，提交后详情页会显示占位图。",
                13, Color.rgb(170, 170, 170), false);
        imageLabel.setPadding(0, host.dp(10), 0, host.dp(6));
        host.content().addView(imageLabel, host.full());
        LinearLayout imageRow = new LinearLayout(activity);
        imageRow.setOrientation(LinearLayout.HORIZONTAL);
        Button pickImage = new Button(activity);
        pickImage.setText("选择球场照片");
        pickImage.setOnClickListener(v -> {
            // The label is registered with the host before the picker opens, so the host can
            // update this label with the chosen image; clearing resets the text locally.
            host.setSelectedImageLabel(imageLabel);
            host.chooseTweetImage();
        });
        styleLegacyButton(pickImage, false);
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        pickParams.setMargins(0, 0, host.dp(8), 0);
        imageRow.addView(pickImage, pickParams);

        Button clearImage = new Button(activity);
        clearImage.setText("清除图片");
        clearImage.setOnClickListener(v -> {
            host.clearSelectedImage();
            imageLabel.setText("球场图片：尚未选择，提交后详情页会显示占位图。");
        });
        styleLegacyButton(clearImage, false);
        imageRow.addView(clearImage, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(imageRow, host.full());
        TextView resultView = host.text("", 13, 0xFF4B5563, false);
        resultView.setPadding(0, host.dp(8), 0, 0);
        host.content().addView(resultView, host.full());
        Button submit = new Button(activity);
        submit.setText("提交文字资料（写服务端）");
        // The submit handler receives the EditText views themselves, so it reads whatever the user
        // has typed at click time, not the prefilled values.
        submit.setOnClickListener(v -> submitPitch(name, address, phone, price, city, des, resultView, submit));
        styleLegacyButton(submit, true);
        host.content().addView(submit, host.withTop(12));

        Button preview = new Button(activity);
        preview.setText("生成提交前预览（不提交）");
        // Preview only formats the current field values into resultView; it makes no request and
        // does not change the selected image.
        preview.setOnClickListener(v -> resultView.setText(uploadPreview(name, address, phone, price, city, des, imageLabel)));
        styleLegacyButton(preview, false);
        host.content().addView(preview, host.withTop(8));
    }

    /**
     * Creates a single-line field prefilled with value and appends it to the content layout
     * immediately, returning it so the caller can read it later.
     */
    private EditText input(String hint, String value) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setText(value);
        UiKit.styleInput(activity, input);
        host.content().addView(input, host.withTop(10));
        return input;
    }

    private void submitPitch(EditText name, EditText address, EditText phone, EditText price,
                             EditText city, EditText des, TextView resultView, Button submit) {
        // Only name and address are required, checked after trimming; the other fields may be
        // empty and are sent as typed.
        if (name.getText().toString().trim().isEmpty() || address.getText().toString().trim().isEmpty()) {
            host.toast("请填写球场名称和地址");
            return;
        }
        // The button is disabled while the request runs to block duplicate submissions, and each
        // result path below re-enables it and restores its label.
        submit.setEnabled(false);
        submit.setText("提交中...");
        host.run(() -> ApiClient.uploadPitch(host.session(), name.getText().toString(),
                        address.getText().toString(), phone.getText().toString(),
                        price.getText().toString(), city.getText().toString(),
                        des.getText().toString()),
                json -> {
                    submit.setEnabled(true);
                    submit.setText("提交文字资料（写服务端）");
                    // The reply's message is used for the toast, with the whole JSON text as the
                    // fallback when no message is found.
                    String msg = ApiClient.messageOf(json, json.toString());
                    boolean ok = ApiClient.isSuccess(json);
                    if (ok) {
                        resultView.setText("提交完成：" + msg);
                        host.toast(msg);
                        // On success the form is replaced by the confirmation page, which receives
                        // the name and address as typed.
                        showPitchUploaded(name.getText().toString(), address.getText().toString());
                    } else {
                        resultView.setText("提交失败：" + msg + "\n" + json.toString());
                        host.toast("提交失败：" + msg);
                    }
                },
                error -> {
                    submit.setEnabled(true);
                    submit.setText("提交文字资料（写服务端）");
                    resultView.setText("提交失败：" + error);
                    host.toast("提交失败：" + error);
                });
    }

    /**
     * Confirmation page after a successful upload; fallback supplies placeholder text if the name
     * or address is blank.
     */
    private void showPitchUploaded(String name, String address) {
        host.setHeader("球场已提交", "等待服务端审核或同步");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        host.content().addView(legacyInfoCard("提交完成", host.fallback(name, "测试球场") +
                "\n" + host.fallback(address, "未填写地址") +
                "\n\n可以返回列表刷新，或继续上传下一条球场。"));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(activity);
        back.setText("返回列表");
        back.setOnClickListener(v -> showPitches());
        styleLegacyButton(back, true);
        actions.addView(back, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        Button again = new Button(activity);
        again.setText("继续上传");
        again.setOnClickListener(v -> showUploadPitch());
        styleLegacyButton(again, false);
        actions.addView(again, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actions, host.withTop(10));
    }

    /**
     * Shows only the pitch name, id and address as text, with buttons back to the detail page and
     * to the list; it performs no location or map calls.
     */
    private void showPitchMapSafe(int pitchId, JSONObject fallback) {
        host.setHeader("球场地图", "导航安全页");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(51, 51, 51));
        String title = host.fallback(firstString(fallback, "name", "pitchName", "title"), "球场");
        String address = host.fallback(firstString(fallback, "location", "address", "pitchAddress"), "地址未返回");
        host.content().addView(legacyInfoCard("地图/导航安全页",
                "球场：" + title + "\nPitch ID：" + pitchId + "\n地址：" + address +
                        "\n状态：仅展示地址和路线说明，不请求定位权限，不打开地图 SDK。"));
        host.content().addView(legacyInfoCard("路线说明",
                "建议测试时手动复制地址到地图 App。后续真实地图阶段再接入定位、路线规划和外部导航。"));
        host.content().addView(actionButton("返回球场详情", v -> showPitchDetail(pitchId, fallback), false), host.withTop(12));
        host.content().addView(actionButton("返回球场列表", v -> showPitches(), false), host.withTop(8));
    }

    /**
     * Builds a multi-line summary of the form; each blank field shows the "not filled" text
     * through fallback, and the image line shows the current label text.
     */
    private String uploadPreview(EditText name, EditText address, EditText phone, EditText price,
                                 EditText city, EditText des, TextView image) {
        return "提交前预览（未提交）\n球场：" + host.fallback(name.getText().toString(), "未填写") +
                "\n地址：" + host.fallback(address.getText().toString(), "未填写") +
                "\n区域：" + host.fallback(city.getText().toString(), "未填写") +
                "\n电话：" + host.fallback(phone.getText().toString(), "未填写") +
                "\n价格：" + host.fallback(price.getText().toString(), "未填写") +
                "\n说明：" + host.fallback(des.getText().toString(), "未填写") +
                "\n图片：" + host.fallback(image.getText().toString(), "尚未选择") +
                "\n状态：仅预览，未调用上传接口。";
    }

    /**
     * Flips the favorite state of one pitch. The current state is read once before the request and
     * decides both the endpoint (unfavorite when already saved) and the value written back
     * afterwards.
     */
    private void toggleFavorite(int pitchId, JSONObject pitch, Button button) {
        if (pitchId <= 0) {
            host.toast("缺少 pitchId，无法收藏");
            return;
        }
        boolean favorite = isFavorite(pitch);
        // The button is disabled with a progress label during the request; all three outcomes
        // below re-enable it or restore its label.
        button.setEnabled(false);
        button.setText(favorite ? "取消中..." : "收藏中...");
        host.run(() -> favorite
                        ? ApiClient.unfavoritePitch(host.session(), pitchId)
                        : ApiClient.favoritePitch(host.session(), pitchId),
                json -> {
                    button.setEnabled(true);
                    // The default message depends on the direction, so a reply without a message
                    // still produces a fitting toast.
                    String msg = ApiClient.messageOf(json, favorite ? "已取消收藏" : "已收藏");
                    // Success is accepted when isSuccess is true or when the message text contains
                    // the marker. Replies that report success only in their message still update
                    // the local state.
                    boolean ok = ApiClient.isSuccess(json) || msg.contains("成功");
                    if (ok) {
                        try {
                            // All three keys isFavorite() reads are rewritten, as 0 or 1. The same
                            // JSONObject is shared with the card and detail screen that passed it
                            // in, so their labels follow this change.
                            pitch.put("isFavorite", favorite ? 0 : 1);
                            pitch.put("favorite", favorite ? 0 : 1);
                            pitch.put("hasFavorite", favorite ? 0 : 1);
                        } catch (Exception ignored) {
                        }
                        applyFavoriteLabel(button, pitch);
                        host.toast(msg);
                    } else {
                        // On a reported failure the object is left unchanged, so reapplying the
                        // label restores the text shown before the request.
                        applyFavoriteLabel(button, pitch);
                        host.toast("操作失败：" + msg);
                    }
                },
                error -> {
                    button.setEnabled(true);
                    // A transport error leaves the stored state untouched and puts back the label
                    // that matches it.
                    applyFavoriteLabel(button, pitch);
                    host.toast("收藏操作失败：" + error);
                });
    }

    /**
     * Sets both text and style from isFavorite, so a saved pitch gets the primary yellow style and
     * the cancel label.
     */
    private void applyFavoriteLabel(Button button, JSONObject pitch) {
        button.setText(isFavorite(pitch) ? "取消收藏" : "收藏");
        styleLegacyButton(button, isFavorite(pitch));
    }

    /**
     * Plain title-and-body card with the same dark background and 8dp bottom gap as pitchCard; it
     * sets its own layout params for the same reason.
     */
    private View legacyInfoCard(String title, String body) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        layout.setBackgroundColor(Color.rgb(45, 45, 45));
        layout.addView(host.text(title, 15, Color.rgb(232, 232, 232), true), host.full());
        TextView text = host.text(body, 12, Color.rgb(170, 170, 170), false);
        text.setPadding(0, host.dp(8), 0, 0);
        text.setLineSpacing(host.dp(3), 1.0f);
        layout.addView(text, host.full());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, host.dp(8));
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * Convenience for standalone buttons; callers pass their own layout params when adding it.
     */
    private Button actionButton(String label, View.OnClickListener click, boolean primary) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(click);
        styleLegacyButton(button, primary);
        return button;
    }

    /**
     * Any one of four signals marks a pitch as saved: isFavorite true, or isFavorite, favorite or
     * hasFavorite equal to 1. For {"favorite":1} the result is true; for
     * {"isFavorite":0,"favorite":0} it is false. A null pitch counts as not saved.
     */
    private boolean isFavorite(JSONObject pitch) {
        if (pitch == null) return false;
        return pitch.optBoolean("isFavorite") ||
                pitch.optInt("isFavorite") == 1 ||
                pitch.optInt("favorite") == 1 ||
                pitch.optInt("hasFavorite") == 1;
    }

    /**
     * Each line tries its alternative keys in order and shows a default when all are blank; a
     * numeric price such as 80 becomes the text "80" through firstString.
     */
    private String pitchBody(JSONObject pitch) {
        return "地址：" + host.fallback(firstString(pitch, "location", "address", "pitchAddress"), "未返回") +
                "\n区域：" + host.fallback(firstString(pitch, "areaName", "city", "district"), "未返回") +
                "\n电话：" + host.fallback(firstString(pitch, "telphone", "telephone", "phone"), "未返回") +
                "\n价格：" + host.fallback(firstString(pitch, "price", "fee"), "未返回") +
                "\n说明：" + host.fallback(firstString(pitch, "des", "description", "intro"), "暂无说明");
    }

    // Local sample pitches shown when the server returns no list.
    private void addFallbackPitches(LinearLayout content) {
        // All three samples are created before any card is added, so if building one throws, the
        // exception is swallowed and no sample card appears.
        try {
            JSONArray local = new JSONArray();
            // The sample ids are positive, so their detail and favorite buttons are enabled;
            // favorites on them still go to the server with these ids.
            local.put(fallbackPitch(900001, "寻球五人制训练场",
                    "重庆 江北区 观音桥商圈", "80 元/小时",
                    "适合夜场训练、三人传接和小范围测试。"));
            local.put(fallbackPitch(900002, "滨江七人制足球公园",
                    "重庆 南岸区 弹子石", "120 元/小时",
                    "有灯光和休息区，适合球队活动和集锦拍摄。"));
            local.put(fallbackPitch(900003, "大学城周末球场",
                    "重庆 沙坪坝区 大学城", "免费/预约制",
                    "适合新用户约球、找队和测试球场收藏。"));
            for (int i = 0; i < local.length(); i++) {
                content.addView(pitchCard(local.optJSONObject(i), true));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a sample record using the same primary keys the readers try first (pitchId, name,
     * location, areaName, telphone, price, des). It declares Exception because JSONObject.put
     * throws a checked JSONException.
     */
    private JSONObject fallbackPitch(int pitchId, String name, String location, String price, String des) throws Exception {
        JSONObject object = new JSONObject();
        object.put("pitchId", pitchId);
        object.put("name", name);
        object.put("location", location);
        object.put("areaName", host.onboardingCity());
        object.put("telphone", "13800000000");
        object.put("price", price);
        object.put("des", des);
        return object;
    }

    // Looks for the first array under the given keys, first at top level, then inside "data".
    private JSONArray firstArray(JSONObject object, String... keys) {
        // Top-level keys win over keys inside "data". For {"data":{"list":[...]}} the first loop
        // finds nothing, because "data" is an object rather than an array, and the second loop
        // returns the inner "list"; for {"data":[...]} the top-level "data" array is returned at
        // once.
        if (object == null) return null;
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null) return array;
        }
        JSONObject data = object.optJSONObject("data");
        if (data != null) {
            for (String key : keys) {
                JSONArray array = data.optJSONArray(key);
                if (array != null) return array;
            }
        }
        return null;
    }

    private int pitchIdOf(JSONObject object) {
        // Keys are tried in this order and the first one present decides the id, even when its
        // value is not a number.
        return firstInt(object, "pitchId", "pitchesId", "id");
    }

    /**
     * Returns the first value that is present, non-null and not blank after trimming; a JSON null
     * or the text "null" in any letter case is skipped. Non-string values go through
     * String.valueOf, so 18 becomes "18". An empty string means nothing matched.
     */
    private String firstString(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            Object value = object.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) return text;
        }
        return "";
    }

    /**
     * Stops at the first key that exists, whatever its value: for {"pitchId":"abc","id":7} the
     * result is 0, not 7, because optInt cannot convert "abc". A numeric string such as "12" is
     * converted by optInt to 12.
     */
    private int firstInt(JSONObject object, String... keys) {
        if (object == null) return 0;
        for (String key : keys) {
            if (!object.has(key)) continue;
            return object.optInt(key);
        }
        return 0;
    }
}
