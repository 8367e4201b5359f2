/*
 * Base fragment whose toast uses the hosting activity as context, so the fragment must be attached
 * when it is called.
 */
package cn.calvolia.app.syncsend.util;

import android.app.Fragment;
import android.widget.Toast;

/**
 * 无界面的联网发布 Fragment 基类
 */
public class MyFragment extends Fragment {

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
