/*
 * Exercises WeChat sign-in with no WeChat app present. One test starts a login on a device without
 * WeChat; the other feeds sign-in answers to WXEntryActivity through the SDK's message channel.
 * The answer helper packs a SendAuth response into a Bundle and sends it to this package with
 * MMessageActV2. It then creates WXEntryActivity from the intent that the send started, so the
 * test afterwards reads only what WXEntryActivity itself starts.
 */
package com.pelnolin.allen.study.champ.services

import android.app.Application
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.pelnolin.allen.study.champ.BuildConfig
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The SDK's classes carry no stack map frames (class version 51); Robolectric's instrumentation
// recomputes them so the JVM's verifier accepts them.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class WechatAuthTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** Delivers a sign-in answer to WXEntryActivity the way WeChat does, through the SDK's channel. */
    private fun answerFromWechat(errCode: Int, code: String?) {
        val answer = Bundle()
        SendAuth.Resp().also { it.errCode = errCode; it.code = code }.toBundle(answer)
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(context, MMessageActV2.Args().apply {
            targetPkgName = context.packageName
            content = "weixin://sendresp?appid=${BuildConfig.WECHAT_APP_ID}"
            bundle = answer
        })
        // nextStartedActivity removes the intent it returns, so the send's own launch is consumed
        // here and the test's later nextStartedActivity sees only what WXEntryActivity starts.
        Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(context).nextStartedActivity).create()
    }

    @Test
    fun startLoginReportsThatWechatIsMissing() {
        // With no WeChat app installed in the test environment, startLogin returns this message
        // string instead of launching anything.
        assertEquals("未安装微信，请先安装微信或使用手机号登录", WechatAuthManager.startLogin(context))
    }

    @Test
    fun grantedCodeGoesOnToMainActivityAndACancelGoesNowhere() {
        answerFromWechat(BaseResp.ErrCode.ERR_USER_CANCEL, null)
        // A cancelled answer carries no code, and WXEntryActivity then starts no activity.
        assertNull(shadowOf(context).nextStartedActivity)

        answerFromWechat(BaseResp.ErrCode.ERR_OK, "wx-code-1")
        // A granted answer forwards its code to MainActivity in the EXTRA_WECHAT_AUTH_CODE extra.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("wx-code-1", started.getStringExtra(MainActivity.EXTRA_WECHAT_AUTH_CODE))
    }
}
