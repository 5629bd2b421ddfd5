package io.soldador.nemt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebAppTest extends AppCase {
    /**
     * Calls the view's WebViewClient directly with a bare GET for the given URL and no headers; a
     * null answer means the client leaves the request to the WebView's own loading.
     */
    private static WebResourceResponse request(WebView view, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
    }

    @Test
    public void theWebAppLoadsIndexWithTheBridgeAndItsRequestsAreAnswered() throws Exception {
        MainActivity activity = install();
        WebView view = webView(activity);
        // Page scripts reach this object as window.nemt.
        assertTrue(shadowOf(view).getJavascriptInterface("nemt") instanceof JSObject);

        WebResourceResponse index = request(view, "http://local/index.html");
        assertEquals("text/html", index.getMimeType());
        // The page must match, byte for byte, the skin's index.html, the file that StubServer
        // packs into each province's xy.skin.dat.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/skin/index.html").toPath()), index.getData().readAllBytes());

        WebResourceResponse plugin = request(view, "http://local/plugin.js");
        assertEquals("text/javascript", plugin.getMimeType());
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/plugin.js").toPath()), plugin.getData().readAllBytes());
        // jQuery is checked only by a marker in its text, not against a file.
        assertTrue(new String(request(view, "http://local/jquery.js").getData().readAllBytes()).contains("jQuery"));

        // The query after "?" is the text to encode; it is decoded below to prove that the image
        // holds it.
        WebResourceResponse qr = request(view, "http://local/qrcode.png?https://example.org/a");
        assertEquals("image/png", qr.getMimeType());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(qr.getData().readAllBytes()));
        assertEquals(240, image.getWidth());
        // These are ARGB pixels in rows of 240, the form RGBLuminanceSource needs for ZXing to
        // decode.
        int[] pixels = image.getRGB(0, 0, 240, 240, null, 0, 240);
        assertEquals("https://example.org/a", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)))).getText());

        // Unknown names and hosts other than local both give null.
        assertNull(request(view, "http://local/missing.css"));
        assertNull(request(view, "http://other/index.html"));
    }

    @Test
    public void aJavaScriptAlertShowsAndConfirmsOnOk() throws Exception {
        MainActivity activity = install();
        WebView view = webView(activity);
        // An array lets the lambda below record the result.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        // True means the client handles the alert and must settle the JsResult itself.
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "http://local/index.html", "你好", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你好", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(confirmed[0]);
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The button click reaches its listener through a message on the main looper, so that
        // message must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }
}
