package io.soldador.nemt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void firstStartShowsThePolicyDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyDialog);
        assertTrue(dialog.isShowing());
        assertEquals("《用户协议》", ((TextView) dialog.findViewById(R.id.txtReadPolicy)).getText().toString());
        assertEquals("《隐私政策》", ((TextView) dialog.findViewById(R.id.txtReadPrivate)).getText().toString());
        assertEquals("同意", ((TextView) dialog.findViewById(R.id.btnAgree)).getText().toString());
        assertEquals("拒绝", ((TextView) dialog.findViewById(R.id.btnRefuse)).getText().toString());
    }
}
