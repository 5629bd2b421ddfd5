/*
 * Bound service that reports file downloads and a repeating timer to callers through Handler
 * messages. Clients bind, get the instance from ServiceBinder, then call downFile or startTimer
 * with their own Handler; message codes are the MSG_ constants. The timer runnable and its handler
 * are kept so onDestroy can cancel pending ticks.
 */
package io.soldador.nemt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class LocalService extends Service {
    public final static int MSG_ERROR = -1;
    public final static int MSG_PROGRESS = 1;
    public final static int MSG_FINISH = 2;
    public final static int MSG_TIMER = 3;

    private final ServiceBinder _binder = new ServiceBinder();
    private Runnable _runnable;
    private Handler _handler;
    /**
     * Local binder: the client casts the IBinder and calls getService to use the same-process
     * instance directly.
     */
    public class ServiceBinder extends Binder {
        public LocalService getService(){
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending tick on the last handler passed to startTimer.
        if (_handler != null) _handler.removeCallbacks(_runnable);
        _runnable = null;
    }

    /**
     * current offsets each progress value so a caller tracking several tasks gets a running total;
     * e.g. current 300 and value 40 send arg1 340. Finish carries the local path in obj, and error
     * carries the url.
     */
    public void downFile(final Task task, final int current, final Handler handler)
    {
        NetWork.DownLoad(task.url, task.file, true, new NetWork.DownBack() {
            @Override
            public void progress(int value) {
                Message msg = Message.obtain();
                msg.what = MSG_PROGRESS;
                msg.arg1 = current + value;
                handler.sendMessage(msg);
            }

            @Override
            public void finish(String local) {
                Message msg = Message.obtain();
                msg.what = MSG_FINISH;
                msg.obj = local;
                handler.sendMessage(msg);
            }

            @Override
            public void error(String url) {
                Message msg = Message.obtain();
                msg.what = MSG_ERROR;
                msg.obj = url;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The first tick fires after 1 second, then the runnable re-posts itself every 180000 ms (3
     * minutes). The runnable is created once, and removing it before posting keeps repeated calls
     * from stacking timers.
     */
    public void startTimer(final Handler handler)
    {
        if(_runnable == null) {
            _runnable = new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = MSG_TIMER;
                    handler.sendMessage(msg);
                    handler.postDelayed(_runnable, 1000 * 60 * 3);
                }
            };
        }
        handler.removeCallbacks(_runnable);
        _handler = handler;
        handler.postDelayed(_runnable, 1000);
    }
}
