/*
 * Sends HTTP GET and POST requests and downloads files, either blocking the caller or on a new
 * thread that reports back through a callback. GetNow and PostNow make the blocking request,
 * accept only status 200, and return the body decoded as UTF-8 by inputStreamToString. NetThread
 * runs one of them and passes either the body or the exception message to Back. DownThread streams
 * a response into a file, optionally resuming from the file's current length, and reports a
 * running byte count through DownBack. When an Activity is given, each callback is posted to its
 * UI thread with runOnUiThread; otherwise it runs on the worker thread.
 */
package io.soldador.nemt;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWork {

    /**
     * Blocks the calling thread, so on Android it has to run off the main thread; returns the
     * whole response body as one string. An IOException is logged and rethrown as a plain
     * Exception carrying only its message, so callers deal with a single exception type.
     */
    public static String GetNow(String url) throws Exception
    {
        HttpURLConnection conn = null;
        try
        {
            URL mURL = new URL(url);
            conn = (HttpURLConnection)mURL.openConnection();
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept","application/json");
            // Only the connect step is bounded at 10 seconds here; no read timeout is set, unlike
            // DownThread.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.connect();
            int code = conn.getResponseCode();
            // Only exactly 200 passes; 201, 204, 206 and every other status are reported as
            // failure.
            if (code != 200)
            {
                Log.w("NEMTDEBUG","url:" + url);
                Log.w("NEMTDEBUG","get failded:" + code);
                // The thrown message is fixed and does not include the status code, which only
                // reaches the log.
                throw new Exception("网络连接失败");
            }
            return inputStreamToString(conn.getInputStream());
        }
        catch (IOException e)
        {
            String msg = e.getMessage();
            Log.w("NEMTDEBUG","url:" + url);
            Log.w("NEMTDEBUG","get failded:" + msg);
            throw new Exception(msg);
        }
        finally
        {
            // Runs on success and failure alike; by then the body has already been read into a
            // String, so disconnecting cannot cut off the returned value.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Same contract as GetNow, but writes data as a JSON request body before reading the reply.
     */
    public static String PostNow(String url, String data) throws Exception
    {
        HttpURLConnection conn = null;
        try
        {
            URL mURL = new URL(url);
            conn = (HttpURLConnection)mURL.openConnection();
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Accept","application/json");
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            // The body has to be written and the stream closed before getResponseCode, which waits
            // for and reads the reply.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // data must not be null; getBytes() with no charset uses the platform default, which
            // on Android is UTF-8.
            out.write(data.getBytes());
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            if(code != 200)
            {
                Log.w("NEMTDEBUG","url:" + url);
                Log.w("NEMTDEBUG","post failded:" + code);
                throw new Exception("网络连接失败");
            }
            return inputStreamToString(conn.getInputStream());
        }
        catch (IOException e)
        {
            String msg = e.getMessage();
            Log.w("NEMTDEBUG","url:" + url);
            Log.w("NEMTDEBUG","post failded:" + msg);
            throw new Exception(msg);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns at once; the request runs on a new NetThread, and back is called on that worker
     * thread, not the caller's.
     */
    public static void Get(String url, Back back)
    {
        NetThread t = new NetThread(url, null, false, null, back);
        t.start();
    }

    /**
     * Like Get, but sends data as a POST body; back again runs on the worker thread.
     */
    public  static void Post(String url, String data, Back back)
    {
        NetThread t = new NetThread(url, data, true, null, back);
        t.start();
    }

    /**
     * Like Get, but back's methods are posted to ui's main thread, so they may touch views; they
     * still run only after this method has returned.
     */
    public static void UIGet(Activity ui, String url, Back back)
    {
        NetThread t = new NetThread(url, null, false, ui, back);
        t.start();
    }

    public  static void UIPost(Activity ui, String url, String data, Back back)
    {
        NetThread t = new NetThread(url, data, true, ui, back);
        t.start();
    }

    /**
     * With resume true and an existing non-empty file, asks the server for only the missing tail;
     * progress, finish and error all run on the download thread.
     */
    public static void DownLoad(String url, File file, boolean resume, DownBack back)
    {
        DownThread t = new DownThread(url, file, null, resume, back);
        t.start();
    }

    public static void UIDownLoad(Activity ui, String url, File file, boolean resume, DownBack back)
    {
        DownThread t = new DownThread(url, file, ui, resume, back);
        t.start();
    }

    /**
     * NetThread calls exactly one of finish or error per request; finish gets the response body
     * there but null for a download.
     */
    public interface Back
    {
        void finish(String r);
        void error(String msg);
    }

    /**
     * progress receives the total byte count now in the file, not a percentage; for a resumed
     * download it starts above the existing length.
     */
    public interface DownBack extends Back
    {
        void progress(int pos);
    }

    private static class DownThread extends Thread
    {
        private final String url;
        private final File file;
        private final DownBack back;
        private final Activity ui;
        private final boolean resume;

        public DownThread(String url, File file, Activity ui, boolean resume, DownBack back)
        {
            this.ui = ui;
            this.url = url;
            this.file = file;
            this.resume = resume;
            this.back = back;
        }

        @Override
        public void run()
        {
            HttpURLConnection conn = null;
            OutputStream os = null;
            try
            {
                URL mURL = new URL(url);
                conn = (HttpURLConnection)mURL.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                // Example: a file already holding 1000 bytes sends Range: bytes=1000-, asking for
                // byte 1000 to the end. A missing file has length 0, so no header is sent and a
                // full download follows.
                if (resume)
                {
                    long start = file.length();
                    if (start > 0)
                    {
                        conn.setRequestProperty("Range","bytes=" + start + "-");
                    }
                }
                conn.connect();
                int code = conn.getResponseCode();
                // 206 means the server honored the range and sends only the tail, so it is
                // appended; 200 means the full body, so the file is overwritten even when resume
                // was requested.
                if(code == 200 || code == 206)
                {
                    InputStream is = conn.getInputStream();
                    if (code == 206)
                    {
                        // Counting starts at the bytes already on disk so that progress reports
                        // the file's total size; e.g. 1000 existing bytes plus a 4096-byte read
                        // reports 5096.
                        int total = (int)file.length();
                        os = new FileOutputStream(file, true);
                        byte[] buffer = new byte[4096];
                        int byread;
                        while ((byread = is.read(buffer)) != -1)
                        {
                            os.write(buffer, 0, byread);
                            os.flush();
                            total += byread;
                            progress(total);
                        }
                    }
                    else
                    {
                        // A full body counts from zero because opening without append has
                        // truncated the file.
                        int total = 0;
                        os = new FileOutputStream(file, false);
                        byte[] buffer = new byte[4096];
                        int byread;
                        while ((byread = is.read(buffer)) != -1)
                        {
                            os.write(buffer, 0, byread);
                            os.flush();
                            total += byread;
                            progress(total);
                        }
                    }
                    os.flush();
                    is.close();
                    os.close();
                    finish();
                }
                else
                {
                    // Any other status, including 416, which HTTP uses when a range cannot be
                    // served, ends in error and leaves the file as it was, since it was never
                    // opened.
                    Log.w("NEMTDEBUG","down failded:" + code);
                    error("文件下载失败");
                }
            }
            catch (Exception e)
            {
                String msg = e.getMessage();
                Log.w("NEMTDEBUG","url:" + url);
                Log.w("NEMTDEBUG","get failded:" + msg);
                error(msg);
            }
            finally
            {
                // Closes the file if the copy threw before its own close; closing a
                // FileOutputStream a second time after success has no effect.
                if (os != null)
                {
                    try
                    {
                        os.close();
                    }
                    catch (IOException err)
                    {
                    }
                }
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        /**
         * back must be non-null in all three notifiers, unlike NetThread, which checks it. With ui
         * set, each update is queued on the UI thread, so the handler can see it after the
         * download has moved further.
         */
        private void progress(final int position)
        {
            if (ui == null)
            {
                back.progress(position);
            }
            else
            {
                ui.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                back.progress(position);
                            }
                        }
                );
            }
        }
        /**
         * Passes null as the result because the data went to the file, not to a string.
         */
        private void finish()
        {
            if (ui == null)
            {
                back.finish(null);
            }
            else
            {
                ui.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                back.finish(null);
                            }
                        }
                );
            }
        }
        /**
         * msg may be null when the caught exception carried no message.
         */
        private void error(final String msg)
        {
            if (ui == null)
            {
                back.error(msg);
            }
            else
            {
                ui.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                back.error(msg);
                            }
                        }
                );
            }
        }
    }

    /**
     * Runs one blocking GetNow or PostNow and hands the outcome to back; a null back makes the
     * request fire-and-forget.
     */
    private static class NetThread extends Thread
    {
        private final String url;
        private final String data;
        private final boolean post;
        private final Back back;
        private final Activity ui;

        public NetThread(String url, String data, boolean post, Activity ui, Back back)
        {
            this.ui = ui;
            this.url = url;
            this.data = data;
            this.post = post;
            this.back = back;
        }

        @Override
        public void run()
        {
            // r stays empty and msg stays null until the call returns or throws; error decides
            // which callback fires.
            String r = "";
            boolean error = false;
            String msg = null;
            try
            {
                if (post)
                {
                    r = PostNow(url,data);
                }
                else
                {
                    r = GetNow(url);
                }
            }
            catch (Exception ex)
            {
                error = true;
                msg = ex.getMessage();
            }
            if (back != null)
            {
                if (ui == null)
                {
                    if (error)
                    {
                        back.error(msg);
                    }
                    else
                    {
                        back.finish(r);
                    }
                }
                else
                {
                    // The anonymous Runnable can only capture effectively final locals, and error,
                    // msg and r are reassigned above, hence these copies.
                    final boolean error2 = error;
                    final String msg2 = msg;
                    final String result2 = r;
                    ui.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (error2)
                                    {
                                        back.error(msg2);
                                    }
                                    else
                                    {
                                        back.finish(result2);
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Collects every byte before decoding once, so a multi-byte UTF-8 character split across two
     * 4096-byte reads still decodes correctly. The stream is not closed here.
     */
    public static String inputStreamToString(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

}
