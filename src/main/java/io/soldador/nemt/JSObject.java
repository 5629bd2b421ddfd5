/*
 * Exposes native services to page script in a WebView: device info, SQLite access, HTTP requests,
 * opening URLs, clipboard, WeChat and QQ sharing, and Alipay and WeChat payment. Page script calls
 * the annotated methods on a bridge thread, so anything that touches views, dialogs or activities
 * is posted to the UI thread through the held Activity. Methods that finish later take a funcID
 * and report back through callBack, which evaluates __event.fireEvent(funcID[, value]) in the same
 * WebView, so the page must define that function before making such calls. The WeChat API and the
 * Tencent instance are created once in the constructor and shared by the share and pay methods.
 */
package io.soldador.nemt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.soldador.nemt.wxapi.WXPayEntryActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSObject {
    /**
     * Used both to register the WeChat API and as the appId of each payment request, so both calls
     * carry the same id.
     */
    public final static String WX_APP_ID = "YOUR_WX_APP_ID";
    private final String _ajax;
    private final String _platform;
    private final int _province;
    private final String _udid;
    private final String _uuid;
    private final String _name;
    private final int _channel;
    private final String _version;
    private final int _machineid;
    /**
     * Used for UI-thread posting, starting intents, loading resources, building dialogs and as the
     * context for both SDKs.
     */
    private final Activity _ui;
    private final WebView _webView;
    /**
     * Host hooks for hide, progress and retry; this class calls them only from the UI thread.
     */
    private final Back _back;
    private final IWXAPI _wx_api;
    private final Tencent _mTencent;

    public JSObject(String ajax, String platform, int machineid,int province, int channel, String udid, String uuid, String name, String version, Activity activity, WebView view, Back back) {
        _ajax = ajax;
        _platform = platform;
        _province = province;
        _machineid = machineid;
        _udid = udid;
        _uuid = uuid;
        _name = name;
        _channel = channel;
        _version = version;
        _ui = activity;
        _webView = view;
        _back = back;
        // Registration happens here, before any share or pay method can reach sendReq.
        _wx_api = WXAPIFactory.createWXAPI(activity, WX_APP_ID, false);
        _wx_api.registerApp(WX_APP_ID);

        _mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    }

    /**
     * Returns device info as a JSON string that the page reads synchronously. province and
     * machineid are formatted as decimal strings, while channel stays a number; every bar and
     * safe-area height is fixed at 0. A JSONException is swallowed, so the page gets whatever
     * fields were put before it was thrown.
     */
    @JavascriptInterface
    public String deviceReady() {
        JSONObject json = new JSONObject();
        try {
            json.put("platform", _platform);
            json.put("province", String.format(Locale.CHINA, "%d",_province));
            json.put("machineid",String.format(Locale.CHINA, "%d",_machineid));
            json.put("udid", _udid);
            json.put("uuid", _uuid);
            json.put("name", _name);
            json.put("channel", _channel);
            json.put("version", _version);
            json.put("ajax",_ajax);
            json.put("StatusBarHeight", 0);
            json.put("NavBarHBelow7", 0);
            json.put("NavBarHAbove7", 0);
            json.put("TabBarHeight", 0);
            json.put("TopBarSafeHeight", 0 );
            json.put("BottomSafeHeight", 0);
            json.put("TopBarDifHeight", 0);
        }
        catch (JSONException err)
        {
        }
        return json.toString();
    }

    @JavascriptInterface
    public void deviceHide() {
        // Bridge methods run off the UI thread, so host callbacks are posted; each of these three
        // methods returns before the host code runs.
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _back.hide();
            }
        });
    }

    @JavascriptInterface
    public void deviceProgress(final double step) {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _back.progress(step);
            }
        });
    }

    @JavascriptInterface
    public void deviceRetry() {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _back.retry();
            }
        });
    }

    /*sqlite 插件接口*/
    @JavascriptInterface
    public void sqliteOpen(String name)
    {
        // Open, close and delete pass the database name straight to SQLitePlugin and return
        // nothing to the page.
        SQLitePlugin.open(name);
    }

    @JavascriptInterface
    public void sqliteClose(String name)
    {
        SQLitePlugin.close(name);
    }

    @JavascriptInterface
    public void sqliteDelete(String name)
    {
        SQLitePlugin.delete(name);
    }

    /**
     * Runs SQL asynchronously and reports through callBack. data becomes a JSONArray of bind
     * arguments; if conversion fails, args stays null, the same as passing no data. A null result
     * fires the event with no second argument, otherwise the rows are passed as a script array
     * literal.
     */
    @JavascriptInterface
    public void sqliteExecute(final String name, final String code, final Object[] data,final int funcID)
    {
        JSONArray args = null;
        if(data != null) {
            try
            {
                args = new JSONArray(data);
            }
            catch (JSONException err)
            {
            }
        }
        SQLitePlugin.executeAsync(name, code, args,  new SQLitePlugin.Back() {
            @Override
            public void call(JSONArray reader) {
                callBack(funcID,(reader == null)? null : reader.toString());
            }
        });
    }

    /**
     * Synchronous variant: here data is JSON text, e.g. "[1,\"a\"]" is parsed into two bind
     * arguments, and the rows come back as JSON text on the bridge thread.
     */
    @JavascriptInterface
    public String sqliteExecuteNow(final String name, final String code, final String data)
    {
        JSONArray args = null;
        if(data != null) {
            try
            {
                args = new JSONArray(data);
            }
            catch (JSONException err)
            {
            }
        }
        JSONArray reader = SQLitePlugin.execute(name,code,args);
        return reader.toString();
    }

    /*ajax 网络访问接口*/
    @JavascriptInterface
    public void ajaxGet(String url,final int funcID)
    {
        // The body is quoted with JSONObject.quote because callBack splices the value into script
        // unchanged. An error fires the event with no value, which the page can tell apart from an
        // empty body ("").
        NetWork.Get(url, new NetWork.Back() {
            @Override
            public void finish(String response) {
                callBack(funcID,JSONObject.quote(response));
            }

            @Override
            public void error(String response) {
                callBack(funcID,null);
            }
        });
    }

    @JavascriptInterface
    public void ajaxPost(String url, String data, final int funcID)
    {
      // Same reporting as ajaxGet: quoted body on success, no value on error.
      NetWork.Post(url, data, new NetWork.Back() {
          @Override
          public void finish(String response) {
              callBack(funcID,JSONObject.quote(response));
          }

          @Override
          public void error(String response) {
              callBack(funcID,null);
          }
      });
    }

    /**
     * Blocks the bridge thread until the request finishes; any exception becomes "", which the
     * page cannot tell apart from an empty body.
     */
    @JavascriptInterface
    public String ajaxGetNow(String url)
    {
        try
        {
            return NetWork.GetNow(url);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Reads a stored file by name from the files table of xy.skin.dat and decodes its data column
     * as UTF-8. Only the first matching row is used, and a missing row gives "".
     */
    @JavascriptInterface
    public String ajaxLoad(String key)
    {
        JSONArray reader = SQLitePlugin.execute("xy.skin.dat","select data from files where name=?",new Object[] {key});
        if(reader != null && reader.length() > 0)
        {
            try
            {
                JSONObject item = (JSONObject)reader.get(0);
                byte[] data = (byte[])item.get("data");
                return new String(data, StandardCharsets.UTF_8);
            }
            catch (JSONException err)
            {
                return "";
            }
        }
        else
        {
            return "";
        }
    }

    /*scheme 跳转外部接口*/
    @JavascriptInterface
    public String schemeOpenURL(final String url)
    {
        // ACTION_VIEW lets the system choose a handler from the URI scheme; if none is installed,
        // the request is dropped without notice. The method returns "" before the intent is
        // started, so the page gets no success signal.
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setAction(Intent.ACTION_VIEW);
                try
                {
                    _ui.startActivity(intent);
                }
                catch (ActivityNotFoundException err)
                {
                }
            }
        });
        return "";
    }

    @JavascriptInterface
    public String schemeCopyToClipboard(final String text)
    {
        // The copy is posted to the UI thread, so the page gets "" back before it happens.
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) _ui.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", text));
            }
        });
        return "";
    }

    /**
     * Shares a web page link to a WeChat chat. icon names a stored file whose bytes become the
     * thumbnail; if no row matches or the read fails, the bundled logo is PNG-encoded instead.
     */
    @JavascriptInterface
    public String schemeShareToWeixin(final String url, final String title, final String desc, final String icon)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;
                // Same lookup as ajaxLoad, but the raw bytes are used as thumbnail data without
                // decoding.
                JSONArray reader = SQLitePlugin.execute("xy.skin.dat","select data from files where name=?",new Object[] {icon});
                if(reader != null && reader.length() > 0) {
                    try
                    {
                        JSONObject item = (JSONObject)reader.get(0);
                        byte[] data = (byte[])item.get("data");
                        msg.thumbData = data;
                    }
                    catch (JSONException err)
                    {
                        Bitmap bmp = BitmapFactory.decodeResource(_ui.getResources(), R.drawable.logo);
                        msg.thumbData = bmpToByteArray(bmp);
                    }
                }
                else {
                    Bitmap bmp = BitmapFactory.decodeResource(_ui.getResources(), R.drawable.logo);
                    msg.thumbData = bmpToByteArray(bmp);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction();
                req.message = msg;
                // WXSceneSession targets a single chat; schemeShareToFriend differs only in using
                // WXSceneTimeline and its own alert text.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                // A false return from sendReq is shown as an alert; success is never reported to
                // the page.
                if(!_wx_api.sendReq(req)) {
                    showMessage("您尚未安装微信，或者使用的微信版本太低，无法分享给微信好友");
                }
            }
        });
        return "";
    }

    /**
     * Same flow as schemeShareToWeixin, but posts to the WeChat timeline.
     */
    @JavascriptInterface
    public String schemeShareToFriend(final String url, final String title, final String desc, final String icon)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;
                JSONArray reader = SQLitePlugin.execute("xy.skin.dat","select data from files where name=?",new Object[] {icon});
                if(reader != null && reader.length() > 0) {
                    try
                    {
                        JSONObject item = (JSONObject)reader.get(0);
                        byte[] data = (byte[])item.get("data");
                        msg.thumbData = data;
                    }
                    catch (JSONException err)
                    {
                        Bitmap bmp = BitmapFactory.decodeResource(_ui.getResources(), R.drawable.logo);
                        msg.thumbData = bmpToByteArray(bmp);
                    }
                }
                else {
                    Bitmap bmp = BitmapFactory.decodeResource(_ui.getResources(), R.drawable.logo);
                    msg.thumbData = bmpToByteArray(bmp);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction();
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                if(!_wx_api.sendReq(req)) {
                    showMessage("您尚未安装微信，或者使用的微信版本太低，无法分享到微信朋友圈");
                }
            }
        });
        return "";
    }

    /**
     * Shares a link to QQ. Unlike the WeChat shares, icon is passed as an image URL and is not
     * looked up in the database. req_type is fixed at 1 for both the QQ and Qzone shares, and any
     * exception's message is shown in an alert.
     */
    @JavascriptInterface
    public String schemeShareToQQ(final String url, final String title, final String desc, final String icon)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Bundle qqShare = new Bundle();
                    qqShare.putInt("req_type", 1);
                    qqShare.putString("title", title);
                    qqShare.putString("summary", desc);
                    qqShare.putString("targetUrl", url);
                    qqShare.putString("imageUrl", icon);
                    qqShare.putString("appName", "优选志愿");
                    //打开面板
                    _mTencent.shareToQQ(_ui, qqShare, qqShareListener);
                }
                catch (Exception err)
                {
                    showMessage(err.getMessage());
                }
            }
        });
        return "";
    }

    @JavascriptInterface
    public String schemeShareToQZone(final String url, final String title, final String desc, final String icon)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    //分享类型
                    Bundle qZoneShare = new Bundle();
                    qZoneShare.putInt("req_type", 1);
                    qZoneShare.putString("title", title);
                    qZoneShare.putString("summary", desc);
                    qZoneShare.putString("targetUrl", url);
                    ArrayList<String> imgUrls = new ArrayList<String>();
                    imgUrls.add(icon);
                    // Qzone takes imageUrl as a string list here, so the single icon is wrapped in
                    // a one-item ArrayList.
                    qZoneShare.putStringArrayList("imageUrl", imgUrls);
                    // qqShareListener ignores every outcome, so the page never learns whether a QQ
                    // or Qzone share finished.
                    _mTencent.shareToQzone(_ui, qZoneShare, qqShareListener);
                }
                catch (Exception err)
                {
                    showMessage(err.getMessage());
                }
            }
        });
        return "";
    }

    /**
     * Runs Alipay payV2 on a new thread because it blocks until the payment flow returns; info is
     * the order string. The three known keys are copied out, and any missing key stays "". The
     * JSON object is passed unquoted, so the page receives an object such as
     * {"resultStatus":"…","result":"…","memo":"…"}.
     */
    @JavascriptInterface
    public void payAlipay(final String info, final int funcID)
    {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(_ui);
                Map<String, String> result = alipay.payV2(info, true);
                String resultStatus = "";
                String results = "";
                String memo = "";
                if(result != null)
                {
                    for (String key : result.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultStatus = result.get(key);
                        } else if (TextUtils.equals(key, "result")) {
                            results = result.get(key);
                        } else if (TextUtils.equals(key, "memo")) {
                            memo = result.get(key);
                        }
                    }
                }
                JSONObject res = new JSONObject();
                try
                {
                    res.put("resultStatus",resultStatus);
                    res.put("result",results);
                    res.put("memo",memo);
                }
                catch (JSONException err)
                {
                }
                callBack(funcID,res.toString());
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @JavascriptInterface
    public void payWechat(final String partnerid, final String prepayid, final String noncestr, final String timestamp, final String sign, final int funcID)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The static handler is set before sendReq so that a result routed to
                // WXPayEntryActivity.handler reaches this funcID. Each call replaces it, so an
                // older pending funcID gets no result. msg.what is passed as a quoted string; for
                // example, 0 becomes "0".
                WXPayEntryActivity.handler = new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        callBack(funcID,"\"" + msg.what + "\"");
                    }
                };

                PayReq request = new PayReq();
                request.appId = WX_APP_ID;
                request.partnerId = partnerid;
                request.prepayId= prepayid;
                request.nonceStr= noncestr;
                request.timeStamp= timestamp;
                request.packageValue = "Sign=WXPay";
                request.sign= sign;
                // On send failure an alert is shown and "1001" is reported, in the same
                // quoted-string shape as the handler results.
                if(!_wx_api.sendReq(request)) {
                    showMessage("您尚未安装微信，或者使用的微信版本太低，无法使用微信支付");
                    callBack(funcID,"\"1001\"");
                }
            }
        });
    }

    @JavascriptInterface
    public void payEvent()
    {

    }

    @JavascriptInterface
    public void registerEvent()
    {

    }

    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
        }
        @Override
        public void onCancel() {
        }
        @Override
        public void onError(UiError e) {
        }
    };

    /**
     * Can be called from any thread; the dialog is built and shown on the UI thread.
     */
    private void showMessage(final String msg)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_ui);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle("提示");
                builder.setMessage(msg);
                builder.show();
            }
        });
    }

    /**
     * Builds the page callback. result must already be a valid script literal because it is
     * inserted unescaped: funcID 5 with "\"0\"" gives __event.fireEvent(5,"0"), and null gives
     * __event.fireEvent(5). evaluateJavascript is posted to the UI thread because WebView calls
     * belong there.
     */
    private void callBack(final int funcID,final String result)
    {
        _ui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String code = (result == null)?
                        String.format(Locale.CHINA,"__event.fireEvent(%d)",funcID):
                        String.format(Locale.CHINA,"__event.fireEvent(%d,%s)",funcID,result);
                _webView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Encodes the bitmap as PNG, whose lossless format ignores the quality value, then recycles
     * it, so the caller must not use bmp afterwards.
     */
    private byte[] bmpToByteArray(final Bitmap bmp)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bmp.recycle();
        byte[] result = baos.toByteArray();
        try
        {
            baos.close();
        }
        catch (Exception err)
        {
        }
        return result;
    }

    /**
     * Tags a share request with the current time; two requests in the same millisecond get the
     * same tag.
     */
    private String buildTransaction() {
        return "webpage" + System.currentTimeMillis();
    }

    /**
     * Implemented by the host to control its loading UI; JSObject only calls these methods on the
     * UI thread.
     */
    public interface Back {
        void hide();
        void progress(double step);
        void retry();
    }
}
