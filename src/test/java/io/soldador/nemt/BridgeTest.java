/*
 * Calls the JavaScript bridge that MainActivity registers on its WebView under the name "nemt"
 * directly from the test thread, after a full first install. Synchronous calls return strings that
 * are checked at once. Asynchronous calls take a callback id and answer by evaluating
 * "__event.fireEvent(id...)" in the WebView, which answer() waits for while running the main
 * looper. Started activities are read from the application's shadow queue, and messages from the
 * latest alert dialog. Every test calls open() first, because the helpers read the activity and
 * nemt fields it sets.
 */
package io.soldador.nemt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.soldador.nemt.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Calls the nemt bridge as the page would, on the JSObject that MainActivity hands to its WebView. */
public class BridgeTest extends AppCase {
    /**
     * Set by open(); null before it, and fired() and answer() dereference it.
     */
    private MainActivity activity;
    private JSObject nemt;

    /**
     * install() agrees to the policy, picks province 11 and waits for index.html, so the bridge
     * exists and device values such as the province are already stored.
     */
    private JSObject open() throws Exception {
        activity = install();
        nemt = (JSObject) shadowOf(webView(activity)).getJavascriptInterface("nemt");
        return nemt;
    }

    /**
     * Only the last evaluated script is kept, so each asynchronous call below is awaited before
     * the next one can replace its answer.
     */
    private String fired() {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Waits for the page's function id to be called, and gives what it was handed. */
    private String answer(int id) throws Exception {
        // The test extracts the argument list from the call. For "__event.fireEvent(1,[{...}])",
        // it strips the prefix and the closing parenthesis, leaving ",[{...}]", and then drops the
        // leading comma. A call with no argument, "__event.fireEvent(3)", gives "", which is how
        // failures show up below.
        String call = "__event.fireEvent(" + id;
        until(() -> fired() != null && fired().startsWith(call));
        return fired().substring(call.length(), fired().length() - 1).replaceFirst("^,", "");
    }

    /**
     * Reads the message view of the latest AlertDialog, where the bridge's notices appear.
     */
    private static String alert() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Pops the next intent that was passed to startActivity, or null when none was started.
     */
    private static Intent nextIntent() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * deviceReady describes the device as JSON. The province comes from install(), the machine id
     * 1001 from the registration answer, the udid from the "config" preferences, and channel 8
     * from the manifest.
     */
    @Test
    public void deviceCallsDescribeTheDeviceAndDriveTheLoadingScreen() throws Exception {
        open();
        JSONObject device = new JSONObject(nemt.deviceReady());
        assertEquals("android", device.getString("platform"));
        assertEquals("11", device.getString("province"));
        assertEquals("1001", device.getString("machineid"));
        assertEquals(activity.getSharedPreferences("config", 0).getString("udid", null), device.getString("udid"));
        assertEquals(8, device.getInt("channel"));
        assertEquals(Build.VERSION.RELEASE, device.getString("version"));
        assertEquals(server.url(), device.getString("ajax"));

        DialogLoading loading = loading();
        // The fraction is scaled to a bar of 100, so 0.5 gives 50.
        nemt.deviceProgress(0.5);
        ProgressBar progress = loading.findViewById(R.id.progress);
        assertEquals(100, progress.getMax());
        assertEquals(50, progress.getProgress());
        // deviceRetry shows the Retry button and deviceHide closes the loading dialog, so the page
        // drives this screen once it has loaded.
        nemt.deviceRetry();
        assertEquals(View.VISIBLE, loading.findViewById(R.id.btnRetry).getVisibility());
        nemt.deviceHide();
        assertFalse(loading.isShowing());
    }

    /**
     * The database is named by the page and lives at getDatabasePath(name).
     */
    @Test
    public void sqliteCallsRunStatementsOnTheDatabaseThePageNames() throws Exception {
        open();
        nemt.sqliteOpen("user.dat");
        // A statement with no rows and no insert returns an empty array.
        assertEquals("[]", nemt.sqliteExecuteNow("user.dat", "create table scores(name text, score int)", null));
        // sqliteExecuteNow takes its parameters as a JSON array string and returns a one-element
        // array with rowsAffected and, for an insert, insertId.
        assertEquals("[{\"rowsAffected\":1,\"insertId\":1}]",
                nemt.sqliteExecuteNow("user.dat", "insert into scores(name, score) values(?, ?)", "[\"张三\", 520]"));
        // The asynchronous form takes an Object[] and answers callback 1. The insertId is 2
        // because this is the second row.
        nemt.sqliteExecute("user.dat", "insert into scores(name, score) values(?, ?)", new Object[]{"李四", 480}, 1);
        assertEquals("[{\"rowsAffected\":1,\"insertId\":2}]", answer(1));
        // A failing statement, here on a missing table, answers with no argument.
        nemt.sqliteExecute("user.dat", "insert into missing values(1)", null, 3);
        assertEquals("", answer(3));

        // Rows come back as objects keyed by column. Ordering by score puts 李四 (480) before 张三
        // (520).
        nemt.sqliteExecute("user.dat", "select name, score from scores where score > ? order by score", new Object[]{400}, 2);
        JSONArray rows = new JSONArray(answer(2));
        assertEquals(2, rows.length());
        assertEquals("李四", rows.getJSONObject(0).getString("name"));
        assertEquals(520, rows.getJSONObject(1).getInt("score"));

        // An update reports rowsAffected only: 2, because both rows match.
        assertEquals("[{\"rowsAffected\":2}]", nemt.sqliteExecuteNow("user.dat", "update scores set score = score + ?", "[10]"));
        // The statement after sqliteClose still runs on the same name, so a closed database is
        // opened again on demand.
        nemt.sqliteClose("user.dat");
        assertEquals("[{\"rowsAffected\":1}]", nemt.sqliteExecuteNow("user.dat", "delete from scores where name = ?", "[\"张三\"]"));
        // Only 李四 is left, at 480 + 10 = 490.
        assertEquals("[{\"name\":\"李四\",\"score\":490}]", nemt.sqliteExecuteNow("user.dat", "select * from scores", null));

        File file = activity.getDatabasePath("user.dat");
        assertTrue(file.exists());
        nemt.sqliteDelete("user.dat");
        assertFalse(file.exists());
    }

    @Test
    public void networkCallsReachTheServerAndAnswerThePage() throws Exception {
        open();
        String provinces = "{\"p\":[{\"d\":11,\"n\":\"北京\"},{\"d\":31,\"n\":\"上海\"},{\"d\":44,\"n\":\"广东\"}]}";
        // ajaxGet hands the body to the page as a JSON-quoted string, hence JSONObject.quote.
        nemt.ajaxGet(server.url() + "nemt_province.ashx", 1);
        assertEquals(JSONObject.quote(provinces), answer(1));
        nemt.ajaxPost(server.url() + "machine.ashx", "{\"udid\":\"PAGE\"}", 2);
        // Wrapping the quoted answer in brackets and reading element 0 unquotes it. The install
        // has already registered once, and this second registration expects 1002.
        assertEquals(1002, new JSONObject(new JSONArray("[" + answer(2) + "]").getString(0)).getInt("machineid"));
        // An HTTP error answers with no argument.
        nemt.ajaxGet(server.url() + "missing.ashx", 3);
        assertEquals("", answer(3));
        // Nothing listens on port 1, so the connection fails, and that also answers with no
        // argument.
        nemt.ajaxPost("http://127.0.0.1:1/machine.ashx", "{}", 4);
        assertEquals("", answer(4));

        // ajaxGetNow returns the raw, unquoted body, or "" on failure.
        assertEquals(provinces, nemt.ajaxGetNow(server.url() + "nemt_province.ashx"));
        assertEquals("", nemt.ajaxGetNow(server.url() + "missing.ashx"));
        // ajaxLoad returns the whole text, including its trailing newline, or "" when the path is
        // missing.
        assertEquals("欢迎使用志愿填报数据，数据每年更新。\n", nemt.ajaxLoad("/notice.txt"));
        assertEquals("", nemt.ajaxLoad("/missing.txt"));
    }

    @Test
    public void schemeCallsOpenTheUrlAndCopyTheText() throws Exception {
        open();
        // A URL opens as ACTION_VIEW with the exact URI.
        nemt.schemeOpenURL("https://example.org/a?b=1");
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a?b=1"), view.getData());
        // From here, startActivity fails for intents that no installed activity resolves. The
        // bridge must handle that without throwing, and nothing is recorded.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        nemt.schemeOpenURL("nosuchapp://open");
        assertEquals(null, nextIntent());

        nemt.schemeCopyToClipboard("复制这段文字");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("复制这段文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void weixinSharesHandWeChatAWebPageWithItsThumbnail() throws Exception {
        open();
        // Sharing to a friend uses the session scene. The thumbnail path is fetched, and its bytes
        // equal the skin's share.png.
        nemt.schemeShareToWeixin("https://example.org/s", "标题", "描述", "/share.png");
        Intent intent = nextIntent();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The request is rebuilt from the intent extras in the same way the WeChat SDK reads them,
        // and req is reused for the second share.
        req.fromBundle(intent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
        assertEquals("https://example.org/s", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/skin/share.png").toPath()), req.message.thumbData);

        // The friend-circle share uses the timeline scene. A missing thumbnail falls back to
        // R.drawable.logo, which is compared by decoded width because re-encoding changes the
        // bytes.
        nemt.schemeShareToFriend("https://example.org/f", "朋友圈", "描述", "/missing.png");
        req.fromBundle(nextIntent().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        int logoWidth = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo).getWidth();
        assertEquals(logoWidth, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());

        // With no activity to resolve WeChat, each share shows its own alert instead of starting
        // an intent.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        nemt.schemeShareToWeixin("https://example.org/s", "标题", "描述", "/share.png");
        assertEquals("您尚未安装微信，或者使用的微信版本太低，无法分享给微信好友", alert());
        nemt.schemeShareToFriend("https://example.org/s", "标题", "描述", "/share.png");
        assertEquals("您尚未安装微信，或者使用的微信版本太低，无法分享到微信朋友圈", alert());
    }

    @Test
    public void qqSharesReachTheQqStandInWithTheirBundle() throws Exception {
        open();
        // The share bundle carries req_type 1 together with the title, summary, target URL and
        // image URL.
        nemt.schemeShareToQQ("https://example.org/q", "标题", "描述", "https://example.org/i.png");
        Bundle qq = nextIntent().getExtras();
        assertEquals(1, qq.getInt("req_type"));
        assertEquals("标题", qq.getString("title"));
        assertEquals("描述", qq.getString("summary"));
        assertEquals("https://example.org/q", qq.getString("targetUrl"));
        assertEquals("https://example.org/i.png", qq.getString("imageUrl"));

        nemt.schemeShareToQZone("https://example.org/z", "空间", "描述", "https://example.org/i.png");
        Bundle qzone = nextIntent().getExtras();
        assertEquals("https://example.org/z", qzone.getString("targetUrl"));
        // The zone share sends imageUrl as a string list rather than a single string.
        assertEquals("https://example.org/i.png", qzone.getStringArrayList("imageUrl").get(0));
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        open();
        // The Alipay call answers with resultStatus "4000", an empty result and a non-empty memo.
        nemt.payAlipay("app_id=1&biz_content={}", 7);
        JSONObject result = new JSONObject(answer(7));
        assertEquals("4000", result.getString("resultStatus"));
        assertEquals("", result.getString("result"));
        assertTrue(result.getString("memo").length() > 0);
    }

    @Test
    public void wechatPaySendsAPayReqAndHandsWeChatsAnswerBackToThePage() throws Exception {
        open();
        // Without WeChat installed, the call shows an alert and answers callback 8 with the quoted
        // string "1001".
        nemt.payWechat("1900000109", "wx201410272009395522657a690389285100", "5K8264ILTKCH16CQ", "1412000000", "C380BEC2", 8);
        assertEquals("您尚未安装微信，或者使用的微信版本太低，无法使用微信支付", alert());
        assertEquals("\"1001\"", answer(8));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new android.content.pm.ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        nemt.payWechat("1900000109", "wx201410272009395522657a690389285100", "5K8264ILTKCH16CQ", "1412000000", "C380BEC2", 9);
        Intent intent = nextIntent();
        assertEquals("com.tencent.mm.PayEntry", intent.getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(intent.getExtras());
        assertEquals(JSObject.WX_APP_ID, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx201410272009395522657a690389285100", req.prepayId);
        assertEquals("5K8264ILTKCH16CQ", req.nonceStr);
        assertEquals("1412000000", req.timeStamp);
        // packageValue is fixed, while the other fields pass through from the page's arguments.
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("C380BEC2", req.sign);

        // WeChat's answer, built with the SDK's own channel
        PayResp resp = new PayResp();
        // ERR_USER_CANCEL is the SDK's -2, which the page should receive as a quoted string.
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.content = "weixin://sendresp?appid=" + JSObject.WX_APP_ID;
        // send starts WXPayEntryActivity in this app with the response bundle and returns true
        // once it is started.
        assertTrue(MMessageActV2.send(activity, args));
        Intent answer = nextIntent().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // setup() runs the entry activity's lifecycle. It reads the response, answers callback 9
        // with the error code, and finishes itself.
        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        assertEquals("\"-2\"", answer(9));
        assertTrue(entry.get().isFinishing());
    }
}
