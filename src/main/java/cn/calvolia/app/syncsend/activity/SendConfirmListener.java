/*
 * Handles the confirm button of the long-press publish dialog by dismissing that dialog and
 * running a new HttpSend task bound to the held MainActivity.
 */
package cn.calvolia.app.syncsend.activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

//确认发送弹框点击事件
class SendConfirmListener implements SweetAlertDialog.OnSweetClickListener {
    final MainActivity activity;

    SendConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(SweetAlertDialog sDialog) {
        sDialog.dismissWithAnimation();
        activity.new HttpSend().execute();
    }
}
