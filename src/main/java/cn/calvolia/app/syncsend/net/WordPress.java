/*
 * Logs in to a WordPress site and posts the text from the edit_msg field as a shuoshuo post, in
 * three chained requests. login posts the credentials with xUtils and collects every Set-Cookie
 * value into cookie. getUserId then loads the new-post page on a worker thread with that cookie
 * and reads the _wpnonce and post_ID hidden fields. sendShuoShuo submits the edit form with those
 * values and content. The http, cookie and content fields are shared across these steps, so each
 * must be filled before the next reads it, and results are shown only as toasts.
 */
package cn.calvolia.app.syncsend.net;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import cn.calvolia.app.syncsend.R;
import cn.calvolia.app.syncsend.util.MyFragment;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WordPress extends MyFragment{
	
	/**
	 * Created in login and reused by sendShuoShuo, so login must run first.
	 */
	HttpUtils http;
	String loginUrl = "https://www.blog.example/wp-login.php";
	/**
	 * All Set-Cookie values from the login reply joined with ';', sent as the Cookie header by
	 * getUserId and sendShuoShuo.
	 */
	String cookie = "";
	String content = "";
	/**
	 * Set to 0 when the login request fails; otherwise left at 1.
	 */
	int login_status = 1;//1为正常
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// login only starts the request. content is read right after this call and used later,
		// when sendShuoShuo builds its form; the activity must already hold the edit_msg view, or
		// the read throws.
		login("your_username","your_password");
		content = ((EditText) getActivity().findViewById(R.id.edit_msg)).getText().toString();
		Log.e("c",content);
	}

	public void login(String user,String pwd){
		http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/x-www-form-urlencoded");
		params.addHeader("Referer", "http://www.blog.example/wp-login.php?redirect_to=http%3A%2F%2Fwww.blog.example%2Fwp-admin%2F&reauth=1");
		params.addBodyParameter("log", user);
		params.addBodyParameter("pwd", pwd);
		params.addBodyParameter("wp-submit", "%E7%99%BB%E5%BD%95");
		params.addBodyParameter("redirect_to", "http://www.blog.example/wp-admin/");
		params.addBodyParameter("testcookie", "1");
		
		http.send(HttpRequest.HttpMethod.POST, loginUrl, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Values are appended raw, attributes included: the headers a=1; path=/ and b=2
				// give a=1; path=/;b=2.
				Header[] head = responseInfo.getHeaders("Set-Cookie");
				String split = "";
				for(Header h : head){
					cookie += split + h.getValue();
					split = ";";
				}
				getUserId();
			}
			
			@Override
			public void onFailure(HttpException e, String msg) {
				login_status = 0;
			}
		});
	}
	
	private void getUserId(){
		// Jsoup's get() blocks, so the page fetch runs on this worker thread.
		new Thread(){
			public void run() {
				super.run();
				try {
					Document doc = Jsoup.connect("https://www.blog.example/wp-admin/post-new.php?post_type=shuoshuo").header("Cookie", cookie).get();
					// The hidden fields are looked up inside the element with id post; if the page
					// lacks any of them, the null result throws and the catch shows the failure
					// toast.
					Element post = doc.getElementById("post");
					Element _wpnonce = post.getElementById("_wpnonce");
					Element post_ID = post.getElementById("post_ID");
					Log.e("text",_wpnonce.val());
					Log.e("id",post_ID.val());
					sendShuoShuo(_wpnonce.val(),post_ID.val());
				} catch (Exception e) {
					// This catch runs on the worker, so the toast is posted to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							showToast("WordPress说说发布失败");
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Called from the getUserId worker thread with the nonce and post ID read from the new-post
	 * form.
	 */
	public void sendShuoShuo(String wpnonce,String id){
        RequestParams params = new RequestParams();
        params.addHeader("Cookie",cookie);
        params.addHeader("Content-Type","application/x-www-form-urlencoded");
        params.addHeader("Origin","http://www.blog.example");
        params.addHeader("host","www.blog.example");
        params.addHeader("Referer","http://www.blog.example/wp-admin/post-new.php?post_type=shuoshuo");
        params.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
        params.addBodyParameter("_wpnonce", wpnonce);
        params.addBodyParameter("_wp_http_referer","/www.blog.example/wp-admin/post-new.php?post_type=shuoshuo");
        params.addBodyParameter("user_ID", "1");
        params.addBodyParameter("action","editpost");
        params.addBodyParameter("originalaction","editpost");
        params.addBodyParameter("post_author","1");
        params.addBodyParameter("post_type","shuoshuo");
        params.addBodyParameter("original_post_status","auto-draft");
        params.addBodyParameter("referredby","http://www.blog.example/wp-admin/edit.php");
        params.addBodyParameter("_wp_original_http_referer","http://www.blog.example/wp-admin/edit.php");
        params.addBodyParameter("auto_draft","1");
        params.addBodyParameter("post_ID", id);
        params.addBodyParameter("meta-box-order-nonce", "d8e18a44c2");
        params.addBodyParameter("closedpostboxesnonce", "edfe6b9d2d");
        params.addBodyParameter("post_title","");
        params.addBodyParameter("samplepermalinknonce", "90b38fb12e");
        // content holds the text read from edit_msg in onCreate.
        params.addBodyParameter("content", content);
        params.addBodyParameter("sync_to[]", "placeholder");
        params.addBodyParameter("wp-preview","");
        params.addBodyParameter("hidden_post_status", "draft");
        params.addBodyParameter("post_status", "draft");
        params.addBodyParameter("hidden_post_password","");
        params.addBodyParameter("hidden_post_visibility", "public");
        params.addBodyParameter("visibility", "public");
        params.addBodyParameter("post_password","");
        params.addBodyParameter("original_publish", "%E5%8F%91%E5%B8%83");
        params.addBodyParameter("publish", "%E5%8F%91%E5%B8%83");
        params.addBodyParameter("post_name","");
        params.addBodyParameter("post_author_override","1");
        
        http.send(HttpRequest.HttpMethod.POST,"https://www.blog.example/wp-admin/post.php", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Only a reply containing Example Blog shows the success toast; any other
                // successful reply shows nothing.
                if(responseInfo.result.contains("Example Blog")){
                    showToast("WordPress说说发布成功！");
                }
            }
            @Override
            public void onFailure(HttpException e, String msg) {
                showToast("WordPress说说发布失败");
            }
        });
	}
}
