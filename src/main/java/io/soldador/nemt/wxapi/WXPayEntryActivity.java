/*
 * Receives the payment result that the WeChat SDK delivers by intent and passes its error code to
 * whatever handler is stored in the static field. onCreate and onNewIntent both hand the current
 * intent to the SDK, which then calls onResp on this activity.
 */
package io.soldador.nemt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.soldador.nemt.JSObject;
import io.soldador.nemt.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;

    /**
     * Set from elsewhere; while it is null, payment results are dropped but the activity still
     * finishes.
     */
    public static Handler handler;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
    	
    	api = WXAPIFactory.createWXAPI(this, JSObject.WX_APP_ID);
        api.handleIntent(getIntent(), this);
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		// Only payment responses are forwarded, with errCode as msg.what; other response types
		// leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (handler != null) {
		    	Message msg = Message.obtain();
		    	msg.what = resp.errCode;
	        	handler.sendMessage(msg);
	        }
        	finish();
        }
	}
}
