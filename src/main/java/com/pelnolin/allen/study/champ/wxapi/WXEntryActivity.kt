/*
 * Receives WeChat SDK callbacks in an activity with no layout of its own. Both a fresh start and a
 * new intent pass the intent to the SDK, which calls back onReq or onResp on this activity. Only a
 * successful sign-in answer with a non-blank code is forwarded to MainActivity. Every path
 * finishes this activity.
 */
package com.pelnolin.allen.study.champ.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelnolin.allen.study.champ.BuildConfig
import com.pelnolin.allen.study.champ.MainActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The activity WeChat answers after WechatAuthManager.startLogin. A granted sign-in code goes on to
 * MainActivity as EXTRA_WECHAT_AUTH_CODE; any other answer just closes this screen.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent) {
        // handleIntent returns false when the intent carries nothing the SDK recognises. No
        // callback will follow then, so the screen closes at once.
        if (!WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true).handleIntent(intent, this)) finish()
    }

    /**
     * Requests from WeChat are not handled, only closed.
     */
    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Cancelled or denied answers, other response types and blank codes all skip the forward,
        // and the screen still closes below.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrBlank()) {
            // CLEAR_TOP with SINGLE_TOP closes activities above an existing MainActivity, which
            // then gets this intent through onNewIntent instead of a new instance being created.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(MainActivity.EXTRA_WECHAT_AUTH_CODE, resp.code)
            )
        }
        finish()
    }
}
