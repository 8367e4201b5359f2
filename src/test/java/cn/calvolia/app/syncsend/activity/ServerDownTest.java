/*
 * With no server behind the app's hosts, publishing must end in a login-failure toast, and the
 * startup update check must offer nothing.
 */
package cn.calvolia.app.syncsend.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.calvolia.app.syncsend.activity.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

/** Runs with stubs/hosts-down, where the hosts the app names have no server. */
@RunWith(HttpClientRunner.class)
public class ServerDownTest {

    @Test
    public void weiboLoginFailsAndNoUpdateIsOffered() throws Exception {
        PublishTest.publish("服务器不在");
        waitFor(() -> ShadowToast.showedToast("登录失败"));
        // Update drops failures quietly, so no AlertDialog may have appeared at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
