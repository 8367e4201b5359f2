/*
 * Shows the usage instructions screen from the activity_intro layout. Only tv_back is given a
 * click listener here, and a click on it just finishes the activity, which returns to whatever
 * started it.
 */
package cn.calvolia.app.syncsend.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.calvolia.app.syncsend.R;

/**
 * 使用说明界面
 */
public class IntroActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
