package com.pelnolin.allen.study.champ.services

import android.content.Context
import com.pelnolin.allen.study.champ.BuildConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Asks the WeChat app for a sign-in code through the WeChat OpenSDK. WeChat answers
 * wxapi.WXEntryActivity, which hands the code to MainActivity.
 */
object WechatAuthManager {
    /** Returns a text to show when WeChat can't be asked, else null. */
    fun startLogin(context: Context): String? {
        val api = WXAPIFactory.createWXAPI(context, BuildConfig.WECHAT_APP_ID, true)
        if (!api.isWXAppInstalled) return "未安装微信，请先安装微信或使用手机号登录"
        api.registerApp(BuildConfig.WECHAT_APP_ID)
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_login"
        }
        return if (api.sendReq(request)) null else "无法打开微信，请稍后重试"
    }
}
