/*
 * Checks the coin pages opened through showClockCoins. A clock-in adds to the balance and the
 * streak and is refused on a second try that day, and goods go from the list to detail, an
 * exchange preview and the exchange log.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clocking in, the clock state, goods and exchange logs. */
public class CoinsTest extends AppTestBase {
    @Test
    public void clocksInOnceADay() {
        loggedIn();
        activity.showClockCoins();
        waitForText("今日未打卡");
        assertTrue(screenText().contains("累计球币：120"));
        // The seed balance is 120, and one clock-in takes it to 130 with a streak of one day.
        tap("今日打卡");
        waitForText("累计球币：130");
        assertTrue(screenText().contains("连续打卡：1 天"));
        tap("今日打卡");
        // A second tap on the same day gets only a toast, and the balance stays at 130.
        waitUntil("the second answer", () -> "今日已打卡".equals(lastToast()));
        waitForText("累计球币：130");
    }

    @Test
    public void goodsDetailExchangePreviewAndLogs() {
        loggedIn();
        activity.showClockCoins();
        tap("兑换预览");
        waitForText("场地优惠券");
        tapIn("训练背心", "查看详情");
        waitForText("兑换状态");
        tap("兑换确认安全页");
        waitForText("预计消耗：80 球币");
        tap("生成本地兑换记录预览");
        waitForText("训练背心 已加入本地预览记录。");
        tap("查看兑换记录");
        waitForText("已发货");
        assertFalse(screenText().contains("待核销"));
        // Splitting on the quantity label gives one more piece than there are matches, so length -
        // 1 counts log rows. Only the shipped row shows, and the local preview made above does not
        // appear in the server log.
        assertEquals(1, screenText().split("数量：").length - 1);
    }
}
