/*
 * Robolectric tests that drive MainActivity through its views. They cover sharing to checked
 * platforms one after another through chooser intents, refusal toasts and dialogs, picking
 * pictures through a fake content provider, help and about navigation, the back-key hint and the
 * update offer at startup. start() gives every test a freshly set-up activity, and install makes
 * fake share targets resolvable in the shadow package manager. shown and waitFor are static so
 * that PublishTest and ServerDownTest reuse them.
 */
package cn.calvolia.app.syncsend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import cn.calvolia.app.syncsend.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HttpClientRunner lets real HTTP, such as the startup update check, go through the httpclient
 * library's org.apache.http classes.
 */
@RunWith(HttpClientRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so each test begins with a resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Makes pkg's share activity known to the package manager for every share intent. */
    void install(String pkg) throws Exception {
        // Only the package name of this invented component is checked later, in the asserts on the
        // shared intent's package.
        ComponentName share = new ComponentName(pkg, pkg + ".ShareActivity");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(share);
        // Single and multiple sends of any MIME type match, so both text shares and picture shares
        // resolve to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(share, filter);
    }

    void check(int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    /**
     * The app starts an ACTION_CHOOSER, and the real share intent travels in its EXTRA_INTENT. The
     * test fails if the next started activity is not a chooser.
     */
    Intent sendAndGetShared() {
        activity.findViewById(R.id.tv_send_msg).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Searches every dialog shown so far, not only the latest, for an exact title match. It
     * returns the first match the list yields and throws AssertionError when none matches.
     */
    static SweetAlertDialog shown(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof SweetAlertDialog && title.equals(((SweetAlertDialog) dialog).getTitleText()))
                return (SweetAlertDialog) dialog;
        throw new AssertionError("no dialog titled " + title);
    }

    /**
     * Runs up to 300 rounds of a 50 ms sleep, about 15 seconds in all. Each round idles the main
     * looper, because HttpUtils posts its callbacks there from a background thread and they run
     * only when idled. The condition is asserted once at the end.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sendsToEachCheckedPlatformInTurn() throws Exception {
        install("com.sina.weibo");
        install("com.qzone");
        check(R.id.check_weibo);
        check(R.id.check_qzone);
        ((EditText) activity.findViewById(R.id.edit_msg)).setText("你好");

        // Only the first checked platform, com.sina.weibo here, is shared on the first click.
        Intent first = sendAndGetShared();
        assertEquals("com.sina.weibo", first.getPackage());
        assertEquals("text/plain", first.getType());
        assertEquals("你好", first.getStringExtra(Intent.EXTRA_TEXT));

        // Pausing and resuming acts as the return from the first share, after which the app starts
        // the chooser for the next checked platform.
        controller.pause().resume();
        Intent second = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.qzone", second.getPackage());
    }

    @Test
    public void sendRefusesWhatCannotBeShared() throws Exception {
        // With nothing checked, the app refuses with a toast.
        activity.findViewById(R.id.tv_send_msg).performClick();
        assertEquals("请至少勾选一个社交平台", ShadowToast.getTextOfLatestToast());

        install("com.qzone");
        // check_qq is ticked but its package is not installed, while com.qzone is. The failure
        // dialog names QQ, and the null checked below shows that no activity was started.
        check(R.id.check_qq);
        check(R.id.check_qzone);
        activity.findViewById(R.id.tv_send_msg).performClick();
        assertEquals("检测到你没有安装腾讯QQ暂时不能同步发送", shown("发送失败").getContentText());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Confirming skips QQ and goes on to the next checked platform, com.qzone.
        shown("发送失败").findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.qzone", next.getPackage());

        // With check_weixin ticked and QQ unticked, text without a picture is refused, because
        // that share needs at least one image.
        install("com.tencent.mm");
        ((CheckBox) activity.findViewById(R.id.check_qq)).setChecked(false);
        check(R.id.check_weixin);
        activity.findViewById(R.id.tv_send_msg).performClick();
        assertEquals("发送到朋友圈请至少选择一张图片", shown("发布失败").getContentText());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Answers a picked content://pictures/PATH with PATH as its file. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A MatrixCursor row must match the projection's width, so this answers only
            // one-column queries. The column takes whatever name the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicks position 0, which opens the picker in both uses below, and returns the GET_CONTENT
     * intent so that receiveResult can answer it.
     */
    Intent pick() {
        GridView grid = (GridView) activity.findViewById(R.id.grid_add_img);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        return picker;
    }

    @Test
    public void picksPicturesAndSharesThem() throws Exception {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        // Writes a real 600x400 PNG to a temp file. The content URI then carries the file's
        // absolute path, which Pictures hands back.
        File png = File.createTempFile("picked", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://pictures" + png.getPath());
        // A valid picture gives the grid two cells.
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, new Intent().setData(picked));
        GridView grid = (GridView) activity.findViewById(R.id.grid_add_img);
        assertEquals(2, grid.getAdapter().getCount());

        // A path that does not decode as an image brings a toast, and the count stays at two.
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/tmp/notes.txt")));
        assertEquals("你选择的不是有效图片", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getCount());

        install("com.tencent.mm");
        check(R.id.check_weixin);
        ((EditText) activity.findViewById(R.id.edit_msg)).setText("配图");
        Intent shared = sendAndGetShared();
        // With a picture attached, the share becomes SEND_MULTIPLE, aimed at the timeline
        // component, carrying the picked URI as its first stream.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(picked, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shared.getComponent().getClassName());
        // For this share the message text is expected on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("配图", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void helpOpensIntroAndAbout() {
        // Each help click shows a new AlertDialog, and getLatestAlertDialog picks the one just
        // opened before its row is clicked.
        activity.findViewById(R.id.tv_help).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_intro).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.tv_help).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // IntroActivity is built separately to check that tv_back finishes it.
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        intro.findViewById(R.id.tv_back).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aboutLinksAndBack() {
        // tv_site opens an ACTION_VIEW of the site, tv_weibo starts an explicit component in
        // com.sina.weibo, and tv_back finishes the activity.
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        about.findViewById(R.id.tv_site).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.site.example", site.getDataString());

        about.findViewById(R.id.tv_weibo).performClick();
        assertEquals(new ComponentName("com.sina.weibo", "com.sina.weibo.SplashActivity"),
                shadowOf(about).getNextStartedActivity().getComponent());

        about.findViewById(R.id.tv_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void backOnceShowsTheExitHint() {
        // A first back press is consumed (returns true) and only shows the hint; the activity
        // keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startOffersTheServedUpdate() throws Exception {
        // The update check answers on a background thread, so the test waits for its dialog. The
        // dialog shows only if the served versionCode is above the installed one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the looper is idled
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.site.example/download/syncsend-1.1.apk", download.getDataString());
    }
}
