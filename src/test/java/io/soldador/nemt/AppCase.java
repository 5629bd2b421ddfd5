package io.soldador.nemt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import io.soldador.nemt.stub.Start;
import io.soldador.nemt.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Runs the app through the start's own launch, against a fresh stand-in server, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        SQLitePlugin.map.clear();
        server = Start.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds; done is checked before each run. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        poll(done, true);
    }

    /** Waits until done holds without running the main looper, so the app handles no answer meanwhile. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        poll(done, false);
    }

    private static void poll(BooleanSupplier done, boolean idle) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(5);
        }
    }

    /** Starts the app and agrees to the policy. */
    protected static MainActivity agree() {
        MainActivity activity = Start.launch().get();
        if (ShadowDialog.getLatestDialog() instanceof PolicyDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        }
        return activity;
    }

    /** Waits for the province list, picks a province and confirms it. */
    protected static Dialog choose(String name) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogProvince);
        Dialog provinces = ShadowDialog.getLatestDialog();
        LinearLayout scroll = provinces.findViewById(R.id.scroll);
        for (int i = 0; i < scroll.getChildCount(); i++) {
            Button button = (Button) ((LinearLayout) scroll.getChildAt(i)).getChildAt(0);
            if (button.getText().toString().equals(name)) {
                button.performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        return provinces;
    }

    /** A first start up to the web app, with province 11. */
    protected static MainActivity install() throws InterruptedException {
        MainActivity activity = agree();
        choose("北京");
        until(() -> started(activity));
        return activity;
    }

    protected static boolean started(MainActivity activity) {
        return "http://local/index.html".equals(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The last dialog of that type that was shown. */
    protected static <T extends Dialog> T last(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    protected static DialogLoading loading() {
        return last(DialogLoading.class);
    }

    protected static boolean retryShown() {
        return loading() != null && loading().findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE;
    }

    /** The requests the server took whose line starts with prefix. */
    protected List<String> requests(String prefix) {
        synchronized (server.log) {
            return server.log.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    protected static File database(MainActivity activity, String name) {
        return activity.getDatabasePath(name);
    }
}
