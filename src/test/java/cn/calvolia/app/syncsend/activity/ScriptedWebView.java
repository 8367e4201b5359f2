/*
 * Shadows WebView so that loading runs JavaScript in Rhino. For an asset page it evaluates the
 * text between the first <script> and </script>. For a javascript: URL it evaluates the rest of
 * the URL. One Rhino scope per WebView keeps globals across loads, and the app's getData interface
 * is bound into it on the first load.
 */
package cn.calvolia.app.syncsend.activity;

import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Scanner;

/**
 * Robolectric's WebView runs no JavaScript: this one runs a loaded asset page's script, and then
 * javascript: URLs, in Rhino, with the page's getData interface as the app added it.
 */
@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {
    /**
     * This feature lets scripts reach non-public members of the bound Java object as well as
     * public ones.
     */
    static final ContextFactory JAVA_ACCESS = new ContextFactory() {
        @Override
        protected boolean hasFeature(Context cx, int feature) {
            return feature == Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(cx, feature);
        }
    };
    Scriptable scope;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // For javascript: URLs the script is everything after the scheme; asset pages replace it
        // below.
        String script = url.substring("javascript:".length());
        if (!url.startsWith("javascript:")) {
            try (Scanner page = new Scanner(RuntimeEnvironment.getApplication().getAssets()
                    .open(url.substring("file:///android_asset/".length())), "UTF-8").useDelimiter("\\A")) {
                String html = page.next();
                // +8 skips the characters of "<script>". Only the first script block is run.
                script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        Context cx = JAVA_ACCESS.enterContext();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            // The scope is made once, so later javascript: calls see what the page script defined.
            // getData must be registered before that first load.
            if (scope == null) {
                scope = cx.initStandardObjects();
                ScriptableObject.putProperty(scope, "getData", Context.javaToJS(getJavascriptInterface("getData"), scope));
            }
            cx.evaluateString(scope, script, url, 1, null);
        } finally {
            // Runs even when evaluation throws, so every enterContext is matched by an exit.
            Context.exit();
        }
    }
}
