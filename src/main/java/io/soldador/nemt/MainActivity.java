/*
 * Starts the app: after a versioned policy is accepted it binds a local download service,
 * registers the device with a server, picks a province, syncs a server-listed set of data files
 * into the database directory and finally loads a WebView page served from those files. Control
 * moves through network callbacks in a fixed chain: saveMachine, initProvince or getProvinceList,
 * getFileListFromUrl, beginDownFile, then downFile repeated through the handler until
 * startProgram. _step records which stage a retry from the loading dialog restarts, and _task and
 * _current are shared between downFile and the handler. The WebViewClient serves the page's
 * resources from app assets, a generated QR code or the skin database.
 */
package io.soldador.nemt;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Compared with the "policy" int stored in the "config" preferences; raising this number makes
     * the policy dialog appear again on the next launch for every install.
     */
    private static final int _policy_ver = 6;
    /**
     * Base URL taken from the system property nemt.server, otherwise a built-in default; each
     * request appends an endpoint name such as machine.ashx, so the value must end with a slash.
     */
    private static final String _url = System.getProperty("nemt.server", "https://www.server.example/ajax/nemt.v1/");

    /**
     * _step is 0 during machine registration, 1 while fetching the file list and 2 while
     * downloading; the loading dialog's retry callback uses it to restart the right stage.
     * _current is the byte total of completed tasks, fed to the progress bar.
     */
    private int _step, _province, _channel, _machineid, _project, _current;
    private String _platform, _udid, _uuid, _name, _version;

    private WebView webView;
    private LocalService _service;
    /**
     * Set only after bindService in Agree, so onDestroy does not unbind when the policy was never
     * accepted.
     */
    private boolean _bound;

    private Task _task;
    private ArrayList<Task> tasks;
    private DialogLoading dlgLoading;
    private DialogProvince dlgProvince;

    /**
     * Registration starts only once the service is connected, so _service is available when
     * downFile later hands it a task.
     */
    private final ServiceConnection _connect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalService.ServiceBinder binder = (LocalService.ServiceBinder) service;
            _service = binder.getService();

            saveMachine();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _service = null;
        }
    };

    /**
     * Runs on the main looper so dialog updates from the service's messages happen on the UI
     * thread; downFile passes this handler with each task.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LocalService.MSG_PROGRESS) {
                dlgLoading.showProgress(msg.arg1);
            } else if (msg.what == LocalService.MSG_ERROR) {
                dlgLoading.showNetError();
            } else if (msg.what == LocalService.MSG_FINISH) {
                // A download counts as good only if the file exists, its size equals the listed
                // length and its MD5 matches the listed hash.
                if (_task.file.exists()) {
                    String md5 = MD5.ofFile(_task.file);

                    if (_task.file.length() == _task.length && _task.md5.equals(md5)) {
                        _current += _task.length;
                        _task.complete = true;

                        // Marking down=1 lets a later launch skip this file when its hash and
                        // length are unchanged.
                        SQLitePlugin.execute("xy.update.dat", "update files set down=1 where name=?", new Object[]{_task.name});

                        // Moves straight to the next incomplete task; when none remain downFile
                        // calls startProgram.
                        downFile();

                        super.handleMessage(msg);

                        return;
                    }
                }

                // Failure path, taken when the file is missing or its size or hash differs.
                _task.complete = false;
                _task.retry++;

                // First failure gives retry 1, so the file is deleted and fetched once more; a
                // second failure gives retry 2, which empties the bookkeeping table so the next
                // launch rebuilds it from the server list, and stops with a message.
                if (_task.retry > 1) {
                    SQLitePlugin.execute("xy.update.dat", "delete from files", new Object[0]);

                    dlgLoading.showInfoOnly("数据在传输过程中出现错误，请退出App后重新打开");
                } else if (_task.file.exists() && !_task.file.delete()) {
                    dlgLoading.showInfoOnly("文件被锁定无法删除，请退出App后重新打开");
                } else {
                    downFile();
                }
            }

            super.handleMessage(msg);
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Requests without a URL, host or path are left to the WebView's default handling.
            if (request == null || request.getUrl() == null) {
                return super.shouldInterceptRequest(view, request);
            }

            try {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                String path = uri.getPath();

                if (host == null || path == null || path.isEmpty()) {
                    return super.shouldInterceptRequest(view, request);
                }

                String mime = getMime(path);

                // Only the pseudo-host "local" is answered here; any other host goes to the
                // network as usual.
                if (host.equalsIgnoreCase("local")) {
                    if (path.equalsIgnoreCase("/jquery.js") || path.equalsIgnoreCase("/plugin.js")) {
                        // The leading slash is stripped to form the asset name, e.g. "/plugin.js"
                        // opens asset "plugin.js".
                        InputStream is = getAssets().open(path.substring(1));

                        return new WebResourceResponse(mime, "UTF-8", is);
                    } else if (path.equalsIgnoreCase("/qrcode.png")) {
                        // The QR content is the raw query string; an empty query gives a
                        // zero-length PNG body because createQRCode returns an empty array.
                        byte[] buffer = createQRCode(uri.getQuery(), 240, 240);

                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

                        return new WebResourceResponse(mime, "UTF-8", bais);
                    } else {
                        //xy.skin.dat
                        JSONArray array = SQLitePlugin.execute("xy.skin.dat", "select data from files where name=?", new Object[]{path});

                        if (array != null && array.length() > 0) {
                            JSONObject obj = (JSONObject) array.get(0);

                            byte[] buffer = (byte[]) obj.get("data");

                            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

                            return new WebResourceResponse(mime, "UTF-8", bais);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                Log.w("NEMTDEBUG", "url error:" + e.getMessage());
            } catch (IOException e) {
                Log.w("NEMTDEBUG", "url io error::" + e.getMessage());
            } catch (JSONException e) {
                Log.w("NEMTDEBUG", "url json error:" + e.getMessage());
            }

            return super.shouldInterceptRequest(view, request);
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Replaces the WebView's own alert with a native dialog that cannot be dismissed by
            // back or outside taps, so the page stays blocked until the button confirms the
            // JsResult.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            builder.setIcon(R.mipmap.ic_launcher);

            builder.setTitle("温馨提示");

            builder.setMessage(message);

            builder.setPositiveButton("确定", (dialog, which) -> result.confirm());

            builder.setCancelable(false);

            AlertDialog dialog = builder.create();

            dialog.show();

            // Returning true tells the WebView the alert is handled here and it must not show its
            // own.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        StatusBar.setStatusBar(getWindow());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);

        // Without a matching stored version the dialog is shown and Agree runs only from its
        // accept callback, after the new version is saved; returning here keeps setup from running
        // before acceptance.
        if (sp.getInt("policy", 0) != _policy_ver) {
            PolicyDialog dlg = new PolicyDialog(MainActivity.this, () -> {
                sp.edit().putInt("policy", _policy_ver).apply();

                Agree();
            });

            dlg.show();

            return;
        }

        Agree();
    }

    private void Agree() {
        // The database directory is where every downloaded file is placed; if it cannot be created
        // setup stops before the dialog, WebView or service are set up.
        File file = getDatabasePath("user.dat");

        File parent = file.getParentFile();

        if (parent != null) {
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return;
                }
            }
        }

        // The loading dialog's retry button restarts the stage recorded in _step; the exit button
        // closes the activity.
        dlgLoading = new DialogLoading(MainActivity.this, (retry, exit) -> {
            if (exit) {
                finish();

                return;
            }

            if (_step == 0) {
                saveMachine();
            } else if (_step == 1) {
                getFileListFromUrl();
            } else if (_step == 2) {
                beginDownFile();
            }
        });

        dlgLoading.show();

        webView = findViewById(R.id.webView);

        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(webChromeClient);

        WebSettings web = webView.getSettings();

        web.setUseWideViewPort(true);
        web.setLoadWithOverviewMode(true);
        web.setJavaScriptEnabled(true);
        web.setJavaScriptCanOpenWindowsAutomatically(true);
        web.setTextZoom(100);
        web.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Binding with BIND_AUTO_CREATE creates the service if needed; registration then begins in
        // onServiceConnected.
        Intent intent = new Intent(this, LocalService.class);

        bindService(intent, _connect, Context.BIND_AUTO_CREATE);

        _bound = true;
    }

    @Override
    public void onDestroy() {
        // the service is only bound once the policy has been accepted
        if (_bound) {
            unbindService(_connect);
        }

        super.onDestroy();
    }

    private void saveMachine() {
        // Resetting the stage means a retry from the loading dialog repeats registration if this
        // request fails.
        _step = 0;

        _platform = "android";

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);

        // The device id is a random upper-case UUID generated on first run and kept in
        // preferences, so the same id is sent on every later launch.
        _udid = sp.getString("udid", "");

        if (TextUtils.isEmpty(_udid)) {
            _udid = UUID.randomUUID().toString().toUpperCase();

            sp.edit().putString("udid", _udid).apply();
        }

        _uuid = "";

        _name = Build.MODEL;
        _version = Build.VERSION.RELEASE;

        _machineid = 0;

        JSONObject json = new JSONObject();

        try {
            // "_t" carries a fresh random int so no two request bodies are identical.
            json.put("_t", new Random().nextInt());
            json.put("platform", _platform);
            json.put("udid", _udid);
            json.put("uuid", _uuid);
            json.put("name", _name);
            json.put("version", _version);
        } catch (JSONException ignore) {

        }

        NetWork.UIPost(MainActivity.this, _url + "machine.ashx", json.toString(), new NetWork.Back() {
            @Override
            public void finish(String content) {
                try {
                    JSONObject json = new JSONObject(content);

                    // On success the server supplies the machine id, project and channel; "r"
                    // false or a malformed reply shows the network error, whose retry repeats this
                    // call.
                    if (json.getBoolean("r")) {
                        _machineid = json.getInt("machineid");
                        _project = json.getInt("project");

                        int invite = json.getInt("invite");

                        _channel = json.getInt("channel");

                        // The channel from the manifest is reported only when the server has
                        // neither an invite nor a channel for this machine.
                        if (invite == 0 && _channel == 0) {
                            saveChannel();
                        }

                        initProvince();
                    } else {
                        dlgLoading.showNetError();
                    }
                } catch (JSONException e) {
                    dlgLoading.showNetError();
                }
            }

            @Override
            public void error(String tag) {
                dlgLoading.showNetError();
            }
        });
    }

    private void saveChannel() {
        try {
            PackageManager pm = getPackageManager();

            ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // Reads an int from the application's manifest metadata; if there is no metadata
            // bundle the resulting exception is swallowed by the catch below and _channel keeps
            // the server's value.
            _channel = info.metaData.getInt("com.youxaan.nemt.ver");

            if (_channel != 0) {
                JSONObject json = new JSONObject();

                json.put("_t", new Random().nextInt());
                json.put("machineid", _machineid);
                json.put("invite", 0);
                json.put("channel", _channel);

                // Sent without a callback, so its outcome never affects startup.
                NetWork.Post(_url + "machine_invite.ashx", json.toString(), null);
            }
        } catch (Exception ignore) {

        }
    }

    private void initProvince() {
        // A skin database left by an earlier run supplies the province directly, skipping the
        // selection dialog; an empty, unreadable or missing database falls back to asking the
        // server for the province list.
        SQLitePlugin.init(this);

        File file = getDatabasePath("xy.skin.dat");

        if (file.exists() && file.length() > 0) {
            try {
                JSONArray array = SQLitePlugin.execute("xy.skin.dat", "select id from province", (Object[]) null);

                SQLitePlugin.close("xy.skin.dat");

                if (array == null || array.length() == 0) {
                    getProvinceList();

                    return;
                }

                try {
                    JSONObject obj = (JSONObject) array.get(0);

                    // Only the first row of the province table is used.
                    _province = obj.getInt("id");

                    getFileListFromUrl();
                } catch (JSONException e) {
                    getProvinceList();
                }

                return;
            } catch (Exception e) {
                getProvinceList();
            }

            return;
        }

        getProvinceList();
    }

    private void getProvinceList() {
        // The random "_t" query value makes each request URL differ.
        NetWork.UIGet(MainActivity.this, _url + "nemt_province.ashx?_t=" + new Random().nextInt(), new NetWork.Back() {
            @Override
            public void error(String tag) {
                dlgLoading.showNetError();
            }

            @Override
            public void finish(String content) {
                try {
                    JSONObject json = new JSONObject(content);

                    // Each entry of "p" must carry an int "d" (the id) and a string "n" (the
                    // display name); an empty list or any missing field shows the network error.
                    JSONArray array = json.getJSONArray("p");

                    int len = array.length();

                    if (len <= 0) {
                        dlgLoading.showNetError();

                        return;
                    }

                    Province[] list = new Province[len];

                    for (int i = 0; i < len; i++) {
                        JSONObject temp = array.getJSONObject(i);

                        int id = temp.getInt("d");
                        String name = temp.getString("n");

                        list[i] = new Province(id, name);
                    }

                    // Choosing a province stores its id and moves on to the file list; the
                    // dialog's exit closes the activity.
                    dlgProvince = new DialogProvince(MainActivity.this, list, (province, exit) -> {
                        if (exit) {
                            MainActivity.this.finish();
                        } else {
                            _province = province;

                            getFileListFromUrl();
                        }
                    });

                    dlgProvince.show();
                } catch (JSONException e) {
                    Log.w("NEMTDEBUG", "getProvinceList failded:" + e.getMessage());

                    dlgLoading.showNetError();
                }
            }
        });
    }

    private void getFileListFromUrl() {
        _step = 1;

        Random random = new Random();

        // The machine id is sent as 0 when the chosen province equals the project number from
        // registration.
        int machineid = _province == _project ? 0 : _machineid;

        // Built by string concatenation, giving for example {"p":3,"m":0,"_t":12345}.
        String json = "{\"p\":" + _province + ",\"m\":" + machineid + ",\"_t\":" + random.nextInt() + "}";

        NetWork.UIPost(MainActivity.this, _url + "nemt_files.ashx", json, new NetWork.Back() {
            @Override
            public void error(String tag) {
                dlgLoading.showNetError();
            }

            @Override
            public void finish(String content) {
                try {
                    JSONObject json = new JSONObject(content);

                    // Each entry of "f" carries "n" (file name), "m" (MD5), "l" (length) and "u"
                    // (download URL).
                    JSONArray array = json.getJSONArray("f");

                    if (array.length() <= 0) {
                        dlgLoading.showNetError();

                        return;
                    }

                    //xy.update.dat
                    SQLitePlugin.execute("xy.update.dat", "create table if not exists files(name text primary key,length int,md5 text,down int)", (Object[]) null);

                    tasks = new ArrayList<>();

                    // true when the file has to be downloaded
                    boolean download;
                    int length;

                    length = array.length();

                    for (int i = 0; i < length; i++) {
                        download = false;

                        JSONObject obj = (JSONObject) array.get(i);

                        // Names are lower-cased before use, so the bookkeeping table and the file
                        // on disk always use the lower-case form.
                        String name = obj.getString("n").toLowerCase();

                        // A name that is empty, "." or "..", or contains a path separator, aborts
                        // the whole list, which keeps every target file directly inside the
                        // database directory.
                        if (name.isEmpty() || name.equals(".") || name.equals("..")
                                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                                || name.indexOf(File.separatorChar) >= 0) {
                            dlgLoading.showNetError();

                            return;
                        }

                        File file = getDatabasePath(name);

                        String md5 = obj.getString("m");
                        int l = obj.getInt("l");
                        String url = obj.getString("u");

                        // The bookkeeping row records the length and hash last listed and whether
                        // that version finished downloading (down=1).
                        JSONArray rows = SQLitePlugin.execute("xy.update.dat", "select * from files where name=?", new Object[]{name});

                        // An unknown name gets a new row with down=0 and any existing file of that
                        // name is removed before download.
                        if (rows == null || rows.length() == 0) {
                            SQLitePlugin.execute("xy.update.dat", "insert into files(name,length,md5,down) values(?,?,?,0)", new Object[]{name, l, md5});

                            if (file.exists() && !file.delete()) {
                                dlgLoading.showInfoOnly("文件被锁定无法删除，请退出App后重新打开");

                                return;
                            }

                            download = true;
                        } else {
                            JSONObject row = (JSONObject) rows.get(0);

                            String cachemd5 = row.getString("md5");
                            int cachelength = row.getInt("length");
                            int down = row.getInt("down");

                            // A changed hash or length deletes the old file and downloads again.
                            if (!md5.equals(cachemd5) || l != cachelength) {
                                if (file.exists() && !file.delete()) {
                                    dlgLoading.showInfoOnly("文件被锁定无法删除，请退出App后重新打开");

                                    return;
                                }

                                download = true;
                            } else if (!file.exists()) {
                                download = true;
                            } else if (down == 0) {
                                // Same version, present, but never marked done: a file already at
                                // or beyond the listed length is deleted, while a shorter one is
                                // left in place before the download is queued.
                                if (file.length() >= l && !file.delete()) {
                                    dlgLoading.showInfoOnly("文件被锁定无法删除，请退出App后重新打开");

                                    return;
                                }

                                download = true;
                            }

                            if (download) {
                                // Any file queued for download gets its row refreshed to the
                                // listed length and hash with down=0, so it counts as unfinished
                                // until the handler verifies it.
                                SQLitePlugin.execute("xy.update.dat", "update files set length=?,md5=?,down=0 where name=?", new Object[]{l, md5, name});
                            }
                        }

                        if (download) {
                            Task task = new Task();

                            task.name = name;
                            task.file = file;
                            task.md5 = md5;
                            task.length = l;
                            task.url = url;
                            task.complete = false;
                            task.retry = 0;

                            // The skin database is placed first so it is downloaded before every
                            // other file.
                            if (name.equals("xy.skin.dat")) {
                                tasks.add(0, task);
                            } else {
                                tasks.add(task);
                            }
                        }
                    }

                    // When no file needs downloading the task list is empty and beginDownFile goes
                    // straight to startProgram.
                    SQLitePlugin.close("xy.update.dat");

                    _step = 2;

                    beginDownFile();
                } catch (JSONException e) {
                    dlgLoading.showNetError();
                }
            }
        });
    }

    /**
     * Sums all task lengths and the lengths already completed; with tasks of 100 and 50 bytes
     * where the first is done, total is 150 and the bar starts at 100. With no bytes to fetch the
     * progress bar is not shown.
     */
    private void beginDownFile() {
        Task temp;
        int total = 0;
        int len = tasks.size();

        _current = 0;

        for (int i = 0; i < len; i++) {
            temp = tasks.get(i);

            total += temp.length;

            if (temp.complete) {
                _current += temp.length;
            }
        }

        if (total > 0) {
            dlgLoading.showProgressInfo("正在加载分数信息...", total);
            dlgLoading.showProgress(_current);
        }

        downFile();
    }

    /**
     * Picks the first incomplete task in list order; the handler calls this again after each
     * verified or retried download, so tasks run one at a time.
     */
    private void downFile() {
        Task task;

        _task = null;

        int len = tasks.size();

        for (int i = 0; i < len; i++) {
            task = tasks.get(i);

            if (!task.complete) {
                _task = task;

                break;
            }
        }

        if (_task == null) {
            startProgram();

            return;
        }

        // The service receives the byte count already completed, along with the handler it reports
        // progress, errors and completion to.
        _service.downFile(_task, _current, _handler);
    }

    /**
     * The callbacks check dlgLoading because hide dismisses the dialog and clears the field, after
     * which progress or retry calls must do nothing.
     */
    private void startProgram() {
        dlgLoading.showInfoOnly("准备启动...");

        JSObject.Back back = new JSObject.Back() {
            @Override
            public void hide() {
                if (dlgLoading != null) {
                    dlgLoading.dismiss();

                    dlgLoading = null;
                }
            }

            @Override
            public void progress(double value) {
                if (dlgLoading != null) {
                    dlgLoading.showProgressOnly(value);
                }
            }

            @Override
            public void retry() {
                if (dlgLoading != null) {
                    dlgLoading.showNetError();
                }
            }
        };

        JSObject obj = new JSObject(_url, _platform, _machineid, _province, _channel, _udid, _uuid, _name, _version, MainActivity.this, webView, back);

        // The object is registered as "nemt" before loadUrl so the script interface is present in
        // the loaded page.
        webView.addJavascriptInterface(obj, "nemt");

        // The local host is answered by the WebViewClient, which serves this page from the skin
        // database.
        webView.loadUrl("http://local/index.html");
    }

    /**
     * Returns PNG bytes for a width by height QR code in UTF-8, or an empty array for empty input
     * or a failed encode; for 240 by 240 the pixel buffer holds 57600 entries.
     */
    public static byte[] createQRCode(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return new byte[0];
        }

        try {
            Hashtable<EncodeHintType, String> hashtable = new Hashtable<EncodeHintType, String>();
            hashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hashtable);

            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black and unset ones opaque white, row by row.
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            byte[] buffer;

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            buffer = baos.toByteArray();
            baos.flush();
            baos.close();

            return buffer;
        } catch (WriterException | IOException e) {
            return new byte[0];
        }
    }

    /**
     * Chosen by file extension; any unlisted extension is served as text/html. The ".woff2" check
     * is reached because such names do not end in ".woff".
     */
    private String getMime(String path) {
        String mime;

        if (path.endsWith(".html") || path.endsWith(".htm")) {
            mime = "text/html";
        } else if (path.endsWith(".css")) {
            mime = "text/css";
        } else if (path.endsWith(".js")) {
            mime = "text/javascript";
        } else if (path.endsWith(".gif")) {
            mime = "image/gif";
        } else if (path.endsWith(".png")) {
            mime = "image/png";
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            mime = "image/jpg";
        } else if (path.endsWith(".bmp")) {
            mime = "image/bmp";
        } else if (path.endsWith(".eot")) {
            mime = "application/vnd.ms-fontobject";
        } else if (path.endsWith(".ttf")) {
            mime = "application/octet-stream";
        } else if (path.endsWith(".otf")) {
            mime = "application/octet-stream";
        } else if (path.endsWith(".svg")) {
            mime = "image/svg+xml";
        } else if (path.endsWith(".woff")) {
            mime = "application/x-font-woff";
        } else if (path.endsWith(".woff2")) {
            mime = "application/x-font-woff";
        } else {
            mime = "text/html";
        }

        return mime;
    }
}
