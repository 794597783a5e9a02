/*
 * Builds the sign-in and registration form as one lazy list item and runs the network calls behind
 * it. Every field value, flag and message lives in MutableState objects supplied by the caller, so
 * the composable only reads and writes them and recomposition shows the changes. The register flag
 * decides whether the invite-code and email-code fields appear and whether submission registers
 * before logging in. Submitting checks input locally, then posts to the auth endpoints on the IO
 * dispatcher inside the supplied scope, and a response carrying a user and token goes to
 * completeAuth with the done callback. A single error state carries validation errors, progress
 * text and server messages alike.
 */
package com.valnorix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * emailError and passwordError arrive already computed, so this class only shows and enforces
 * them; it never derives them from the current field text.
 */
internal class AuthFormItem(
    private val emailError: String?,
    private val passwordError: String?,
    private val register: Boolean,
    private val scope: CoroutineScope,
    private val done: (UserSession) -> Unit,
    private val swap: () -> Unit,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val visibleState: MutableState<Boolean>,
    private val inviteState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val sendingCodeState: MutableState<Boolean>,
    private val countdownState: MutableIntState,
    private val errorState: MutableState<String>,
    private val forgot: () -> Unit,
    private val loadingState: MutableState<Boolean>,
    private val deviceId: String
) {

    /**
     * Declared on LazyItemScope, so it can only be called from inside a lazy list item's content
     * lambda.
     */
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(54.dp))
        Image(
            painter = painterResource(R.drawable.valnorix_wordmark),
            contentDescription = "VALNORIX",
            modifier = Modifier.width(196.dp).height(73.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            "欢迎来到飞豆",
            color = Color.White.copy(alpha = .82f),
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 2.sp
        )
        Spacer(Modifier.height(38.dp))
        Field(emailState.value, { value -> emailState.value = value }, "邮箱地址", Icons.Default.Email)
        if (emailError != null) InputHint(emailError)
        Spacer(Modifier.height(14.dp))
        // The last two arguments wire the password field to visibleState, and each toggle simply
        // flips the stored Boolean.
        Field(
            passwordState.value,
            { value -> passwordState.value = value },
            "密码",
            Icons.Default.Lock,
            KeyboardType.Password,
            visibleState.value,
            { visibleState.value = !visibleState.value }
        )
        if (passwordError != null) InputHint(passwordError)
        if (register) {
            Spacer(Modifier.height(14.dp))
            // Input is cut to digits and then to four characters on every change, so typing
            // "12a345" stores "1234". This is why submitAuth only needs to check the length.
            Field(
                inviteState.value,
                { value -> inviteState.value = value.filter { it.isDigit() }.take(4) },
                "4位邀请码（必填）",
                Icons.Default.Person,
                KeyboardType.Number
            )
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // Same filtering as the invite code but capped at six digits, matching the
                    // length check in submitAuth.
                    Field(
                        codeState.value,
                        { value -> codeState.value = value.filter { it.isDigit() }.take(6) },
                        "邮箱验证码",
                        Icons.Default.Info,
                        KeyboardType.Number
                    )
                }
                // Enabled only while no request is in flight and the countdown has reached 0,
                // which blocks repeated sends.
                TextButton(
                    onClick = { sendCode() },
                    enabled = !sendingCodeState.value && countdownState.intValue == 0
                ) {
                    // The sending state wins over the countdown, so the label reads as in progress
                    // even though sendCode has already set the countdown to 60.
                    Text(
                        when {
                            sendingCodeState.value -> "发送中"
                            countdownState.intValue > 0 -> "${countdownState.intValue}s"
                            else -> "获取"
                        }
                    )
                }
            }
        }
        if (register) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The agreement box is always shown as accepted
                Checkbox(
                    checked = true,
                    onCheckedChange = {},
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        checkmarkColor = Bg
                    )
                )
                Text("我已阅读并同意《服务协议》和《隐私政策》", color = Muted, fontSize = 11.sp)
            }
        } else {
            // On the login form the forgot-password link takes the place of the agreement row and
            // just calls the forgot callback.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Text("忘记密码？", Modifier.padding(vertical = 12.dp).clickable { forgot() }, color = Muted, fontSize = 12.sp)
            }
        }
        // Blank-only text counts as no message, so submitAuth clears the error by setting it to an
        // empty string.
        if (errorState.value.isNotBlank()) {
            Text(errorState.value, Modifier.fillMaxWidth().padding(bottom = 10.dp), color = Color(0xFFFF7B83), fontSize = 11.sp)
        }
        // Disabled while loadingState is true, so a second submission cannot start until the
        // running one clears the flag.
        Button(
            onClick = { submitAuth() },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !loadingState.value,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF183052),
                contentColor = Color.White
            ),
            border = BorderStroke(1.dp, Cyan.copy(alpha = .34f))
        ) { Text(if (register) "注册" else "登录") }
        TextButton(onClick = swap) {
            Text(if (register) "返回登录" else "注册账号")
        }
        Spacer(Modifier.height(20.dp))
    }

    /**
     * Sends a verification code to the typed email. validEmail runs on the untrimmed value, but
     * the request uses the trimmed one.
     */
    fun sendCode() {
        if (!validEmail(emailState.value)) {
            errorState.value = "请先输入正确的邮箱地址"
            return
        }
        // Lock the button and start the resend countdown before the request goes out
        sendingCodeState.value = true
        countdownState.intValue = 60
        errorState.value = "验证码发送中…"
        // The coroutine runs in the caller's scope, and only the network call moves to
        // Dispatchers.IO. The state writes after it happen back in the scope's own context.
        scope.launch {
            val normalizedEmail = emailState.value.trim()
            runCatching {
                withContext(Dispatchers.IO) { postApi("auth/send-code", JSONObject().put("email", normalizedEmail)) }
            }.onSuccess { response ->
                errorState.value = if (response.optBoolean("success", true)) {
                    "验证码已发送到 $normalizedEmail，请查收邮件"
                } else {
                    // Resetting the countdown to 0 on a rejected send re-enables the button at
                    // once. A response without a success field counts as sent.
                    countdownState.intValue = 0
                    response.optString("message", "验证码发送失败")
                }
            }.onFailure { throwable ->
                countdownState.intValue = 0
                // A thrown exception also resets the countdown. Its message, if any, is shown
                // directly to the user.
                errorState.value = throwable.message ?: "验证码发送失败"
            }
            // This runs after both outcomes, so the sending flag is always released.
            sendingCodeState.value = false
        }
    }

    /**
     * Checks run in a fixed order, and the first failure writes its message and stops. The order
     * is blank fields, the caller's email and password errors, invite length, code length
     * (register only), then password length.
     */
    private fun submitAuth() {
        if (emailState.value.isBlank() || passwordState.value.isBlank()) {
            errorState.value = "请输入邮箱和密码"
            return
        }
        if (emailError != null) {
            errorState.value = emailError
            return
        }
        if (passwordError != null) {
            errorState.value = passwordError
            return
        }
        if (register && inviteState.value.length != 4) {
            errorState.value = "请输入有效的4位数字邀请码"
            return
        }
        if (register && codeState.value.length != 6) {
            errorState.value = "请输入邮件中的6位验证码"
            return
        }
        // Uses an inclusive range, so 8 and 72 characters pass, while 7 or 73 fail.
        if (passwordState.value.length !in 8..72) {
            errorState.value = "密码需要8至72位"
            return
        }
        loadingState.value = true
        errorState.value = ""
        scope.launch {
            // For auth the email is trimmed and lowercased, while the send-code request only trims
            // it. The password is sent exactly as typed.
            val normalizedEmail = emailState.value.trim().lowercase()
            val normalizedPassword = passwordState.value
            runCatching {
                // In register mode the registration response is never inspected. The block's
                // result is the follow-up login response, and only an exception from registration
                // stops the login.
                if (register) {
                    withContext(Dispatchers.IO) {
                        postApi(
                            "auth/register",
                            JSONObject()
                                .put("email", normalizedEmail)
                                .put("password", normalizedPassword)
                                .put("invite_code", inviteState.value)
                                .put("verification_code", codeState.value)
                        )
                    }
                    withContext(Dispatchers.IO) { postApi("auth/login", JSONObject().put("email", normalizedEmail).put("password", normalizedPassword).put("device_id", deviceId)) }
                } else {
                    withContext(Dispatchers.IO) { postApi("auth/login", JSONObject().put("email", normalizedEmail).put("password", normalizedPassword).put("device_id", deviceId)) }
                }
            }.onSuccess { response ->
                val payload = response.optJSONObject("data") ?: response
                // Each value is looked up in the data object first, then at the top level. For
                // example, {"data":{"token":"t"},"user":{...}} takes the token from data and the
                // user from the top level. If there is no data object, both lookups read the top
                // level.
                val user = payload.optJSONObject("user") ?: response.optJSONObject("user")
                val token = payload.nullableString("token") ?: response.nullableString("token")
                val refreshToken = payload.nullableString("refresh_token") ?: response.nullableString("refresh_token")
                // completeAuth runs only when there is a user object and a non-blank token. A
                // missing refresh token is passed on as null.
                if (user != null && !token.isNullOrBlank()) {
                    completeAuth(user, token, refreshToken, done)
                } else {
                    errorState.value = response.optString("message", "登录携带已失效")
                }
            }.onFailure { throwable ->
                errorState.value = throwable.message ?: "网络连接失败"
            }
            // Clears loading after success or failure, including after completeAuth has handed the
            // session to done.
            loadingState.value = false
        }
    }
}
