/*
 * Runs a real publish against the servers behind the app's hosts. A long press on send, then
 * confirm, starts publishing. The test waits for the Weibo and WordPress success toasts and checks
 * that the two fragments exist under their tags. It then checks that the message now appears on
 * weibo.com's listing and on the blog's front page.
 */
package cn.calvolia.app.syncsend.activity;

import android.widget.EditText;

import cn.calvolia.app.syncsend.R;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static cn.calvolia.app.syncsend.activity.MainActivityTest.shown;
import static cn.calvolia.app.syncsend.activity.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * ScriptedWebView replaces the WebView shadow, so pages the app loads actually run their script.
 */
@RunWith(HttpClientRunner.class)
@Config(shadows = ScriptedWebView.class)
public class PublishTest {

    /** A long press on send, then the confirm button of the dialog it shows. */
    static MainActivity publish(String message) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.edit_msg)).setText(message);
        activity.findViewById(R.id.tv_send_msg).performLongClick();
        shown("直接发布").findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        return activity;
    }

    static int weiboPosts() throws IOException {
        // Counts paragraphs whose own text holds that phrase. Comparing counts before and after
        // ignores posts left from earlier runs.
        return Jsoup.connect("http://weibo.com/").get().select("p:containsOwn(模拟发布新浪微博)").size();
    }

    @Test
    public void publishesToWeiboAndWordPress() throws Exception {
        int before = weiboPosts();
        // nanoTime makes the message unique, so the blog check cannot match an earlier run's post.
        String message = "同步发布测试 " + System.nanoTime();
        MainActivity activity = publish(message);
        shown("正在发布...");

        // Both toasts may appear in either order; showedToast checks every toast shown so far.
        waitFor(() -> ShadowToast.showedToast("微博发布成功！") && ShadowToast.showedToast("WordPress说说发布成功！"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("weibo"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("wordpress"));
        assertEquals("该功能正在测试阶段，敬请期待", shown("敬请期待").getContentText());
        assertEquals(before + 1, weiboPosts());
        assertTrue(Jsoup.connect("https://www.blog.example/").get().text().contains(message));
    }
}
