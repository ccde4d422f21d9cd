/*
 * An IllegalStateException signalling an invalid login state, with a default message.
 */
package com.pelnolin.allen.study.champ.data

class UnauthorizedException(message: String = "登录态已失效") : IllegalStateException(message)
