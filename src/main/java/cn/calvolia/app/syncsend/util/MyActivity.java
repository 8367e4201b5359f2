/*
 * Base activity that gives subclasses a one-call short toast.
 */
package cn.calvolia.app.syncsend.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * 界面基类
 */
public class MyActivity extends Activity {

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
