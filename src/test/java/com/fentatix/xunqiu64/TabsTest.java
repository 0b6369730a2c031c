/*
 * Covers the bottom tabs, back handling and the platform back dispatcher. tabIcon finds a tab's
 * label, takes the icon in the same parent, and returns the drawable resource it was created from,
 * so tests can tell selected icons from unselected ones. The dispatcher test switches predictive
 * back on through reflection and then checks that the top callback belongs to MainActivity.
 */
package com.fentatix.xunqiu64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The bottom tabs, the header and back. */
public class TabsTest extends AppTestBase {
    private int tabIcon(String label) {
        List<TextView> texts = texts();
        // The tab labels are the last texts on screen.
        for (int i = texts.size() - 1; ; i--) {
            if (texts.get(i).getText().toString().equals(label)) {
                // The icon is the first child of the label's parent.
                ImageView icon = (ImageView) ((ViewGroup) texts.get(i).getParent()).getChildAt(0);
                return shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
        }
    }

    @Test
    public void eachTabShowsItsPageAndMarksItsIcon() {
        loggedIn();
        // On home, the home tab has its selected icon and discover its unselected one. Each tap
        // swaps them.
        assertEquals(R.drawable.icon_menu_xunqiu_down, tabIcon("寻球"));
        assertEquals(R.drawable.icon_find_negative, tabIcon("发现"));
        tap("发现");
        waitForText("球场 · 赛事 · 球队");
        assertEquals(R.drawable.icon_find_active, tabIcon("发现"));
        assertEquals(R.drawable.icon_menu_xunqiu_up, tabIcon("寻球"));
        tap("视频");
        waitForText("下一条");
        assertEquals(R.drawable.ic_menu_video_selected, tabIcon("视频"));
        tap("我");
        waitForText("个人主页");
        assertEquals(R.drawable.icon_menu_me_down, tabIcon("我"));
        assertEquals(R.drawable.ic_menu_video_normal, tabIcon("视频"));
        tap("寻球");
        waitForText("球队首页");
    }

    @Test
    public void backGoesHomeThenLeaves() {
        loggedIn();
        tap("发现");
        waitForText("球场 · 赛事 · 球队");
        activity.onBackPressed();
        waitForText("球队首页");
        // Back from a tab page returns home without finishing, and back on home then finishes the
        // activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsRegisteredWithTheDispatcherOnNewerAndroid() throws Exception {
        // Robolectric turns predictive back off and its manifest reader skips
        // enableOnBackInvokedCallback: switch both on as a device and the manifest do.
        ReflectionHelpers.setStaticField(WindowOnBackInvokedDispatcher.class, "ENABLE_PREDICTIVE_BACK", true);
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        loggedIn();
        tap("我");
        waitForText("个人主页");
        // The real dispatcher sits behind the one BackDispatcherHelper returns, and it is read by
        // reflection to get the top callback.
        Object dispatcher = ReflectionHelpers.getField(BackDispatcherHelper.getBackDispatcher(activity), "mActualDispatcher");
        OnBackInvokedCallback top = ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback");
        // The activity's own default callback would only reach onBackPressed.
        assertTrue(top.getClass().getName().startsWith(MainActivity.class.getName()));
        // Invoking the top callback directly, as the system would, must bring back the home page
        // from the profile tab.
        top.onBackInvoked();
        waitForText("球队首页");
    }
}
