/*
 * Shows the about screen and routes its three text links. Back closes the screen, the site link
 * opens a web address through ACTION_VIEW, and the Weibo link launches one named activity of that
 * app directly.
 */
package cn.calvolia.app.syncsend.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.calvolia.app.syncsend.R;

/**
 * 关于页面界面
 */
public class AboutActivity extends Activity implements View.OnClickListener{

    //声明布局控件
    TextView tv_back, tv_site, tv_weibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        //加载布局控件
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_site = (TextView) findViewById(R.id.tv_site);
        tv_weibo = (TextView) findViewById(R.id.tv_weibo);

        //控件事件初始化
        tv_back.setOnClickListener(this);
        tv_site.setOnClickListener(this);
        tv_weibo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_site:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // ACTION_VIEW with an http URI lets the system pick whichever installed app
                // handles web links.
                Uri content_url = Uri.parse("http://www.site.example");
                intent.setData(content_url);
                startActivity(intent);
                break;
            case R.id.tv_weibo:
                intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The component is named explicitly, so if that package or activity is not
                // present, startActivity throws ActivityNotFoundException, which nothing here
                // catches.
                intent.setClassName("com.sina.weibo", "com.sina.weibo.SplashActivity");
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
