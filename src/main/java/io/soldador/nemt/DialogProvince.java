/*
 * Shows a list of province buttons, one per entry in the given array, and reports the user's
 * choice through the Back callback. Tapping a button opens a confirmation AlertDialog. Its message
 * uses the button's text, and the province id comes from the button's tag. Confirming dismisses
 * this dialog, then calls back with that id and cancel false. The BACK key calls back with id 0
 * and cancel true instead.
 */
package io.soldador.nemt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class DialogProvince extends Dialog {

    public interface Back {
        /**
         * Called when dialog dismiss.
         * @param province_id indicates user select the Province as current.
         * 0 indicates user cancel selection.
         */
        void call(int province_id, Boolean cancel);
    }

    private final Back _back;

    // Constructor
    public DialogProvince(Context context, Province[] provinces, Back back) {
        super(context, R.style.Theme_App);

        // Set content view from layout.
        setContentView(R.layout.activity_province);

        // Save back.
        _back = back;

        // Update StatusBar color.
        StatusBar.setStatusBar(getWindow());

        // Not cancelable by User; the BACK key is handled in onKeyDown.
        setCancelable(false);

        // Get controls and set visualization.
        LinearLayout scroll = findViewById(R.id.scroll);

        // Add buttons for all provinces.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin of 20 spaces the rows apart; this one params object is shared by every
        // row.
        params.setMargins(0, 0, 0, 20);

        for (final Province p : provinces) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A width of 0 with weight 1 makes the button take all the free width of its row
            // instead of wrapping its text.
            param.weight = 1.0f;
            param.width = 0;
            param.setMargins(0, 5, 0, 5);

            // We load button from layout.
            Button btn = (Button) LayoutInflater.from(getContext()).inflate(R.layout.activity_button, scroll, false);
            btn.setText(p.name);
            btn.setOnClickListener(
                    new View.OnClickListener() { @Override public void onClick(View v) {
                        selectProvince((Button) v);
                    } });
            // The id is boxed into an Integer tag, and selectProvince casts it back, so the tag
            // must stay an Integer.
            btn.setTag(p.id);
            btn.setLayoutParams(param);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(params);
            row.addView(btn);

            scroll.addView(row);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Id 0 stands for no selection, and the cancel flag set to true separates this case
            // from a chosen province.
            _back.call(0, true);
        }

        // Return default.
        return super.onKeyDown(keyCode, event);
    }

    // Select then confirm to close.
    private void selectProvince(Button button) {
        final String province_name = (String) button.getText();
        // The province name fills both placeholders, so the same name appears twice in the
        // message.
        final String msg = String.format("您将选择%s作为您参加高考的省份，选择确定后不能再修改。\r\n" +
                        "选择完成后系统将下载和更新%s的高考录取数据信息。",
                province_name, province_name);
        final int province_id = (Integer) button.getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("请确认选择");
        builder.setMessage(msg);
        // With a null listener this button only closes the confirmation, which leaves the province
        // list open for another choice.
        builder.setNegativeButton("重新考虑", null);
        builder.setPositiveButton("确定选择", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This dialog is dismissed before the callback runs, so the callback's handler
                // starts with the list already closing.
                dismiss();
                _back.call(province_id, false);
            }
        });
        builder.show();
    }
}
