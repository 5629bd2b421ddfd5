// Stand-in for the QQ SDK's Tencent (the SDK is not served, and there is no QQ app here):
// a share is handed to whatever app takes a plain-text share, with the caller's bundle as extras,
// and answered through the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "qzone", params, listener);
    }

    private void share(Activity activity, String target, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtras(params)
                .putExtra(Intent.EXTRA_TEXT, params.getString("targetUrl"))
                .putExtra("appId", appId)
                .putExtra("target", target);
        try {
            activity.startActivity(intent);
            listener.onComplete(target);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }
}
