/*
 * Names the two steps that a login flow can be in.
 */
package com.pelnolin.allen.study.champ.state

enum class LoginFlowStep { AUTH, BIND_PHONE }
