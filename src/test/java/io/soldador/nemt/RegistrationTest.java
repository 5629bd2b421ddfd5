/*
 * Covers the registration that follows consent, and Retry after each kind of failure. The first
 * start posts the device to machine.ashx and then posts the returned machine id and the channel to
 * machine_invite.ashx. The retry test breaks, in turn, the file list, one download and the server
 * itself. Each time it waits for the Retry button, repairs the cause, presses Retry and checks
 * that only the failed step ran again.
 */
package io.soldador.nemt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import io.soldador.nemt.stub.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class RegistrationTest extends AppCase {
    private static JSONObject body(String request) throws Exception {
        // A logged request line holds its JSON body from the first '{' onward.
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    @Test
    public void registersTheDeviceAndReportsTheManifestChannel() throws Exception {
        agree();
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogProvince && !requests("POST /machine_invite.ashx").isEmpty());

        JSONObject machine = body(requests("POST /machine.ashx").get(0));
        assertEquals("android", machine.getString("platform"));
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, machine.getString("udid").length());
        assertEquals("", machine.getString("uuid"));
        assertEquals(Build.MODEL, machine.getString("name"));
        assertEquals(Build.VERSION.RELEASE, machine.getString("version"));

        JSONObject invite = body(requests("POST /machine_invite.ashx").get(0));
        // The invite uses the machine id from the machine.ashx answer, along with invite 0 and the
        // manifest channel 8.
        assertEquals(1001, invite.getInt("machineid"));
        assertEquals(0, invite.getInt("invite"));
        assertEquals(8, invite.getInt("channel"));
    }

    @Test
    public void retryRepeatsTheStepThatFailed() throws Exception {
        // step 1: the province has no files
        File data = server.file(11, "xy.data.dat");
        File skin = server.file(11, "xy.skin.dat");
        // With both files renamed away, the province has no files, and the update stops at Retry.
        File away = new File(data.getParentFile(), "away");
        assertTrue(data.renameTo(away));
        assertTrue(skin.renameTo(new File(skin.getParentFile(), "away2")));
        MainActivity activity = agree();
        choose("北京");
        until(AppCase::retryShown);
        assertTrue(new File(skin.getParentFile(), "away2").renameTo(skin));
        assertTrue(away.renameTo(data));
        loading().findViewById(R.id.btnRetry).performClick();

        // step 2: a listed file can't be downloaded
        await(() -> requests("POST /nemt_files.ashx").size() == 2);
        assertTrue(data.renameTo(away));
        until(() -> requests("GET /files/11/xy.data.dat").size() == 1);
        until(AppCase::retryShown);
        assertTrue(away.renameTo(data));
        loading().findViewById(R.id.btnRetry).performClick();
        until(() -> started(activity));
        // The data file was fetched twice and the skin once, so Retry fetched only the failed
        // file.
        assertEquals(2, requests("GET /files/11/xy.data.dat").size());
        assertEquals(1, requests("GET /files/11/xy.skin.dat").size());

        // step 0: the server is down at the next start
        server.stop();
        MainActivity next = agree();
        until(AppCase::retryShown);
        // A new server with a fresh log replaces the stopped one, and @After stops this new one.
        server = Start.server();
        loading().findViewById(R.id.btnRetry).performClick();
        until(() -> started(next));
        // Registration ran once against the new server before the app started.
        assertEquals(1, requests("POST /machine.ashx").size());
    }
}
