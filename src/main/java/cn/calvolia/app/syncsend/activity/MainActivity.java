/*
 * Lets the user write a message, attach up to nine images, tick social platforms and share to each
 * ticked platform in turn through the system share sheet. A send click fills the ID map from the
 * checkboxes and keeps an iterator over it in a field. showSysShare handles the current platform.
 * The next platform is taken from that iterator when the activity resumes after a share screen, or
 * when an error dialog is confirmed. Picked images flow from onActivityResult into both mUri,
 * which becomes the share stream, and the tile list that backs the grid adapter. A long press on
 * send instead asks to publish directly, and HttpSend attaches two headless fragments while a
 * progress dialog is shown.
 */
package cn.calvolia.app.syncsend.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvolia.app.syncsend.R;
import cn.calvolia.app.syncsend.net.WeiBo;
import cn.calvolia.app.syncsend.net.WordPress;
import cn.calvolia.app.syncsend.util.BitmapUtil;
import cn.calvolia.app.syncsend.util.MyActivity;
import cn.calvolia.app.syncsend.util.Update;
import cn.calvolia.app.syncsend.view.adapter.adapter.GridViewAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用主界面$主入口
 */
public class MainActivity extends MyActivity {
    //声明布局控件
    CheckBox check_weibo, check_weixin, check_qq, check_qzone, check_twitter;
    EditText edit_msg;
    TextView tv_send_msg, tv_help, tv_intro, tv_about;
    GridView grid_add_img;
    /**
     * Progress dialog owned by HttpSend: created in onPreExecute and dismissed in onPostExecute.
     */
    SweetAlertDialog pDialog;

    //声明global变量
    static final String ADD_IMGVIEW_TAG = "add_img";
    /**
     * Stays 0 until the first share, and onResume only advances to the next platform when this
     * holds one of the five ids put into ID.
     */
    int sendID = 0;                 //被选中的社交平台id
    static final int ID_WEIBO = 1,  //发送到新浪微博
            ID_WEIXIN = 2,          //发送到微信
            ID_QQ = 3,              //发送到手机QQ
            ID_QZONE = 4,           //发送到QQ空间
            ID_TWITTER = 5,         //发送到Twitter
            ID_MOMO = 6;            //发送到陌陌
    /**
     * These strings serve as the keys of ID, as the switch labels in showSysShare and as
     * substrings matched against the package or class names of resolved share activities.
     */
    static final String PACKAGE_WEIBO = "com.sina.weibo",
            PACKAGE_WEIXIN = "com.tencent.mm",
            PACKAGE_QQ = "com.tencent.mobileqq",
            PACKAGE_QZONE = "com.qzone",
            PACKAGE_TWITTER = "com.twitter.android",
            PACKAGE_MOMO = "com.immomo.momo";
    /**
     * Keys are inserted in checkbox order by the send click, so platforms are shared in the order
     * weibo, weixin, qq, qzone, twitter, skipping unticked ones.
     */
    LinkedHashMap<String, Integer> ID;
    AlertDialog dialog_help;
    GridViewAdapter gridViewAdapter;
    /**
     * Tiles backing the grid adapter; the add tile is first and picked images are appended behind
     * it.
     */
    LinkedList<ImageView> list;
    ImageView img_add;
    /**
     * Content uris of accepted images in pick order, sent as EXTRA_STREAM.
     */
    ArrayList<Uri> mUri;


    /**
     * Null until the first send click; the ID.size() check in onResume keeps it from being read
     * before then.
     */
    Iterator<String> it;        //声明一个迭代器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // initUI must run before initView and initEvents, which use the views and the list, uri
        // and map objects it creates.
        initUI();
        initView();
        isUpdate();
        initEvents();
    }

    //检查软件更新
    private void isUpdate() {
        Update update = new Update(MainActivity.this, 0);
        update.checkUpdateInfo();
    }

    //初始化控件
    private void initUI() {
        check_weibo = (CheckBox) findViewById(R.id.check_weibo);
        check_weixin = (CheckBox) findViewById(R.id.check_weixin);
        check_qq = (CheckBox) findViewById(R.id.check_qq);
        check_qzone = (CheckBox) findViewById(R.id.check_qzone);
        check_twitter = (CheckBox) findViewById(R.id.check_twitter);
        edit_msg = (EditText) findViewById(R.id.edit_msg);
        grid_add_img = (GridView) findViewById(R.id.grid_add_img);
        tv_send_msg = (TextView) findViewById(R.id.tv_send_msg);
        tv_help = (TextView) findViewById(R.id.tv_help);

        list = new LinkedList<>();
        mUri = new ArrayList<>();

        // Starts empty, so the onResume that follows onCreate skips advancing.
        ID = new LinkedHashMap<>();
    }

    //控件初始化
    private void initView() {
        img_add = new ImageView(MainActivity.this);
        img_add.setTag(ADD_IMGVIEW_TAG);
        // The add tile uses the same height as the image tiles added later.
        img_add.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, BitmapUtil.TILE_SIZE));
        img_add.setImageDrawable(getResources().getDrawable(R.drawable.add_pic));
        list.add(img_add);

        gridViewAdapter = new GridViewAdapter(MainActivity.this, list);
        grid_add_img.setAdapter(gridViewAdapter);

        grid_add_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the add tile carries this tag, so image tiles ignore clicks; a size below
                // 10 means fewer than nine images have been added.
                if (ADD_IMGVIEW_TAG.equals(view.getTag()) && list.size() < 10) {
                    selectPic();
                }
            }
        });
    }

    private void initEvents() {
        //发送点击事件
        tv_send_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each send starts from a fresh selection, and the iterator below is replaced too,
                // so a new send restarts from the first ticked platform.
                if (ID.size() > 0) ID.clear();
                if (check_weibo.isChecked()) ID.put(PACKAGE_WEIBO, ID_WEIBO);
                if (check_weixin.isChecked()) ID.put(PACKAGE_WEIXIN, ID_WEIXIN);
                if (check_qq.isChecked()) ID.put(PACKAGE_QQ, ID_QQ);
                if (check_qzone.isChecked()) ID.put(PACKAGE_QZONE, ID_QZONE);
                if (check_twitter.isChecked()) ID.put(PACKAGE_TWITTER, ID_TWITTER);

                // Example: weibo and qq ticked gives {weibo=1, qq=3}; weibo is shared now and qq
                // when the activity resumes.
                if (ID.size() == 0)
                    Toast.makeText(MainActivity.this, "请至少勾选一个社交平台", Toast.LENGTH_SHORT).show();
                else {
                    it = ID.keySet().iterator();
                    String packageName = it.next();
                    Log.e("packageName", "packageName=" + packageName + "--value=" + String.valueOf(ID.get(packageName)));
                    showSysShare(packageName, ID.get(packageName));
                }
            }
        });

        //长按发送:确认后直接发布到新浪微博和 WordPress
        tv_send_msg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("直接发布")
                        .setContentText("确定发布到新浪微博和 WordPress 吗？")
                        .setCancelText("取消")
                        .setConfirmText("发布")
                        .setConfirmClickListener(new SendConfirmListener(MainActivity.this))
                        .show();
                // Returning true consumes the long press, so the plain click handler does not also
                // start sharing.
                return true;
            }
        });

        //打开帮助界面
        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new view and dialog are built on every open, and tv_intro and tv_about are
                // rebound to this view.
                View view_help = LayoutInflater.from(MainActivity.this).inflate(R.layout.list_help_item, null);
                tv_intro = (TextView) view_help.findViewById(R.id.tv_intro);
                tv_about = (TextView) view_help.findViewById(R.id.tv_about);

                tv_intro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dialog_help is assigned below, before either row can be tapped;
                        // dismissing first keeps the dialog from still showing when the user
                        // returns.
                        dialog_help.dismiss();
                        Intent intent = new Intent(MainActivity.this, IntroActivity.class);
                        startActivity(intent);
                    }
                });

                tv_about.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_help.dismiss();
                        Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                });

                dialog_help = new AlertDialog.Builder(MainActivity.this)
                        .setView(view_help)
                        .show();
            }
        });
    }

    public void showSysShare(String type, int num) {
        // This is recorded before any early return. A skipped platform shows an error dialog instead,
        // and confirming it moves on to the next platform.
        sendID = num;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, edit_msg.getText().toString());

        if (mUri.size() == 0)
            share.setType("text/plain");
        else {
            share.setType("image/*");
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUri);
        }

        // Handlers are resolved for the intent as typed above, so whether a platform's app appears
        // depends on whether images are attached; with no handlers at all, neither a dialog nor a
        // chooser is shown.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        boolean installed = false;
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<>();
            for (ResolveInfo info : resInfo) {
                Log.e("info","packageName=" + info.activityInfo.packageName + "--activity=" +info.activityInfo.name);
                // A platform counts as present when the lowercased package name or the activity
                // class name contains its package string; the first match ends the loop through
                // the break after the switch.
                if (!info.activityInfo.packageName.toLowerCase().contains(type) && !info.activityInfo.name.contains(type)) {
                    continue;
                }

                installed = true;
                // setPackage limits the chooser to that app's share activities, while setClassName
                // names one activity directly.
                switch (type) {
                    case PACKAGE_WEIBO:
                        share.setPackage(PACKAGE_WEIBO);
                        break;
                    case PACKAGE_WEIXIN:
                        // A text-only share to this target returns before any chooser opens, and
                        // confirming the error dialog moves on to the next platform.
                        if (share.getType().contains("text")){
                            showClickDismissDialog("发布失败","发送到朋友圈请至少选择一张图片");
                            return;
                        } else {
                            Toast.makeText(this,"发送到微信朋友圈时，长按微信的输入框点粘贴才能显示文字",Toast.LENGTH_LONG).show();
                            // The message is put on the clipboard because, as the toast tells the
                            // user, the timeline screen only shows the text once it is pasted.
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("content", edit_msg.getText().toString()));
                            share.setClassName(PACKAGE_WEIXIN, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        }
                        break;
                    case PACKAGE_QQ:
                        share.setClassName(PACKAGE_QQ, "com.tencent.mobileqq.activity.JumpActivity");
                        break;
                    case PACKAGE_QZONE:
                        share.setPackage(PACKAGE_QZONE);
                        break;
                    case PACKAGE_TWITTER:
                        share.setClassName(PACKAGE_TWITTER, "com.twitter.android.composer.ComposerActivity");
                        break;
                    default:
                        break;
                }
                break;
            }

            // Reached when no resolved activity matched; the dialog's confirm button advances to
            // the next platform.
            if (!installed) {
                String name = "";
                switch (type) {
                    case PACKAGE_WEIBO:
                        name = "新浪微博";
                        break;
                    case PACKAGE_WEIXIN:
                        name = "微信";
                        break;
                    case PACKAGE_QQ:
                        name = "腾讯QQ";
                        break;
                    case PACKAGE_QZONE:
                        name = "QQ空间";
                        break;
                    case PACKAGE_TWITTER:
                        name = "推特";
                        break;
                    default:
                        break;
                }
                showClickDismissDialog("发送失败", "检测到你没有安装" + name + "暂时不能同步发送");
            } else {
                // The chooser runs on the narrowed intent; coming back from it triggers onResume,
                // which shares to the next platform.
                Intent choose = Intent.createChooser(share, "请选择一种");
                startActivity(choose);
            }
        }
    }

    /**
     * Error dialog used for skipped platforms; its confirm also advances the iterator, so one
     * failure does not stop the rest of the queue.
     */
    public void showClickDismissDialog(String title, String content) {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setConfirmText("确定")
                .setTitleText(title)
                .setContentText(content)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        getIdByIterator();
                    }
                })
                .show();
    }

    /**
     * Each picked image becomes a new tile appended after the existing ones, 300 pixels tall like
     * the add tile. The ninth image takes the add tile's place, so no more can be picked.
     */
    public void addImageView(Bitmap bmp) {
        img_add = new ImageView(MainActivity.this);
        img_add.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_add.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, BitmapUtil.TILE_SIZE));
        img_add.setImageBitmap(bmp);
        list.add(img_add);
        if (list.size() == 10) {
            list.removeFirst();
        }

        // The adapter reads list directly, so this redraws the grid with the new tile and, after
        // the ninth image, without the add tile.
        gridViewAdapter.notifyDataSetChanged();
    }

    public void selectPic() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // onActivityResult does not check request code 1; any successful result is treated as a
        // picked image.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();

            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                // The file path is looked up through the DATA column, and its suffix decides
                // whether the image is accepted.
                Cursor cursor = managedQuery(uri, projection, null, null, null);

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Only the first row of the result is read.
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index);

                /* 判断图片尾缀 */
                    if (path.endsWith("jpg") || path.endsWith("png") || path.endsWith("jpeg")) {
                        Log.e("tag", "picPath = " + path);
                        // The uri goes into the share list and the decoded bitmap into the grid,
                        // keeping both in pick order.
                        mUri.add(uri);
                        addImageView(BitmapUtil.GetImageFromPath(path));
                    } else {
                        showToast("你选择的不是有效图片");
                    }
                }
            } catch (Exception e) {
                // Any failure while querying, reading the path or decoding gives the same toast as
                // a wrong suffix.
                showToast("你选择的不是有效图片");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getIdByIterator() {
        // Does nothing once the iterator is exhausted; ID is not cleared, so later resumes call
        // this without effect.
        if (it.hasNext()) {
            String packageName = it.next();
            Log.e("packageName", "packageName=" + packageName + "--value=" + String.valueOf(ID.get(packageName)));
            showSysShare(packageName, ID.get(packageName));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatService.onResume(this);

        // Example: returning from the weibo chooser resumes with sendID 1, and the next key, such
        // as qq, is shared.
        if (ID.size() > 0) {
            switch (sendID) {
                case ID_WEIBO:
                    getIdByIterator();
                    break;
                case ID_WEIXIN:
                    getIdByIterator();
                    break;
                case ID_QQ:
                    getIdByIterator();
                    break;
                case ID_QZONE:
                    getIdByIterator();
                    break;
                case ID_TWITTER:
                    getIdByIterator();
                    break;
                default:
                    break;
            }
        }
    }

    //=================================退出程序逻辑===================================
    private long exit_time;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long now = System.currentTimeMillis();
            // exit_time starts at 0, so the first press always shows the toast. Presses at 10000
            // and 11500 ms differ by 1500, which exits; a second press at 12500 ms shows the toast
            // again and restarts the window.
            if ((now - exit_time) <= 2000) {
                finish();
                // After finishing the activity, the process itself is ended.
                System.exit(0);
            } else {
                exit_time = now;
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            }
            // Back is consumed in both branches, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //==================================发送逻辑=======================================
    class HttpSend extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("正在发布...");
            // Not cancelable, so the user cannot dismiss it while the fragments are being added
            // and the task is still running.
            pDialog.setCancelable(false);
            pDialog.show();
            //两个联网发布的 Fragment 没有界面,加入后各自登录并发布
            getFragmentManager().beginTransaction()
                    .add(new WeiBo(), "weibo")
                    .add(new WordPress(), "wordpress")
                    .commit();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Returns at once, so onPostExecute runs right after onPreExecute's work is queued.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is replaced by a notice that the feature is still under test.
            pDialog.dismissWithAnimation();

            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("敬请期待")
                    .setContentText("该功能正在测试阶段，敬请期待")
                    .setConfirmText("确定")
                    .setConfirmClickListener(null)
                    .show();
        }
    }
}
