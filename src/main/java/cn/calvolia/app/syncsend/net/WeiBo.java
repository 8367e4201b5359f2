/*
 * Signs in to Weibo through its SSO endpoints and then posts the text in msg, as a chain of steps
 * in which each step starts the next. onCreate builds the encoded user name and fetches
 * servertime, nonce and pubkey. It then loads a local page in a WebView, whose script turns the
 * password into sp and hands it back through the getData bridge. login posts the form on a worker
 * thread, keeps the SU cookies in FirstCookie and follows the returned URL in getCookie, which
 * gathers SecondCookie and calls sendWeibo. The shared HttpClient and these string fields carry
 * state between steps, so each step must run after the one before has set them, and results reach
 * the UI only as message codes posted to handler.
 */
package cn.calvolia.app.syncsend.net;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.calvolia.app.syncsend.util.MyFragment;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiBo extends MyFragment{
	
	/**
	 * Created in getParameter and used only for the prelogin request; the later steps use client
	 * instead.
	 */
	HttpUtils http;

	final String LoginUrl = "http://login.sina.com.cn/sso/login.php?client=ssologin.js(v1.4.18)";

	//分别是登录时的四个参数
	private String servertime;
	private String nonce;
	private String pubkey;
	/**
	 * Password produced by getPwd in the WebView page and delivered through GetSpClass.get; it
	 * stays null until then, so login must not run earlier.
	 */
	private String sp;
	
	//登录过程
	private String su;
	private String username = "your_username";
	private String pwd = "your_password";
	
	//发布过程的参数,uid 和 pid 从返回的页面中获取
	private String msg = "模拟发布新浪微博";
	private String uid = "";
	private String pid = "";
	/**
	 * Created in login and reused by getCookie and sendWeibo, so the cookie store filled by the
	 * login reply carries into the later requests.
	 */
	HttpClient client;
	/**
	 * Name=value pairs of cookies whose names contain SU, joined by ';'. FirstCookie is built in
	 * login and sent by getCookie; SecondCookie is built the same way in getCookie and sent by
	 * sendWeibo.
	 */
	private String FirstCookie = "";
	private String SecondCookie = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getBaseData must run first because the prelogin URL built in getParameter embeds su.
		getBaseData();
		getParameter();
	}
	private void getBaseData(){
		try {
			// The user name is URL-encoded as UTF-8 and then Base64-encoded; trim drops the
			// newline that Base64.DEFAULT appends. For a@b the encoded form is a%40b, whose Base64
			// is YSU0MGI=.
			su = Base64.encodeToString(URLEncoder.encode(username,"UTF-8").getBytes(),Base64.DEFAULT).trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取 servertime、nonce、pubkey 3个参数
	 */
	public void getParameter() {
		http = new HttpUtils();
		String url = "http://login.sina.com.cn/sso/prelogin.php?entry=weibo&callback=&su=" + su + "&rsakt=mod&checkpin=1&client=ssologin.js";
		// xUtils delivers the callback asynchronously; the three fields must be set before
		// getRsaPwd starts the WebView, because GetSpClass.init later passes them to the page
		// script.
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject obj = new JSONObject(responseInfo.result);
					servertime = obj.getString("servertime");
					nonce = obj.getString("nonce");
					pubkey = obj.getString("pubkey");
					//在 js 中计算加密后的密码
					getRsaPwd();

				} catch (JSONException e) {
					// A missing key also lands here, since getString throws JSONException; no
					// WebView is created then, so the chain stops.
					showToast("json解析错误");
				}
			}
			@Override
			public void onFailure(HttpException e, String reason) {
				showToast("登录失败");
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void getRsaPwd(){
		// The WebView is never added to a layout; it exists only to run the script in the asset
		// page.
		WebView web = new WebView(getActivity());
		web.getSettings().setJavaScriptEnabled(true);
		GetSpClass getsp = new GetSpClass(web, handler);
		// Registered before loadUrl so that the page can call getData.init() and getData.get(sp)
		// as soon as it loads.
		web.addJavascriptInterface(getsp, "getData");
		web.loadUrl("file:///android_asset/weibo.html");
	}

	public void login() {
		// The blocking HttpClient calls must stay off the main thread, so login and the getCookie
		// and sendWeibo requests that follow start from this worker.
		new Thread() {
			public void run() {
				try {
					client = new DefaultHttpClient();
					 HttpPost httpPost = new HttpPost(LoginUrl);
					 httpPost.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
					 httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
					 httpPost.setHeader("Host","login.sina.com.cn");
					 httpPost.setHeader("Origin","http://weibo.com");
					 httpPost.setHeader("Referer","http://weibo.com/login.php");
					 httpPost.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36");
					 List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
					 nvps.add(new BasicNameValuePair("entry", "weibo")); 
					 nvps.add(new BasicNameValuePair("gateway", "1"));
					 nvps.add(new BasicNameValuePair("from", "")); 
					 nvps.add(new BasicNameValuePair("savestate", "7")); 
					 nvps.add(new BasicNameValuePair("useticket", "1")); 
					 nvps.add(new BasicNameValuePair("ssosimplelogin", "1")); 
					 nvps.add(new BasicNameValuePair("vsnf", "1")); 
					 nvps.add(new BasicNameValuePair("su", su));
					 nvps.add(new BasicNameValuePair("returntype", "META")); 
					 nvps.add(new BasicNameValuePair("servertime", servertime)); 
					 nvps.add(new BasicNameValuePair("nonce", nonce)); 
					 nvps.add(new BasicNameValuePair("pwencode", "rsa2")); 
					 nvps.add(new BasicNameValuePair("rsakv", "1330428213")); 
					 nvps.add(new BasicNameValuePair("sp", sp));  
					 nvps.add(new BasicNameValuePair("sr", "1600*900"));  
					 nvps.add(new BasicNameValuePair("encoding", "UTF-8")); 
					 nvps.add(new BasicNameValuePair("prelt", "111")); 
					 nvps.add(new BasicNameValuePair("url","http://weibo.com/ajaxlogin.php?framelogin=1&callback" +
				               "=parent.sinaSSOController.feedBackUrlCallBack"));
					 
					 httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));    
					 HttpResponse response = client.execute(httpPost);
					 
					 //返回页面的数据
					 String result = EntityUtils.toString(response.getEntity());
					 String url = result.substring(result.lastIndexOf("http"),result.lastIndexOf("'"));
					 if(result.contains("retcode\":0")){
						 // Only cookies whose names contain SU are kept, joined with ';'; cookies
						 // SUA=1 and ALF=2 give SUA=1.
						 List<Cookie> cookies = ((AbstractHttpClient)client).getCookieStore().getCookies();
						 // If the store is empty, no message is sent to handler and the chain ends
						 // silently.
						 if (!cookies.isEmpty()){  
				        		String split = "";
				        		for (Cookie ck: cookies){
				        			if(ck.getName().contains("SU")){
				        				FirstCookie += split + ck.getName() + "=" + ck.getValue();
				        				split = ";";
				        			}
				        		}
				        		// The body has already been read, so ending the request here comes
				        		// before getCookie reuses client on this same thread.
				        		httpPost.abort(); 
				        		getCookie(url);
					        }
					 } else {
						 handler.sendEmptyMessage(LOGIN_FAILED);
					 }
				} catch (Exception e) {
					handler.sendEmptyMessage(LOGIN_NET_FAILED);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Runs on the login worker thread and reuses the client created there.
	 */
	public void getCookie(String url){
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			httpGet.setHeader("Accept-Language","zh-CN,zh;q=0.8"); 
	        httpGet.setHeader("Host","weibo.com"); 
	        httpGet.setHeader("Cookie",FirstCookie); 
	        httpGet.setHeader("If-Modified-Since","Thu,27 Aug 2015 01:24:28 GMT");
	        httpGet.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 " + 
	                "(KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36");
			
			 HttpResponse response = client.execute(httpGet);
			 String result = EntityUtils.toString(response.getEntity(), "gbk");
			 // For a body containing "uniqueid":"123","userid" the start is the index of uniqueid
			 // plus 11 (eight letters and the three characters ":") and the end is the index of
			 // userid minus 3 (the "," before it), giving 123. Indices that fall out of range
			 // throw, and the exception is reported as GETCookie_NET_FAILED.
			 uid = result.substring(result.indexOf("uniqueid") + 11,result.indexOf("userid") - 3);
			 // The same store is read again, now holding any cookies set by this reply, and
			 // SecondCookie is built with the same SU filter; as in login, an empty store ends the
			 // chain without a message.
			 if(result.contains("result\":true")){
				 List<Cookie> cookies = ((AbstractHttpClient)client).getCookieStore().getCookies();
				 if(!cookies.isEmpty()){
					 String split = "";
					 for(Cookie ck : cookies){
						 if(ck.getName().contains("SU")){
							 SecondCookie += split + ck.getName() + "=" + ck.getValue();
							 split = ";";
						 }
					 }
					 // sendWeibo starts its own thread, so this worker finishes right after the
					 // call.
					 sendWeibo();
				 }
			 } else {
				 handler.sendEmptyMessage(GETCookie_FAILED);
			 }
		} catch (Exception e) {
			handler.sendEmptyMessage(GETCookie_NET_FAILED);
			e.printStackTrace();
		}
	}

	
	private void uploadImg(){
		String url = "http://picupload.service.weibo.com/interface/pic_upload.php?rotate=0&app=miniblog&s=json&mime=image/jpeg&data=1&wm=";	
		String Path = Environment.getExternalStorageDirectory() + "/Pictures/z.jpg";
		FileEntity en = new FileEntity(new File(Path),"binary/octet-stream");
		
		HttpPost post = new HttpPost(url);
		post.setHeader("Accept","*/*");
		post.setHeader("Accept-Encoding","gzip,deflate"); 
		post.setHeader("Content-Type","application/octet-stream"); 
		post.setHeader("Accept-Language","zh-CN,zh;q=0.8"); 
		post.setHeader("Host","picupload.service.weibo.com"); 
		post.setHeader("Origin","http://js.t.sinajs.cn");
		post.setHeader("Referer","http://js.t.sinajs.cn/t5/album/static/swf/v5/upload.swf?v=wv28W6");
		post.setHeader("cookie",SecondCookie); 
		post.setHeader("X-Requested-With","ShockwaveFlash/17.0.0.188");
		post.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.152 Safari/537.36");
		
        post.setEntity(en);
        try {
			HttpResponse response = client.execute(post);
		    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
		    if(result.contains("pid")){
		    	pid = result.substring(result.indexOf("pid") + 6,result.indexOf("\"name") - 2);
		    	sendWeibo();
		    	Log.e("pid",pid);
		    	Log.e("content",result);
		    } else {
		    	handler.sendEmptyMessage(UPLOAD_FAILED);
		    }
		    
        } catch (Exception e) {
        	handler.sendEmptyMessage(UPLOAD_NET_FAILED);
			e.printStackTrace();
		}
        
	}
	
	
	private void sendWeibo(){
		new Thread(){
			public void run() {
				// __rnd gets the current time in milliseconds, so each request URL differs.
				HttpPost httpPost = new HttpPost("http://weibo.com/aj/mblog/add?ajwvr=6&__rnd="+ System.currentTimeMillis());
		        httpPost.setHeader("Accept", "*/*");
		        httpPost.setHeader("Accept-Encoding", " deflate");
		        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		        // SecondCookie from getCookie carries the session, and the request goes through
		        // the client created in login.
		        httpPost.setHeader("cookie", SecondCookie);
		        httpPost.setHeader("Host", "weibo.com");
		        httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 " + 
		                "(KHTML, like Gecko) Chrome/42.0.2311.152 Safari/537.36");
		        httpPost.setHeader("Origin","http://weibo.com");
		        httpPost.setHeader("Referer", "http://weibo.com/");
		        httpPost.setHeader("X-Requested-With","XMLHttpRequest");
		        
		        List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("location","v6_content_home"));
				params.add(new BasicNameValuePair("appkey",""));
				params.add(new BasicNameValuePair("style_type","1"));
				params.add(new BasicNameValuePair("pic_id",""));
				// msg is the only field filled from this class; pic_id is left empty, so no image
				// is attached.
				params.add(new BasicNameValuePair("text",msg));
				params.add(new BasicNameValuePair("pdetail",""));
				params.add(new BasicNameValuePair("rank","0"));
				params.add(new BasicNameValuePair("rankid",""));
				params.add(new BasicNameValuePair("module","stissue"));
				params.add(new BasicNameValuePair("pub_type","dialog"));
				params.add(new BasicNameValuePair("_t","0"));
				
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
					HttpResponse response = client.execute(httpPost);
					String result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// A body containing code":"100000 counts as published; any other reply, or an
					// exception, gives SEND_FAILED.
					if(result.contains("code\":\"100000")){
						handler.sendEmptyMessage(SEND_SUCCEED);
					} else {
						handler.sendEmptyMessage(SEND_FAILED);
					}	
				} catch (Exception e) {
					handler.sendEmptyMessage(SEND_FAILED);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Bridge exposed to the asset page as getData. The WebView calls its methods on a background
	 * thread, not on the main thread.
	 */
	class GetSpClass {
		WebView web;
		Handler handler;

		GetSpClass(WebView webview, Handler handler) {
			web = webview;
			this.handler = handler;
		}

		@JavascriptInterface
		public void init() {
			// WebView methods must run on the thread that owns the view, so loadUrl is posted
			// through handler instead of being called from the bridge thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					//参数以 JS 字符串字面量传入,避免引号破坏脚本
					web.loadUrl("javascript:getPwd(" + JSONObject.quote(pwd) + "," + JSONObject.quote(servertime) + ","
							+ JSONObject.quote(nonce) + "," + JSONObject.quote(pubkey) + ")");
				}

			});
		}

		@JavascriptInterface
		public void get(String string) {
			// sp is stored before login starts because the login form reads it from this field.
			sp = string;
			login();
		}
	}
	
	/**
	 * Message codes that worker threads send to handler; each distinct value selects one toast in
	 * handleMessage.
	 */
	static final int LOGIN_FAILED = 0;//登录失败
	static final int LOGIN_NET_FAILED = 1;
	static final int GETCookie_FAILED = 2;
	static final int GETCookie_NET_FAILED = 3;
	static final int SEND_SUCCEED = 4;
	static final int SEND_FAILED = 5;
	static final int UPLOAD_NET_FAILED = 6;
	static final int UPLOAD_FAILED = 7;
	
	/**
	 * Created without a Looper argument, so it handles messages on the thread that constructs the
	 * fragment; worker threads use it to reach showToast. Codes not listed are ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOGIN_FAILED:
				showToast("登录失败");
				break;
			case LOGIN_NET_FAILED:
				showToast("登录网络异常");
				break;
			case GETCookie_FAILED:
				showToast("获取cookie失败");
				break;
			case GETCookie_NET_FAILED:
				showToast("获取cookie网络异常");
				break;
			case SEND_SUCCEED:
				showToast("微博发布成功！");
				break;
			case SEND_FAILED:
				showToast("微博发布失败！");
				break;
			case UPLOAD_NET_FAILED:
				showToast("图片上传时时网络异常！");
				break;
			case UPLOAD_FAILED:
				showToast("上传图片失败");
				break;
			}
		}
	};
	
}
