/*
 * Builds the ball-coin screens: clock-in status with its action row, the goods list, goods detail,
 * a local exchange confirmation preview and the exchange log list. Every show method clears the
 * host's shared content container, sets the header and dark background, and then appends cards.
 * Network work goes through the host's run, loadJson or loadJsonInto helpers, whose callbacks
 * append more views once replies arrive. Buttons move between screens by calling another show
 * method, which rebuilds that screen from scratch. Goods and log fields are read with firstString
 * and firstInt, which try several alternative key names in turn.
 */
package com.fentatix.xunqiu64.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentatix.xunqiu64.net.ApiClient;
import com.fentatix.xunqiu64.net.AuthSession;
import com.fentatix.xunqiu64.util.AsyncRunner;
import com.fentatix.xunqiu64.util.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsScreen {
    /**
     * Everything the screen needs from its owner: the login session, the single content container
     * that all screens draw into, view and layout factories, image loading and the async runners
     * that deliver results through callbacks.
     */
    public interface Host {
        AuthSession session();

        LinearLayout content();

        void setHeader(String title, String subtitle);

        TextView text(String value, int sp, int color, boolean bold);

        LinearLayout card();

        View cardText(String value, String detail);

        void toast(String message);

        void loadImage(ImageView target, String url);

        LinearLayout.LayoutParams full();

        LinearLayout.LayoutParams withTop(int dp);

        int dp(int dp);

        String fallback(String value, String fallback);

        void loadJson(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOk onResult);

        void loadJsonInto(String title, AsyncRunner.Task<JSONObject> task, AsyncRunner.JsonOkInSlot onResult);

        <T> void run(AsyncRunner.Task<T> task, AsyncRunner.Ok<T> onOk, AsyncRunner.Fail onFail);
    }

    /**
     * Used only as the Context for the buttons, rows, images and cards built here.
     */
    private final Activity activity;
    private final Host host;

    public GoodsScreen(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Rebuilds the clock-in page. It shows a row of three equal buttons (clock in, exchange
     * preview, logs), then asynchronously fetches the clock state and appends a status card below
     * the row.
     */
    public void showClockCoins() {
        host.setHeader("球币", "打卡 / 兑换");
        // Clearing first removes the previous screen, and it also detaches an older action row,
        // which is what the later getParent checks rely on.
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(45, 45, 45));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        actions.setBackgroundColor(Color.rgb(45, 45, 45));
        Button clock = new Button(activity);
        clock.setText("今日打卡");
        clock.setOnClickListener(view -> {
            // The button stays disabled while the request is in flight, so repeated taps cannot
            // send more clock-in calls. Every outcome either re-enables it or rebuilds the page.
            clock.setEnabled(false);
            clock.setText("打卡中...");
            host.run(() -> ApiClient.clockIn(host.session()), (JSONObject data) -> {
                String message = ApiClient.messageOf(data, "打卡完成");
                // A reply saying the user has already clocked in counts as success, so it
                // refreshes the page instead of showing a failure toast.
                boolean ok = ApiClient.isSuccess(data) || message.contains("已打卡");
                if (ok) {
                    host.toast(message);
                    // Rebuilding the whole page runs getClockState again, so the status card shows
                    // the new totals.
                    showClockCoins();
                } else {
                    clock.setEnabled(true);
                    clock.setText("今日打卡");
                    host.toast("打卡失败：" + message);
                }
            }, error -> {
                clock.setEnabled(true);
                clock.setText("今日打卡");
                host.toast("打卡失败：" + error);
            });
        });
        styleLegacyButton(clock, true);
        // Width 0 with weight 1 splits the row into equal thirds. Only the first two buttons get
        // an 8dp right margin, which leaves gaps between buttons and none after the last.
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        clockParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(clock, clockParams);
        Button mall = new Button(activity);
        mall.setText("兑换预览");
        mall.setOnClickListener(view -> showGoodsMall());
        styleLegacyButton(mall, false);
        LinearLayout.LayoutParams mallParams = new LinearLayout.LayoutParams(0, host.dp(44), 1);
        mallParams.setMargins(0, 0, host.dp(8), 0);
        actions.addView(mall, mallParams);
        Button logs = new Button(activity);
        logs.setText("记录");
        logs.setOnClickListener(view -> showExchangeLogs());
        styleLegacyButton(logs, false);
        actions.addView(logs, new LinearLayout.LayoutParams(0, host.dp(44), 1));
        host.content().addView(actions, host.withTop(10));
        // The status card is added when this reply arrives, so it appears below the action row.
        // The error path still adds a card, so the screen never has only the buttons. A page that
        // was left meanwhile no longer holds the action row and gets no card.
        host.run(() -> ApiClient.getClockState(host.session()), data -> {
            if (actions.getParent() == null) return;
            JSONObject state = data.optJSONObject("data");
            StringBuilder builder = new StringBuilder();
            // The reply's msg always leads the card. The fallback text replaces it when msg is
            // empty.
            builder.append(host.fallback(data.optString("msg"), "暂无状态"));
            if (state != null) {
                // optInt yields 0 for a missing field, so a state object without totals shows 0
                // rather than failing.
                builder.append("\n累计球币：").append(state.optInt("totalScore"));
                builder.append("\n连续打卡：").append(state.optInt("clockDays")).append(" 天");
                builder.append("\n本周记录：").append(host.fallback(state.optString("weekDayClocks"), "暂无"));
                // The has check means the increase line appears only when the reply carries
                // basicAmount. optInt alone would print a misleading 0.
                if (state.has("basicAmount")) {
                    builder.append("\n本次增加：").append(state.optInt("basicAmount"));
                }
            }
            host.content().addView(legacyInfoCard("打卡状态", builder.toString()), host.withTop(8));
        }, error -> {
            if (actions.getParent() == null) return;
            host.content().addView(legacyInfoCard("打卡状态", "服务端暂时没有返回打卡状态，本地先保持入口可用。\n点击“今日打卡”仍会尝试提交真实打卡请求。"), host.withTop(8));
        });
    }

    /**
     * Loads the goods list. An empty list, a missing datas array or a failed request all end in
     * the sample goods, so the page never stays blank.
     */
    public void showGoodsMall() {
        host.setHeader("球币兑换", "只读展示");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(45, 45, 45));
        host.run(() -> ApiClient.getGoodsList(host.session()), data -> {
            JSONArray datas = data.optJSONArray("datas");
            if (datas == null || datas.length() == 0) {
                addSampleGoods("服务端当前没有返回商品。下面展示的是只读样例，用来验证商城列表、详情和下载版视觉，不会发起兑换。");
                return;
            }
            for (int i = 0; i < datas.length(); i++) {
                JSONObject item = datas.optJSONObject(i);
                // Entries that are not JSON objects are skipped silently.
                if (item != null) {
                    // No layout params are passed because goodsCard sets its own, including the
                    // 8dp bottom gap.
                    host.content().addView(goodsCard(item, true));
                }
            }
        }, error -> addSampleGoods("加载兑换商品失败：" + error + "\n已切换到本地样例商品，避免球币兑换页停在错误状态。"));
    }

    /**
     * The sample objects carry no id, so their detail buttons resolve goodsId to 0 and
     * showGoodsDetail takes its local branch without any request.
     */
    private void addSampleGoods(String notice) {
        host.content().addView(legacyInfoCard("本地样例商品", notice));
        host.content().addView(goodsCard(sampleGoods("训练背心", 80, 20, "轻量透气训练背心，适合夜场分队和日常训练。"), true));
        host.content().addView(goodsCard(sampleGoods("球队报名券", 120, 10, "用于小范围测试的球队活动报名券，正式兑换入口暂未开放。"), true));
        host.content().addView(goodsCard(sampleGoods("场地优惠券", 160, 8, "可作为球场预约优惠展示样例，后续接入真实商品后自动替换。"), true));
    }

    /**
     * Variant without a detail button. The detail and confirm flows use it so a card there does
     * not link back to itself.
     */
    public View goodsCard(JSONObject goods) {
        return goodsCard(goods, false);
    }

    /**
     * Builds one goods card from a goods object: a name line, an optional 190dp centre-cropped
     * image, a grey block of price, stock and limits, and optionally a button that opens the
     * detail page.
     */
    public View goodsCard(JSONObject goods, boolean detailButton) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(15), host.dp(12), host.dp(15), host.dp(12));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        String name = host.fallback(firstString(goods, "name", "goodsName"), "兑换商品");
        card.addView(host.text(name, 15, Color.rgb(232, 232, 232), false), host.full());
        // The image is added only when the normalized URL is non-empty. Goods without any image
        // key get a text-only card.
        String image = ApiClient.normalizeMediaUrl(firstString(goods, "image", "goodsImage", "imgUrl"));
        if (!image.isEmpty()) {
            ImageView picture = new ImageView(activity);
            picture.setAdjustViewBounds(true);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(190)));
            host.loadImage(picture, image);
        }
        // firstInt returns 0 when none of the keys exist, so a goods object without price, coin or
        // score shows "价格：0 球币".
        String detail = "价格：" + firstInt(goods, "price", "coin", "score") + " 球币\n"
                + "库存：" + firstInt(goods, "amount", "stock") + "\n"
                + "每日限购：" + firstInt(goods, "dailyLimit") + "\n"
                + "每月限购：" + firstInt(goods, "limitpm") + "\n"
                + "说明：" + host.fallback(firstString(goods, "description", "adLanguage"), "暂无说明");
        TextView info = host.text(detail, 14, Color.rgb(170, 170, 170), false);
        info.setPadding(0, host.dp(8), 0, 0);
        card.addView(info, host.full());
        if (detailButton) {
            Button open = new Button(activity);
            open.setText("查看详情");
            // The id is read when the button is tapped. An object without id or goodsId passes 0,
            // which opens the local preview branch.
            open.setOnClickListener(view -> showGoodsDetail(firstInt(goods, "id", "goodsId"), goods));
            styleLegacyButton(open, true);
            card.addView(open, host.withTop(10));
        }
        // The params are stored on the card itself, so callers that add it without params still
        // get full width and an 8dp bottom margin.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 0, 0, host.dp(8));
        card.setLayoutParams(layout);
        return card;
    }

    /**
     * A simple titled card with a light title and smaller grey detail text. It sets no layout
     * params of its own, so the caller's params or the parent's defaults apply.
     */
    private LinearLayout legacyInfoCard(String title, String detail) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(host.dp(15), host.dp(12), host.dp(15), host.dp(12));
        card.setBackgroundColor(Color.rgb(45, 45, 45));
        card.addView(host.text(title, 15, Color.rgb(232, 232, 232), false), host.full());
        TextView text = host.text(detail, 13, Color.rgb(170, 170, 170), false);
        text.setPadding(0, host.dp(8), 0, 0);
        card.addView(text, host.full());
        return card;
    }

    /**
     * Primary buttons get a yellow fill and border with dark text, secondary ones a dark fill with
     * a grey border and light text. Zero padding keeps the label readable inside the 44dp rows.
     */
    private void styleLegacyButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(12f);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(primary ? Color.rgb(35, 35, 35) : Color.rgb(210, 210, 210));
        button.setBackground(UiKit.rounded(activity, primary ? Color.rgb(246, 196, 61) : Color.rgb(51, 50, 52), 4, primary ? Color.rgb(246, 196, 61) : Color.rgb(78, 78, 78)));
    }

    /**
     * JSONObject.put declares a checked JSONException, which is why the puts sit in a try block.
     * No id is set, so firstInt resolves these goods to id 0.
     */
    private JSONObject sampleGoods(String name, int price, int amount, String description) {
        JSONObject goods = new JSONObject();
        try {
            goods.put("name", name);
            goods.put("price", price);
            goods.put("amount", amount);
            goods.put("dailyLimit", 1);
            goods.put("limitpm", 2);
            goods.put("description", description);
        } catch (Exception ignored) {
        }
        return goods;
    }

    /**
     * The card for the object passed in is shown at once, so the page has content before any reply
     * arrives or when no request is made at all.
     */
    public void showGoodsDetail(int goodsId, JSONObject fallbackGoods) {
        host.setHeader("兑换商品详情", "只读预览，不会扣除球币");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(45, 45, 45));
        host.content().addView(goodsCard(fallbackGoods));
        // Zero or negative ids skip the server request entirely and only offer the confirm preview
        // and a way back to the list.
        if (goodsId <= 0) {
            host.content().addView(legacyInfoCard("本地样例商品", "这条商品没有返回有效的 goodsId，仍可进入兑换确认安全页验证流程；不会请求服务端详情，不会扣球币。"));
            host.content().addView(actionButton("兑换确认安全页", view -> showExchangeSafeConfirm(fallbackGoods), true), host.withTop(10));
            host.content().addView(actionButton("返回兑换列表", view -> showGoodsMall(), false), host.withTop(8));
            return;
        }
        // Results go into the container that loadJsonInto hands to the callback, not straight into
        // the content view, and they appear in addition to the card added above.
        host.loadJsonInto("加载商品详情", () -> ApiClient.getGoodsInfo(host.session(), goodsId), (container, data) -> {
            JSONObject goods = data.optJSONObject("data");
            // Without a data object, the raw reply is shown as text so the response can still be
            // inspected.
            if (goods == null) {
                container.addView(legacyInfoCard("商品详情", data.toString()));
                return;
            }
            container.addView(goodsCard(goods));
            String image = ApiClient.normalizeMediaUrl(firstString(goods, "adLanguageImg", "adImage", "detailImage"));
            if (!image.isEmpty()) {
                ImageView picture = new ImageView(activity);
                picture.setAdjustViewBounds(true);
                // FIT_CENTER keeps the whole detail image visible inside the 260dp box, unlike the
                // centre crop used for list cards.
                picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(260)));
                host.loadImage(picture, image);
            }
            // The link is shown only as card text. Nothing here opens it.
            String link = firstString(goods, "adImgWebLink", "webLink");
            if (!link.isEmpty()) {
                container.addView(legacyInfoCard("外部说明链接", link));
            }
            container.addView(legacyInfoCard("兑换状态", "当前 64 位测试版只展示商品详情。真实兑换接口尚未确认，暂不提供扣币提交入口。"));
            Button confirm = new Button(activity);
            confirm.setText("兑换确认安全页");
            // The server's goods object is passed on, so the confirm page's back button can reload
            // this detail by its id.
            confirm.setOnClickListener(view -> showExchangeSafeConfirm(goods));
            styleLegacyButton(confirm, true);
            container.addView(confirm, host.withTop(10));
            Button back = new Button(activity);
            back.setText("返回兑换列表");
            back.setOnClickListener(view -> showGoodsMall());
            styleLegacyButton(back, false);
            container.addView(back, host.withTop(10));
        });
    }

    /**
     * A preview-only confirmation that shows name and price from the goods object. Every action on
     * this page either appends a local card or navigates to another screen.
     */
    private void showExchangeSafeConfirm(JSONObject goods) {
        host.setHeader("兑换确认", "安全预览，不扣球币");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(45, 45, 45));
        String name = host.fallback(firstString(goods, "name", "goodsName"), "兑换商品");
        int price = firstInt(goods, "price", "coin", "score");
        host.content().addView(legacyInfoCard("兑换确认安全页", "商品：" + name + "\n预计消耗：" + price + " 球币\n收货/核销：小范围测试暂不填写真实地址或联系方式\n状态：仅预览，不调用真实兑换接口，不扣除球币。"));
        Button preview = new Button(activity);
        preview.setText("生成本地兑换记录预览");
        // Each tap appends one more card. Nothing is stored, so the cards vanish when the page is
        // rebuilt.
        preview.setOnClickListener(view -> {
            host.content().addView(legacyInfoCard("本地兑换预览", name + " 已加入本地预览记录。\n这不是服务端兑换记录，也不会发货或核销。"), host.withTop(8));
        });
        styleLegacyButton(preview, true);
        host.content().addView(preview, host.withTop(10));
        Button detail = new Button(activity);
        detail.setText("返回商品详情");
        // Goods without an id return to the local branch of the detail page, not to a server
        // lookup.
        detail.setOnClickListener(view -> showGoodsDetail(firstInt(goods, "id", "goodsId"), goods));
        styleLegacyButton(detail, false);
        host.content().addView(detail, host.withTop(8));
        host.content().addView(actionButton("查看兑换记录", view -> showExchangeLogs(), false), host.withTop(8));
        host.content().addView(actionButton("返回球币首页", view -> showClockCoins(), false), host.withTop(8));
    }

    /**
     * The intro card is added before loading, so it stays above whatever loadJson later appends.
     */
    public void showExchangeLogs() {
        host.setHeader("兑换记录", "最近兑换记录，只读展示");
        host.content().removeAllViews();
        host.content().setBackgroundColor(Color.rgb(45, 45, 45));
        host.content().addView(legacyInfoCard("兑换记录", "这里展示最近兑换结果和状态。当前测试版只读，不会提交新的兑换申请。"));
        host.loadJson("加载兑换记录", () -> ApiClient.getExchangeLogs(host.session()), data -> {
            JSONArray rows = data.optJSONArray("datas");
            // An empty or missing list gets a notice card plus buttons back to the mall and the
            // coin home page, so the page never ends without a way out.
            if (rows == null || rows.length() == 0) {
                host.content().addView(legacyInfoCard("暂无记录", "服务端没有返回近期兑换记录。"));
                host.content().addView(actionButton("返回兑换商城", view -> showGoodsMall(), true), host.withTop(8));
                host.content().addView(actionButton("返回球币首页", view -> showClockCoins(), false), host.withTop(8));
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) {
                    String title = host.fallback(firstString(row, "goodsName", "name", "teamName"), "兑换记录");
                    String detail = "数量：" + firstInt(row, "goodsAmount", "amount", "convertAmount")
                            + "\n状态：" + host.fallback(firstString(row, "state", "isSent", "status"), "未知")
                            + "\n时间：" + host.fallback(firstString(row, "createTime", "time", "clockTime"), "未知");
                    host.content().addView(legacyInfoCard(title, detail));
                }
            }
            host.content().addView(actionButton("返回兑换商城", view -> showGoodsMall(), false), host.withTop(10));
        });
    }

    /**
     * Returns a styled button without layout params. Callers supply the top spacing when adding
     * it.
     */
    private Button actionButton(String text, View.OnClickListener listener, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        styleLegacyButton(button, primary);
        return button;
    }

    /**
     * Returns the first value that is non-blank after trimming and is neither JSON null nor the
     * text "null", in the order the keys are given. For example, {"name":" ","goodsName":"Ball"}
     * skips the blank name and returns "Ball". A null object or no usable key gives "".
     */
    private String firstString(JSONObject item, String... keys) {
        if (item == null) return "";
        for (String key : keys) {
            Object value = item.opt(key);
            if (value != null && value != JSONObject.NULL) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Stops at the first key that exists, even if its value is not numeric. For example,
     * {"price":"abc","coin":50} gives optInt's 0 for price and never reads coin. A null object or
     * no matching key also gives 0.
     */
    private int firstInt(JSONObject item, String... keys) {
        if (item == null) return 0;
        for (String key : keys) {
            if (item.has(key)) {
                return item.optInt(key);
            }
        }
        return 0;
    }
}
