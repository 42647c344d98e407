/*
 * Builds a mock phone-number login form in Compose, backed by a MockAuthStore that decides every
 * outcome. The screen keeps the typed phone number, code, consent flag and the policy being
 * viewed, and sends them to the store's requestCode and verify calls. Each result enum is turned
 * into a Chinese message shown under the form. A polling effect reads the store's resend cooldown
 * so the countdown label stays in step with the store. Three private helpers draw the text fields,
 * filled buttons and text links, all using the shared palette and shape.
 */
package com.velbero.csj.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbero.csj.R
import kotlinx.coroutines.delay

/**
 * Colors and the corner shape are shared by every composable here; the same 8dp shape clips
 * buttons and links and outlines the fields and checkbox.
 */
private val background = Color(0xFFF6F8FC)
private val ink = Color(0xFF172640)
private val secondaryInk = Color(0xFF4F6077)
private val blue = Color(0xFF164BB4)
private val border = Color(0xFFBBC9DE)
private val shape = RoundedCornerShape(8.dp)

/**
 * Shows either the login form or one test policy's full text, depending on policyDialog. onCancel
 * is called only from the top "返回" link.
 */
@Composable
fun MockLoginScreen(
    store: MockAuthStore,
    onCancel: () -> Unit,
) {
    // These values live in plain remember, so they reset once this composable leaves composition.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var policyDialog by remember { mutableStateOf<TestPolicy?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Keyed on store, so a new store instance re-reads its own cooldown instead of keeping the old
    // count.
    var cooldown by remember(store) { mutableIntStateOf(store.cooldownSeconds()) }
    val focusManager = LocalFocusManager.current
    // The when is an expression over the store's result, so the compiler forces a message for
    // every result type. Success returns null, which clears any shown error, and also empties the
    // code field.
    fun verify() {
        focusManager.clearFocus()
        errorMessage = when (
            store.verify(phone, code, agreed)
        ) {
            is MockLoginResult.Authorized -> {
                code = ""
                null
            }
            MockLoginResult.InvalidPhone -> "请输入页面所示范围内的测试号码。"
            MockLoginResult.ConsentRequired -> "请先阅读并同意测试条款。"
            MockLoginResult.InvalidCode -> "请输入六位测试验证码。"
            MockLoginResult.CodeRequired -> "请先为当前测试号码获取验证码。"
            MockLoginResult.ExpiredCode -> "测试验证码已过期，请重新获取。"
            MockLoginResult.IncorrectCode -> "测试验证码不正确，请重新输入。"
            MockLoginResult.AttemptsExceeded -> "尝试次数已达上限，请重新获取验证码。"
            MockLoginResult.StorageUnavailable -> "暂时无法保存测试登录状态，请重试。"
        }
    }
    // On SENT the code field is emptied so an earlier code is not submitted with the new one. The
    // message shows the fixed test code.
    fun requestCode() {
        errorMessage = when (
            store.requestCode(phone, agreed)
        ) {
            MockSendResult.SENT -> {
                code = ""
                "已生成测试验证码 246810，可直接填写。"
            }
            MockSendResult.INVALID_PHONE -> "请输入页面所示范围内的测试号码。"
            MockSendResult.CONSENT_REQUIRED -> "请先阅读并同意测试条款。"
            MockSendResult.COOLDOWN -> "请等待倒计时结束后重试。"
        }
        // Re-read after every outcome, not only SENT, so a COOLDOWN answer also starts the visible
        // countdown.
        cooldown = store.cooldownSeconds()
    }
    // The key is the Boolean cooldown > 0, not the count, so ticks do not restart the effect. If
    // the store reports 60, the key becomes true and the loop polls every 250 ms. When the store
    // reports 0, the loop ends, the key turns false, and the relaunched effect exits at once.
    LaunchedEffect(store, cooldown > 0) {
        while (cooldown > 0) {
            delay(250)
            cooldown = store.cooldownSeconds()
        }
    }
    // Back is caught only while a policy is shown and returns to the form. Otherwise it falls
    // through to the default handling, not to onCancel.
    BackHandler(enabled = policyDialog != null) { policyDialog = null }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A local copy lets the delegated var be smart-cast to non-null.
        val selectedPolicy = policyDialog
        if (selectedPolicy != null) {
            AuthLink(label = "返回登录") { policyDialog = null }
            BasicText(
                selectedPolicy.title,
                style = TextStyle(color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
            )
            BasicText(
                selectedPolicy.body,
                style = TextStyle(color = secondaryInk, fontSize = 16.sp, lineHeight = 24.sp),
            )
            // An early return from the Column lambda replaces the whole form with the policy text.
            // The form's state is kept because it is remembered above.
            return@Column
        }

        AuthLink(label = "返回", onClick = onCancel)
        BasicText(
            stringResource(R.string.mock_login_brand, stringResource(R.string.app_name)),
            style = TextStyle(color = blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
        BasicText(
            "手机号登录 / 注册",
            style = TextStyle(color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold),
        )
        BasicText(
            "请使用测试号码 1000000 加四位数字，例如 10000000001。固定验证码 246810。",
            style = TextStyle(color = secondaryInk, fontSize = 14.sp, lineHeight = 22.sp),
        )
        BasicText(
            "测试手机号",
            style = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
        // Input is cut down to at most 11 digits, so pasting "138-0000" gives "1380000". Code and
        // error are cleared only when the filtered value really changes, so a rejected character
        // leaves them alone.
        AuthField(
            value = phone,
            onValueChange = { value ->
                val filtered = value.filter { it in '0'..'9' }.take(11)
                if (filtered != phone) {
                    phone = filtered
                    code = ""
                    errorMessage = null
                }
            },
            label = "测试手机号",
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Next,
            actions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Next) },
            ),
            prefix = "+86",
        )
        // Shown only after all 11 digits are entered, so the hint does not appear while the user
        // is still typing.
        if (phone.length == 11 && !isMockPhone(phone)) {
            BasicText(
                "请输入测试号段内的号码。",
                style = TextStyle(color = secondaryInk, fontSize = 14.sp),
            )
        }
        BasicText(
            "测试验证码",
            style = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kept to six digits, matching the length that enables login.
            AuthField(
                value = code,
                onValueChange = { value ->
                    code = value.filter { it in '0'..'9' }.take(6)
                },
                label = "测试验证码",
                modifier = Modifier.weight(1f),
                imeAction = ImeAction.Done,
                actions = KeyboardActions(
                    onDone = { if (isMockPhone(phone) && code.length == 6 && agreed) verify() },
                ),
            )
            // Disabled while the store's cooldown is above zero. The label then shows the
            // remaining seconds.
            AuthButton(
                label = if (cooldown > 0) "$cooldown 秒后重试" else "获取验证码",
                enabled = isMockPhone(phone) && agreed && cooldown == 0,
                onClick = { requestCode() },
            )
        }
        // The whole row is the toggle target with checkbox semantics, so tapping the text also
        // flips consent. The box inside is only drawn, not clickable itself.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = agreed,
                    role = Role.Checkbox,
                    onValueChange = { checked -> agreed = checked },
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(1.dp, if (agreed) blue else border, shape)
                    .background(if (agreed) blue else Color.White, shape),
                contentAlignment = Alignment.Center,
            ) {
                if (agreed) {
                    BasicText("✓", style = TextStyle(color = Color.White, fontSize = 14.sp))
                }
            }
            BasicText(
                "我已阅读并同意以下测试条款",
                style = TextStyle(color = ink, fontSize = 14.sp),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Focus is cleared first so the keyboard closes before the form is swapped for the
            // policy text.
            AuthLink(label = "《测试用户协议》") {
                focusManager.clearFocus()
                policyDialog = TestPolicy.Terms
            }
            AuthLink(label = "《测试隐私说明》") {
                focusManager.clearFocus()
                policyDialog = TestPolicy.Privacy
            }
        }
        BasicText(
            "未注册的测试号码会自动创建本地测试账号。",
            style = TextStyle(color = secondaryInk, fontSize = 14.sp),
        )
        // Button enablement only mirrors the obvious checks. store.verify still validates phone,
        // code and consent itself and reports each failure.
        AuthButton(
            label = "登录 / 注册",
            enabled = isMockPhone(phone) && code.length == 6 && agreed,
            modifier = Modifier.fillMaxWidth(),
            onClick = ::verify,
        )
        // The polite live region makes screen readers announce each new message without
        // interrupting other speech.
        errorMessage?.let { message ->
            BasicText(
                message,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = TextStyle(color = ink, fontSize = 14.sp, lineHeight = 22.sp),
            )
        }
    }
}

/**
 * Draws a single-line numeric field with its own border. The label is set as contentDescription
 * because no visible label is drawn inside it.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    imeAction: ImeAction,
    actions: KeyboardActions,
    prefix: String? = null,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentDescription = label },
        textStyle = TextStyle(color = ink, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = imeAction,
        ),
        keyboardActions = actions,
        singleLine = true,
        cursorBrush = SolidColor(blue),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .heightIn(min = 50.dp)
                    .background(Color.White, shape)
                    .border(1.dp, border, shape)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The prefix is drawn beside the editable text, not inside it, so it never becomes
                // part of value.
                if (prefix != null) {
                    BasicText(prefix, style = TextStyle(color = secondaryInk, fontSize = 16.sp))
                }
                // The weight gives the text area all the width left after the prefix.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { inner() }
            }
        },
    )
}

/**
 * Draws a rounded, filled button whose colors and click handling both depend on enabled. When
 * disabled, clickable ignores taps.
 */
@Composable
private fun AuthButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before background so the fill is rounded. Padding comes after clickable so the
    // padded area also responds to taps.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (enabled) blue else Color(0xFFE3EAF5))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = TextStyle(
                color = if (enabled) Color.White else secondaryInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Draws an always-enabled text link with a 48dp minimum height, so the label stays easy to tap
 * even though its text is small.
 */
@Composable
private fun AuthLink(
    label: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicText(
            label,
            style = TextStyle(color = blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
