package io.soldador.nemt;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

public class DialogInfo extends Dialog {

    /**
     * info is parsed as HTML, so literal '<' or '&' in plain text must arrive escaped.
     */
    public DialogInfo(Context context, String title, String info) {
        super(context, R.style.Theme_App);

        // Set content view from layout.
        setContentView(R.layout.activity_info);

        // Update StatusBar color.
        StatusBar.setStatusBar(getWindow());

        // Set info title.
        ((TextView) findViewById(R.id.txtInfoTitle)).setText(title);

        // Convert HTML to Spanned.
        Spanned spanned = null;
        // Html.fromHtml(String, int) exists only from API 24; older releases need the one-argument
        // form. Legacy mode matches the older parsing, so text renders alike on both.
        if (Build.VERSION.SDK_INT >= 24)
            spanned = Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY);
        else spanned = Html.fromHtml(info);

        // Set info content.
        ((TextView) findViewById(R.id.txtInfoMessage)).setText(spanned);

        // Back button's OnClick event.
        findViewById(R.id.btnInfoBack).setOnClickListener(
                new View.OnClickListener() { @Override public void onClick(View v) { dismiss(); } });

    }
}
