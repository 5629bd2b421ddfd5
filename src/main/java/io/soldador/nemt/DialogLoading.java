package io.soldador.nemt;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

/**
 * Loading screen with three states: info with a spinner, byte progress with rotating tips, or a
 * network error with Retry. Outcomes reach the caller only through Back.
 */
public final class DialogLoading extends Dialog {

    /**
     * The dialog Back interface used to back status.
     */
    public interface Back {
        /**
         * Called when dialog dismiss.
         * @param retry indicates user request retry.
         * @param cancel indicates user use system BACK key to cancel dialog.
         */
        void call(Boolean retry, Boolean cancel);
    }

    /**
     * Called without a null check on Retry and on BACK, so back must be non-null.
     */
    private final Back _back;

    private final TextView lbInfo;
    private final TextView lbSize;
    private final TextView lbTip;
    private final TextView lbError;
    private final ImageView imgError;
    private final Button btnRetry;
    private final ProgressBar progress;
    private final ImageView imgTip;
    private final ImageView imgKnow;
    private final TextView lbTipAsk;
    private final TextView lbTipInfo;
    private final TextView lbNote;

    /**
     * _format and _byte are set only by showProgressInfo, so showProgress must not run before it.
     */
    private String _format;
    private int _byte;

    private int _max;

    private final String[] _tips;
    private int _tip_index;

    private final Handler _tip_handler;
    private Boolean _tip_show;

    // Constructor
    public DialogLoading(Context context, Back back) {
        super(context, R.style.Theme_Splash);

        // Set content view from layout.
        setContentView(R.layout.activity_loading);

        // Save back.
        _back = back;

        // Update StatusBar color.
        StatusBar.setStatusBar(getWindow());

        // Not cancelable by User, instead it is used in Back or Retry button.
        setCancelable(false);

        // Get controls and set visualization.
        lbInfo = findViewById(R.id.lbInfo);
        lbSize = findViewById(R.id.lbSize);
        lbTip = findViewById(R.id.lbTip);
        lbError = findViewById(R.id.lbError);
        imgError = findViewById(R.id.imgError);
        btnRetry = findViewById(R.id.btnRetry);
        progress = findViewById(R.id.progress);
        imgTip = findViewById(R.id.imgTip);
        imgKnow = findViewById(R.id.imgKnow);
        lbTipAsk = findViewById(R.id.lbTipAsk);
        lbTipInfo = findViewById(R.id.lbTipInfo);
        lbNote = findViewById(R.id.lbNote);

        // Make visible when info available.
        lbInfo.setVisibility(View.INVISIBLE);
        lbSize.setVisibility(View.INVISIBLE);
        lbTip.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
        btnRetry.setVisibility(View.INVISIBLE);
        imgError.setVisibility(View.INVISIBLE);
        lbError.setVisibility(View.INVISIBLE);
        // Must pass false here: the show branch uses _tips and _tip_handler, which are assigned
        // further down.
        showTipKnow(false);

        // Set progress min.
        progress.setProgress(0);

        // Retry button's OnClick event.
        btnRetry.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _back.call(true, false);
                }
            });

        // Initialize _tips.
        _tips = new String[] {
                "医学影像技术不能参加执业医师资格考试，医学影像学可以",
                "口腔医学和口腔医学技术是两个完全不相同的专业",
                "是否有国家重点学科，是衡量一所大学办学实力的重要标志",
                "国家重点学科所在的专业，就是一所大学的优势学科专业",
                "仅依据往年的原始录取分数填报志愿，是非常危险的",
                "将往年录取分数根据位次折算为今年的等位分，是一种非常有效的志愿填报方法",
                "不是每一所大学都能保送研究生，也不是每一所大学都能招收研究生",
                "全国共有366所大学具有保送研究生的资格",
                "在北京400分能考上北京大学，是一个流传很广的谣言",
                "今年一共有703个本科专业和779个专科专业",
                "浙江考生用“优选志愿”导出的Excel文件，可以直接导入到考试院的志愿填报系统",
                "要特别注意那些设有“分数级差”的高校，专业填报顺序往往非常重要",
                "平行志愿若不服从调剂，往往极易落榜",
                "正确分析录取分数中的大小年现象，往往能给你带来惊喜",
                "压线考生填报志愿非常讲究技巧，分析征集志愿是一个好办法",
                "不认真查看院校招生章程的考生，能否被录取全靠天意",
                "全国一共有2703所高校，其中本科院校有1283所",
                "有84所院校具有国内顶尖的A+专业；其中北大和清华最多，各有21个",
                "本科生专业和研究生专业是不相同的",
                "线差法、三八线差法、位次法和等位分换算法，是预测录取分数的四大主要算法",
                "高校改名会影响录取分数",
                "按冲稳保分层次填报志愿，将极大降低落榜风险",
                "新招生的院校或者专业，不适合作为保底类志愿进行填报",
                "填报志愿时，不仅学校要分层次，专业也要分层次",
                "双一流有两个含义，一个是一流建设高校，另一个是一流建设学科",
                "一般有博士点的专业，都有硕士点",
                "重点学科所在的专业招收研究生时，大部分生源来自于推免生",
                "生物医学工程专业并不是医学专业",
                "2020年国家新增了32个本科专业",
                "优选志愿是一个专业的志愿填报工具，里面的数据也很专业",
                "内蒙古高考志愿填报，是使用动态实时排名",
                "湖北省的分类投档，没有几个考生能弄明白；很多老师也没弄明白",
                "优选志愿可以查出只选考物理的那些专业"
        };

        // Localize Note.
        lbNote.setText(R.string.load_note);

        // Shuffle _tips.
        int j;
        String tmp;
        Random random = new Random();
        // Swaps each slot with a random one, so each dialog cycles the tips in a different order.
        for (int i = 0; i < _tips.length; i++) {
            // Get a random index from 0 (inclusive) to _tips.length (exclusive).
            j = random.nextInt(_tips.length);
            if (i != j) {
                // Swap _tips[i] and _tips[j].
                tmp = _tips[i];
                _tips[i] = _tips[j];
                _tips[j] = tmp;
            }
        }

        // Initialize the Tip viewer.
        _tip_index = 0;
        _tip_show = false;
        // A no-argument Handler binds to the constructing thread's Looper; the tip runnable edits
        // views, so build this dialog on the UI thread.
        _tip_handler = new Handler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only reports the cancel: with setCancelable(false) the dialog stays open, so the caller
        // decides whether to dismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            _back.call(false, true);
        }

        // Return default.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tips shown before a dismiss turn again when the dialog is shown again.
        if (_tip_show) showTipKnow(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissed dialog stops turning tips, so the handler no longer holds it.
        _tip_handler.removeCallbacksAndMessages(null);
    }

    /**
     * Show info message only.
     * @param message of info to show.
     */
    public final void showInfoOnly(String message) {
        // Set information.
        lbInfo.setText(message);

        // Make visible when info available.
        lbInfo.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);

        // Hide Tip and size when no progress.
        lbTip.setVisibility(View.INVISIBLE);
        lbSize.setVisibility(View.INVISIBLE);

        // Hide Retry.
        btnRetry.setVisibility(View.INVISIBLE);
        imgError.setVisibility(View.INVISIBLE);
        lbError.setVisibility(View.INVISIBLE);
        showTipKnow(false);
    }

    /**
     * Show info message and progress.
     * @param message of info to show.
     * @param total size to set max of ProgressBar.
     */
    public final void showProgressInfo(String message, int total) {

        // Assign _format and _byte.
        if (total < 5 * 1024) { // 5KB.
            _byte = 1;
            _format = "(%.0fB/%.0fB)";
        } else if (total < 5 * 1024 * 1024) { // 5MB.
            _byte = 1024;
            _format = "(%.2fK/%.2fK)";
        } else {
            _byte = 1024 * 1024;
            _format = "(%.2fM/%.2fM)";
        }

        // Assign max.
        _max = total;

        // Set information.
        lbInfo.setText(message);
        lbSize.setText(String.format(_format, 0f, _max / (double) _byte));

        // Set ProgressBar range.
        progress.setMax(_max);
        progress.setProgress(0);

        // Make visible when info available.
        lbInfo.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        lbTip.setVisibility(View.VISIBLE);
        lbSize.setVisibility(View.VISIBLE);
        showTipKnow(true);

        // Hide Retry.
        btnRetry.setVisibility(View.INVISIBLE);
        imgError.setVisibility(View.INVISIBLE);
        lbError.setVisibility(View.INVISIBLE);

    }

    /**
     * Show progress only.
     * @param current progress count.
     */
    public final void showProgress(int current) {
        // Set information.
        lbSize.setText(String.format(_format, current / (double) _byte, _max / (double) _byte));

        // Update ProgressBar.
        progress.setProgress(current);

    }

    /**
     * Show progress only.
     * @param current progress fraction, 1.0 meaning complete.
     */
    public final void showProgressOnly(double current) {
        // Replaces the max set by showProgressInfo; call showProgressInfo again before going back
        // to showProgress. The cast truncates, e.g. 0.999 gives 99.
        progress.setMax(100);
        progress.setProgress((int) (current * 100));
    }

    /**
     * Show NetError message and retry button.
     */
    public final void showNetError() {
        // Hide information and progress.
        lbInfo.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
        lbSize.setVisibility(View.INVISIBLE);
        lbTip.setVisibility(View.INVISIBLE);
        showTipKnow(false);

        // Show Retry.
        btnRetry.setVisibility(View.VISIBLE);
        imgError.setVisibility(View.VISIBLE);
        lbError.setVisibility(View.VISIBLE);
    }

    /**
     * Show/Hide Tip and Know button.
     * @param show set true to show, and false to hide.
     */
    public final void showTipKnow(final Boolean show) {
        if (show) {
            imgTip.setVisibility(View.VISIBLE);
            imgKnow.setVisibility(View.VISIBLE);
            lbTipAsk.setVisibility(View.VISIBLE);
            lbTipInfo.setVisibility(View.VISIBLE);
            lbNote.setVisibility(View.VISIBLE);
            _tip_show = true;

            // Then start task updating Tips: once every 7000ms while shown.
            Runnable tipRunnable = new Runnable() {
                @Override
                public void run() {
                    // Wraps around so the 33 tips repeat endlessly while shown.
                    if (_tip_index >= _tips.length) _tip_index = 0;
                    lbTipInfo.setText(_tips[_tip_index]);
                    _tip_index++;
                    // Hiding does not remove the pending post; that last run still sets the text
                    // but stops reposting.
                    if (_tip_show)
                        _tip_handler.postDelayed(this, 7000);
                }
            };

            // Post immediately, dropping any chain already running so tips turn once every 7000ms.
            _tip_handler.removeCallbacksAndMessages(null);
            _tip_handler.postDelayed(tipRunnable, 0);
        } else {
            imgTip.setVisibility(View.INVISIBLE);
            imgKnow.setVisibility(View.INVISIBLE);
            lbTipAsk.setVisibility(View.INVISIBLE);
            lbTipInfo.setVisibility(View.INVISIBLE);
            lbNote.setVisibility(View.INVISIBLE);
            _tip_show = false;
        }
    }
}
