/*
 * Shows a non-cancelable consent dialog that closes only when the user agrees. The agreement and
 * privacy texts are read from two asset files when it is built, with the app's label put in place
 * of an empty app_name span. Each text is shown in a DialogInfo when its link is tapped. Refusing
 * only shows an alert and keeps the dialog open; agreeing calls back.call() and then dismisses.
 */
package io.soldador.nemt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class PolicyDialog extends Dialog {

    /**
     * Joins the asset's lines with no separator, since readLine drops line breaks, which HTML
     * markup does not depend on. Any read failure returns an empty string, so a missing asset
     * shows blank text instead of crashing.
     */
    private String getText(String path)
    {
        try
        {
            Resources res = getContext().getResources();
            AssetManager am = res.getAssets();
            InputStream is = am.open(path);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            br.close();
            isr.close();
            is.close();
            return sb.toString();
        }
        catch (IOException ex)
        {
            return "";
        }
    }

    public PolicyDialog(final Context context, final Back back) {
        super(context, R.style.Theme_App);
        setContentView(R.layout.activity_policy);
        StatusBar.setStatusBar(getWindow());
        // Back presses and outside taps cannot close it, so the agree button or app code are the
        // only ways out.
        setCancelable(false);
        TextView txtReadPolicy = findViewById(R.id.txtReadPolicy);
        TextView txtReadPrivate = findViewById(R.id.txtReadPrivate);
        Button btnAgree = findViewById(R.id.btnAgree);
        Button btnRefuse = findViewById(R.id.btnRefuse);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager pm = context.getPackageManager();
        String appName = pm.getApplicationLabel(applicationInfo).toString();
        // Replaces an entire empty span whose attributes mention app_name, tags included: <span
        // class="app_name"></span> becomes the label, while a span with text inside is left alone.
        String text_private = getText("private.html").replaceAll("<span[^<>]*app_name[^<>]*>\\s*</span>",appName);
        String text_agreement = getText("agreement.html").replaceAll("<span[^<>]*app_name[^<>]*>\\s*</span>",appName);
        btnRefuse.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("抱歉，我们需要获得您的同意后才可继续提供服务");
                        builder.setPositiveButton("确定", null);
                        builder.show();
                    }
                }
        );
        btnAgree.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        // The callback runs before dismiss, so it still sees the dialog showing.
                        back.call();
                        PolicyDialog.this.dismiss();
                    }
                }
        );
        txtReadPolicy.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        new DialogInfo(context, "用户协议", text_agreement).show();
                    }
                }
        );
        txtReadPrivate.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        new DialogInfo(context, "隐私政策", text_private).show();
                    }
                }
        );
    }
    public interface Back
    {
        void call();
    }
}
