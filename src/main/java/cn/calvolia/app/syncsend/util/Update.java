/*
 * Checks for a newer app version. checkUpdateInfo fetches a JSON document from UPDATE_URL, and the
 * callback reads it later. Only when the served versionCode is higher than the installed package's
 * does it show a dialog, and that dialog's positive button opens the served url with ACTION_VIEW.
 * Network failures, bad JSON and missing keys end quietly, with nothing shown.
 */
package cn.calvolia.app.syncsend.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

/**
 * 检查软件更新:服务器上的版本号比已安装的新时,提示下载
 */
public class Update {
    //版本信息:{"versionCode":..,"versionName":"..","url":"下载地址"}
    static final String UPDATE_URL = "http://www.site.example/update.json";

    Context context;
    int type;   //0:启动时自动检查,已是最新或连不上服务器时不提示

    public Update(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void checkUpdateInfo() {
        new HttpUtils().send(HttpRequest.HttpMethod.GET, UPDATE_URL, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject info = new JSONObject(responseInfo.result);
                    // getPackageInfo's NameNotFoundException falls into the same catch as the JSON
                    // errors.
                    int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // Strictly greater, so an equal versionCode shows nothing. getInt and
                    // getString throw on a missing key, which the catch turns into no dialog.
                    if (info.getInt("versionCode") > current)
                        showUpdateDialog(info.getString("versionName"), info.getString("url"));
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {
            }
        });
    }

    private void showUpdateDialog(String versionName, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("新版本 " + versionName + " 已发布，是否下载？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
