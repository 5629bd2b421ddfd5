// The start: runs the app in its host, Robolectric, against the stand-in server, doing for it what
// Android does (LocalService's binder for bindService), and prints the texts the user sees.
// README gives the command; it is no test.
package io.soldador.nemt.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.soldador.nemt.LocalService;
import io.soldador.nemt.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        StubServer server = server();
        try {
            MainActivity activity = launch().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in server, on the port of the one before if any, and points the app's setting at it. */
    public static StubServer server() throws IOException {
        String url = System.getProperty("nemt.server");
        StubServer server = new StubServer(url == null ? 0 : URI.create(url).getPort());
        System.setProperty("nemt.server", server.url());
        return server;
    }

    /** Starts MainActivity as Android does: a bound LocalService hands its own binder. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
                Robolectric.setupService(LocalService.class).onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
