/*
 * Renders the login screen as a two-step flow chosen by the view model's loginFlowStep: an auth
 * step with SMS code login, WeChat login and a role picker, and a bind-phone step that reuses the
 * same phone form. The composables hold no state of their own. They read fields such as
 * loginPhone, loginCode, loginCountdown, lastLoginMethod and selectedLoginRole from AppViewModel,
 * and they write back through property setters or through action objects passed in as click
 * handlers. PhoneForm is shared by both steps, which differ only in their send handler, submit
 * handler and button label.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.state.LoginFlowStep
import com.pelnolin.allen.study.champ.ui.theme.ScAmber
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk2
import com.pelnolin.allen.study.champ.ui.theme.ScInk3
import com.pelnolin.allen.study.champ.ui.theme.ScJade
import com.pelnolin.allen.study.champ.ui.theme.ScPaperSoft
import com.pelnolin.allen.study.champ.ui.theme.ScSky

/**
 * Entry point for the screen. The back circle leaves by setting selectedTab to TASKS rather than
 * by changing loginFlowStep, so the current step is still set if the screen is shown again.
 */
@Composable
fun LoginScreen(
    viewModel: AppViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The Column's spacedBy(16.dp) also puts a gap after this spacer, so the top offset is
        // 12dp plus 16dp before the back button.
        Spacer(Modifier.height(12.dp))

        // Back button
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color.White, CircleShape)
                .clickable { viewModel.selectedTab = MainTab.TASKS },
            contentAlignment = Alignment.Center,
        ) {
            // The contentDescription is the only accessible label, because the clickable Box has
            // no role or text of its own.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = ScInk,
            )
        }

        // Only the card for the current step is composed. Both steps bind the same loginPhone and
        // loginCode fields, so digits typed in AUTH are still shown after a switch to BIND_PHONE.
        when (viewModel.loginFlowStep) {
            LoginFlowStep.AUTH -> AuthStep(viewModel)
            LoginFlowStep.BIND_PHONE -> BindPhoneStep(viewModel)
        }

        // The weighted spacer takes the leftover height of the fillMaxSize Column, so the card
        // stays pinned under the back button instead of stretching.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun AuthStep(model: AppViewModel) {
    // The subtitle is chosen from the previous login method. The null branch covers the case where
    // no method is stored and gives a neutral prompt.
    val subtitle = when (model.lastLoginMethod) {
        LoginMethod.PHONE -> "上次使用手机号登录。你也可以继续用手机号，或切换为微信登录。"
        LoginMethod.WECHAT -> "上次使用微信登录。也可以改用手机号快捷登录。"
        null -> "使用手机号快捷登录，或直接用微信登录。"
    }
    AuthCard(
        title = "登录 / 注册",
        subtitle = subtitle,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The input filters keep digits only and then truncate. For example, pasting
            // "138-0013-8000x" becomes "13800138000", which is 11 digits, and any further digits
            // are dropped. The code is capped at 6 digits the same way.
            PhoneForm(
                phone = model.loginPhone,
                code = model.loginCode,
                countdown = model.loginCountdown,
                onPhoneChange = { model.loginPhone = it.filter(Char::isDigit).take(11) },
                onCodeChange = { model.loginCode = it.filter(Char::isDigit).take(6) },
                onSend = SendLoginCodeAction(model),
                onSubmit = LoginWithSmsAction(model),
                submitLabel = "手机号登录",
            )

            // StartWechatLoginAction(model) is passed directly as the onClick function value. This
            // button does not check loginPhone or loginCode.
            Button(
                onClick = StartWechatLoginAction(model),
                modifier = Modifier
                    .fillMaxWidth()
                    .requiredHeight(38.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ScJade),
            ) {
                Icon(imageVector = Icons.Default.Check, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("微信登录")
            }

            // Role selection sits inside the auth card, below both login options, and is not a
            // separate flow step.
            RoleSelectInline(model)
        }
    }
}

/**
 * Slot layout with a bold title and a muted subtitle stacked 6dp apart, followed by the caller's
 * content 18dp below. BindPhoneStep repeats this same card layout inline with fixed texts.
 */
@Composable
private fun AuthCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = title,
                    color = ScInk,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = subtitle,
                    color = ScInk3,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            content()
        }
    }
}

/**
 * Uses the same PhoneForm and the same model fields as AuthStep, but wires SendBindPhoneCodeAction
 * and BindPhoneAfterWechatAction. Only the handlers and the label differ, and input filtering is
 * identical.
 */
@Composable
private fun BindPhoneStep(
    model: AppViewModel,
) {
    Card(
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "绑定手机号",
                    color = ScInk,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = "微信登录成功后，还需要绑定手机号用于快捷登录和账号找回。",
                    color = ScInk3,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            PhoneForm(
                phone = model.loginPhone,
                code = model.loginCode,
                countdown = model.loginCountdown,
                onPhoneChange = { model.loginPhone = it.filter(Char::isDigit).take(11) },
                onCodeChange = { model.loginCode = it.filter(Char::isDigit).take(6) },
                onSend = SendBindPhoneCodeAction(model),
                onSubmit = BindPhoneAfterWechatAction(model),
                submitLabel = "绑定手机号",
            )
        }
    }
}

/**
 * Lists two role cards. Selection state is read from model.selectedLoginRole, and changes go
 * through the model's choose methods.
 */
@Composable
private fun RoleSelectInline(
    model: AppViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = "选择身份",
            color = ScInk,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "家长端暂未开放，当前可先使用学生端。",
            color = ScInk3,
            style = MaterialTheme.typography.bodySmall,
        )

        // The highlight depends on an exact string match with "student". Any other value,
        // including null, leaves this card unselected.
        RolePickCard(
            icon = { Text(text = "🎓") },
            title = "我是学生",
            badge = "免费",
            badgeColor = ScJade,
            subtitle = "记录学习任务，完成打卡获得积分奖励",
            available = true,
            selected = model.selectedLoginRole == "student",
            // Choosing the student role ends a login in progress and opens the Tasks tab.
            onClick = { model.chooseStudentRole(); model.finalizeLoginRoleSelection() },
        )

        RolePickCard(
            icon = { Text(text = "👨\u200D👩\u200D👧") },
            title = "我是家长",
            badge = "敬请期待",
            badgeColor = ScAmber,
            subtitle = "家长端功能正在接入中，当前版本暂不可用",
            available = false,
            selected = false,
            onClick = { model.chooseParentRole() },
        )
    }
}

/**
 * Stateless form: the caller supplies the values and handlers, and every edit is routed through
 * onPhoneChange or onCodeChange. countdown controls the send button: at 0 it is enabled and shows
 * the request label, and above 0 it is disabled and shows, for example, "42s" when the value is
 * 42.
 */
@Composable
private fun PhoneForm(
    phone: String,
    code: String,
    countdown: Int,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSend: () -> Unit,
    onSubmit: () -> Unit,
    submitLabel: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextField(
            value = phone,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = loginTextFieldColors(),
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier
                    .weight(1f)
                    .requiredHeight(52.dp),
                label = { Text("验证码") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = loginTextFieldColors(),
            )
            // The button is enabled only when countdown is exactly 0. A negative value disables it
            // but still shows the request label, because the text check uses > 0.
            Button(
                onClick = onSend,
                modifier = Modifier.requiredHeight(52.dp),
                enabled = countdown == 0,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ScPaperSoft,
                    contentColor = ScInk,
                ),
            ) {
                Text(if (countdown > 0) "${countdown}s" else "获取验证码")
            }
        }

        // The submit button is always enabled, so validating phone and code length is left to the
        // onSubmit handler.
        Button(
            onClick = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .requiredHeight(38.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ScSky),
        ) {
            Text(text = submitLabel, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
    }
}

/**
 * Selectable card row with an icon circle, a title with a pill badge, a subtitle and an optional
 * dot. Taps are handled by the card's clickable modifier whether or not it is available.
 */
@Composable
private fun RolePickCard(
    icon: @Composable () -> Unit,
    title: String,
    badge: String,
    badgeColor: Color,
    subtitle: String,
    available: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Order matters here: selected is checked before available, so a selected card
                // gets the sky tint even when available is false. Only an unselected, unavailable
                // card falls through to the grey tint.
                selected -> ScSky.copy(alpha = 0.16f)
                available -> Color.White
                else -> ScInk3.copy(alpha = 0.14f)
            },
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon circle uses the badge color at 0.22 alpha when selected and 0.12 otherwise,
            // so selection also deepens the icon background.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(badgeColor.copy(alpha = if (selected) 0.22f else 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                icon()
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = ScInk,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The 999.dp corner radius is larger than half the pill's height, so the
                    // corners draw as full semicircles at any text size.
                    Text(
                        text = badge,
                        modifier = Modifier
                            .background(
                                color = badgeColor.copy(alpha = 0.14f),
                                shape = RoundedCornerShape(999.dp),
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = badgeColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = subtitle,
                    color = ScInk2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A 10dp sky dot marks the selected card. Unselected cards have no trailing element,
            // so their text column takes the freed width.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(ScSky, CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {}
            }
        }
    }
}

/**
 * Container colors are the same when focused, unfocused and disabled, and all indicator lines are
 * transparent. The fields therefore appear as flat filled boxes, with focus shown only through the
 * label color and the sky cursor.
 */
@Composable
private fun loginTextFieldColors() = TextFieldDefaults.colors(
    focusedTextColor = ScInk,
    unfocusedTextColor = ScInk,
    focusedContainerColor = ScPaperSoft,
    unfocusedContainerColor = ScPaperSoft,
    disabledContainerColor = ScPaperSoft,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
    cursorColor = ScSky,
    focusedLabelColor = ScInk2,
    unfocusedLabelColor = ScInk3,
)
