/*
 * Drives the file update that follows the province step. The files the server lists for the
 * province are downloaded into the database folder, checked, and recorded in the files table of
 * xy.update.dat with a down flag. Later starts use that table to fetch only changed files, or to
 * resume a file that was cut short with a Range request. A checksum mismatch is fetched once more
 * and then ends in a restart message. The last test checks the loading dialog's tip rotation on
 * its own.
 */
package io.soldador.nemt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DataUpdateTest extends AppCase {
    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void filesAreDownloadedCheckedAndRecordedWithByteProgress() throws Exception {
        MainActivity activity = install();

        for (String name : new String[]{"xy.skin.dat", "xy.data.dat"}) {
            // Each downloaded file must be byte-identical to the server copy for province 11.
            assertArrayEquals(name, bytes(server.file(11, name)), bytes(database(activity, name)));
        }
        // The files table has one row per file, with the server size and down = 1 once the file is
        // complete.
        JSONArray rows = SQLitePlugin.execute("xy.update.dat", "select name, length, down from files order by name", (Object[]) null);
        assertEquals(2, rows.length());
        assertEquals("xy.data.dat", rows.getJSONObject(0).getString("name"));
        assertEquals(server.file(11, "xy.data.dat").length(), rows.getJSONObject(0).getLong("length"));
        assertEquals(1, rows.getJSONObject(0).getInt("down"));
        assertEquals(1, rows.getJSONObject(1).getInt("down"));

        // Progress counts bytes across all files. For example, 3072 bytes in total gives a bar max
        // of 3072 and the label "(3.00K/3.00K)".
        long total = server.file(11, "xy.skin.dat").length() + server.file(11, "xy.data.dat").length();
        ProgressBar progress = loading().findViewById(R.id.progress);
        assertEquals(total, progress.getMax());
        assertEquals(total, progress.getProgress());
        assertEquals(String.format("(%.2fK/%.2fK)", total / 1024.0, total / 1024.0),
                ((TextView) loading().findViewById(R.id.lbSize)).getText().toString());
        assertTrue(((TextView) loading().findViewById(R.id.lbTipInfo)).getText().length() > 0);
        assertEquals("准备启动...", ((TextView) loading().findViewById(R.id.lbInfo)).getText().toString());
    }

    @Test
    public void aNextStartFetchesOnlyWhatChanged() throws Exception {
        install();
        // The changed file no longer matches what is recorded, and clearing the log makes the
        // counts below cover only the second start.
        Files.write(server.file(11, "xy.data.dat").toPath(), "year,line\n2026,530\n".getBytes());
        server.log.clear();

        MainActivity next = agree();
        until(() -> started(next));
        // "GET /files/" matches every file download, so only the changed file was fetched.
        assertEquals(1, requests("GET /files/").size());
        assertEquals(1, requests("GET /files/11/xy.data.dat").size());
        assertArrayEquals(bytes(server.file(11, "xy.data.dat")), bytes(database(next, "xy.data.dat")));
    }

    @Test
    public void aFileCutShortIsResumedWithRange() throws Exception {
        MainActivity activity = install();
        // The file is cut to 10 bytes and marked not done, so the next start resumes it. The
        // request line carries "bytes=10-", taken from the file's current length.
        try (RandomAccessFile file = new RandomAccessFile(database(activity, "xy.data.dat"), "rw")) {
            file.setLength(10);
        }
        SQLitePlugin.execute("xy.update.dat", "update files set down=0 where name=?", new Object[]{"xy.data.dat"});
        server.log.clear();

        MainActivity next = agree();
        until(() -> started(next));
        assertEquals(1, requests("GET /files/").size());
        assertEquals(1, requests("GET /files/11/xy.data.dat bytes=10- ").size());
        assertArrayEquals(bytes(server.file(11, "xy.data.dat")), bytes(database(next, "xy.data.dat")));
    }

    @Test
    public void aFileWithTheWrongMd5IsFetchedOnceMoreThenTheAppAsksForARestart() throws Exception {
        agree();
        Dialog provinces = choose("北京");
        // Runs single tasks only until the list closes, so the app doesn't go on to handle the
        // file list yet.
        while (provinces.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The list is awaited without running the looper, and then the server file is changed. The
        // download therefore no longer matches the checksum in the list.
        await(() -> !requests("POST /nemt_files.ashx").isEmpty());
        Files.write(server.file(11, "xy.data.dat").toPath(), "changed after the list".getBytes());

        until(() -> "数据在传输过程中出现错误，请退出App后重新打开".equals(((TextView) loading().findViewById(R.id.lbInfo)).getText().toString()));
        // The file is fetched twice, the first time plus one retry, before the error is shown. The
        // files table is then emptied.
        assertEquals(2, requests("GET /files/11/xy.data.dat").size());
        assertEquals(0, SQLitePlugin.execute("xy.update.dat", "select * from files", (Object[]) null).length());
    }

    @Test
    public void tipsTurnOnceEverySevenSecondsAndStopWhenTheLoadingScreenCloses() {
        // A plain Activity and a callback that does nothing are enough to test the dialog by
        // itself.
        DialogLoading dialog = new DialogLoading(Robolectric.buildActivity(Activity.class).setup().get(), (retry, cancel) -> { });
        dialog.show();
        List<String> tips = new ArrayList<>();
        ((TextView) dialog.findViewById(R.id.lbTipInfo)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { tips.add(s.toString()); }
        });
        // A download, a network error, then Retry within the 7 seconds
        dialog.showProgressInfo("正在加载分数信息...", 10000);
        dialog.showNetError();
        dialog.showProgressInfo("正在加载分数信息...", 10000);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After a network error, the second showProgressInfo must not start a second timer. Two
        // timers would give more than two changes within these 7 seconds.
        looper.idle();
        looper.idleFor(Duration.ofSeconds(7));
        assertEquals(2, tips.size());

        // After dismiss, two more periods add no change, so the timer stops with the dialog.
        dialog.dismiss();
        looper.idleFor(Duration.ofSeconds(14));
        assertEquals(2, tips.size());
    }
}
