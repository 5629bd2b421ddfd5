/*
 * Covers the policy dialog that appears on launch before anything else. Its two links open an info
 * dialog with the agreement and privacy texts. Refusing shows an alert, keeps the dialog up and
 * sends no request. Agreeing closes it, shows the loading screen, stores 6 under "policy" in the
 * "config" preferences and starts registration, and a later launch shows no new policy dialog.
 */
package io.soldador.nemt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import io.soldador.nemt.stub.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ConsentTest extends AppCase {
    /**
     * Reads a TextView's text by id inside the given dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void policyLinksShowTheAgreementAndThePrivacyTextWithTheAppLabel() {
        Start.launch();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PolicyDialog);
        assertTrue(policy.isShowing());
        assertEquals("同意", text(policy, R.id.btnAgree));
        assertEquals("拒绝", text(policy, R.id.btnRefuse));

        // Each link replaces the latest dialog with a DialogInfo, and its back button dismisses
        // only that dialog.
        policy.findViewById(R.id.txtReadPolicy).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof DialogInfo);
        assertEquals("用户协议", text(info, R.id.txtInfoTitle));
        assertTrue(text(info, R.id.txtInfoMessage).contains("欢迎使用志愿填报助手。志愿填报助手为您提供"));
        info.findViewById(R.id.btnInfoBack).performClick();
        assertFalse(info.isShowing());

        policy.findViewById(R.id.txtReadPrivate).performClick();
        info = ShadowDialog.getLatestDialog();
        assertEquals("隐私政策", text(info, R.id.txtInfoTitle));
        assertTrue(text(info, R.id.txtInfoMessage).contains("志愿填报助手会在首次启动时"));
    }

    @Test
    public void refuseKeepsThePolicyAgreeGoesOnAndIsRemembered() throws Exception {
        Start.launch();
        Dialog policy = ShadowDialog.getLatestDialog();
        policy.findViewById(R.id.btnRefuse).performClick();
        assertEquals("抱歉，我们需要获得您的同意后才可继续提供服务",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(policy.isShowing());
        // Every string starts with "", so this checks that the server received no request at all.
        assertTrue(requests("").isEmpty());

        policy.findViewById(R.id.btnAgree).performClick();
        assertFalse(policy.isShowing());
        assertTrue(loading().isShowing());
        // The stored value is what a later launch reads to skip the dialog.
        assertEquals(6, policy.getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("policy", 0));
        until(() -> !requests("POST /machine.ashx").isEmpty());

        // The latest PolicyDialog is still the first one, so the second launch showed none.
        Start.launch();
        assertSame(policy, last(PolicyDialog.class));
    }
}
