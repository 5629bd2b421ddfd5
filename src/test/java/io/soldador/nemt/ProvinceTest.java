/*
 * Checks the province step that follows registration. The server's province list is shown as one
 * button per province. A click asks for confirmation, and only the positive answer closes the list
 * and requests that province's files. The back key finishes the activity, and a skin file that
 * already names a province skips the list entirely.
 */
package io.soldador.nemt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

public class ProvinceTest extends AppCase {
    @Test
    public void theChoiceListsTheServersProvincesAndGoesOnOnceConfirmed() throws Exception {
        agree();
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogProvince);
        Dialog provinces = ShadowDialog.getLatestDialog();
        LinearLayout scroll = provinces.findViewById(R.id.scroll);
        // Each row is a LinearLayout whose first child is the province button, in the server's
        // order.
        assertEquals(3, scroll.getChildCount());
        Button shanghai = (Button) ((LinearLayout) scroll.getChildAt(1)).getChildAt(0);
        assertEquals("上海", shanghai.getText().toString());

        shanghai.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().startsWith("您将选择上海作为"));
        // The negative answer leaves the list open for another choice.
        confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertTrue(provinces.isShowing());

        shanghai.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(provinces.isShowing());
        until(() -> !requests("POST /nemt_files.ashx").isEmpty());
        // The file list request carries the chosen province's code, 31.
        assertTrue(requests("POST /nemt_files.ashx").get(0).contains("\"p\":31"));
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        MainActivity activity = agree();
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogProvince);
        // Back on the province list has no list to return to, so it finishes the activity.
        ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSkinWithAProvinceRowSkipsTheChoice() throws Exception {
        MainActivity activity = agree();
        // The database folder may not exist yet this early, so the copy needs it to be created
        // first.
        activity.getDatabasePath("x").getParentFile().mkdirs();
        Files.copy(server.file(44, "xy.skin.dat").toPath(), activity.getDatabasePath("xy.skin.dat").toPath());
        until(() -> !requests("POST /nemt_files.ashx").isEmpty());
        assertTrue(requests("POST /nemt_files.ashx").get(0).contains("\"p\":44"));
        // The province is taken from the copied skin, 44, and the province list is never fetched.
        assertTrue(requests("GET /nemt_province.ashx").isEmpty());
    }
}
