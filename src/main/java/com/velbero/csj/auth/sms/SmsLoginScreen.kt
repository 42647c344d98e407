/*
 * Builds the full-page SMS login screen in Compose. The entry point waits for the runtime's client
 * and shows a progress or error page with a retry button until one exists. Once it exists, it
 * hands the form a controller from a view model. The form reads the controller's state flow and
 * sends phone and code edits, code requests, consent changes and submits back to it. A local
 * selected agreement swaps the form for the agreement text. LoginPage sets the shared scale
 * factor, and every size and font below is multiplied by it.
 */
package com.velbero.csj.auth.sms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velbero.csj.R
import com.velbero.csj.auth.AuthAgreement
import com.velbero.csj.auth.AuthRuntime

/** Full-page SMS login form. */
@Composable
fun SmsLoginScreen(runtime: AuthRuntime, onCancel: () -> Unit) {
  val client by runtime.client.collectAsStateWithLifecycle()
  val error by runtime.preparationError.collectAsStateWithLifecycle()
  // The delegated `client` cannot be smart-cast, so a local copy lets the non-null branch pass it
  // to the factory.
  val activeClient = client
  if (activeClient == null) {
    // Back handling is registered here too, so the user can leave while preparation is still
    // pending or has failed.
    BackHandler(onBack = onCancel)
    LoginPage(onBack = onCancel) { scale ->
      Spacer(Modifier.height(62.dp * scale))
      // A non-null preparation error replaces the progress text, and only then is the retry button
      // shown.
      LoginText(error ?: "正在准备登录…", 18f, scale)
      if (error != null) {
        Spacer(Modifier.height(12.dp * scale))
        LoginButton("重试", true, scale = scale, onClick = runtime::prepare)
      }
    }
    // The early return keeps the view model from being created until a client exists.
    return
  }

  // viewModel() returns an existing instance from the store owner when there is one, so this
  // factory is only used the first time the view model is created.
  val factory = remember(runtime, activeClient) { SmsLoginViewModel.factory(runtime, activeClient) }
  val viewModel: SmsLoginViewModel = viewModel(factory = factory)
  SmsLoginForm(viewModel.controller, onCancel)
}

@Composable
private fun SmsLoginForm(
  controller: SmsLoginController,
  onCancel: () -> Unit,
) {
  val state by controller.state.collectAsStateWithLifecycle()
  // Non-null means the agreement reader is shown instead of the form, and it starts null on each
  // new composition.
  var selectedAgreement by remember { mutableStateOf<AuthAgreement?>(null) }
  val focusManager = LocalFocusManager.current
  // The lambda reads `selectedAgreement` through its state holder at call time, so back always
  // sees the current value even though the lambda is remembered. The first back only closes an
  // open agreement. Otherwise it closes the controller and then calls onCancel.
  val leave = remember(focusManager, controller, onCancel) {
    {
      focusManager.clearFocus()
      if (selectedAgreement != null) {
        selectedAgreement = null
      } else {
        controller.close()
        onCancel()
      }
    }
  }
  BackHandler(onBack = leave)
  LoginPage(
    onBack = leave,
    contentKey = selectedAgreement?.type,
  ) { scale ->
    val agreement = selectedAgreement
    if (agreement != null) {
      AgreementContent(agreement, scale)
    } else {
      Spacer(Modifier.height(62.dp * scale))
      LoginText(stringResource(R.string.sms_login_welcome, stringResource(R.string.app_name)), 28f, scale, Modifier.padding(start = 3.dp * scale).heightIn(min = 40.5.dp * scale), weight = FontWeight.SemiBold, leading = 40.5f)
      Spacer(Modifier.height(1.5.dp * scale))
      LoginText("手机号验证后即可进入", 18f, scale, Modifier.padding(start = 3.dp * scale).heightIn(min = 25.5.dp * scale), leading = 25.5f)
      Spacer(Modifier.height(57.5.dp * scale))
      LoginFieldRow(scale) {
        Row(
          Modifier.width(86.dp * scale).padding(start = 15.dp * scale, end = 10.dp * scale),
          Arrangement.SpaceBetween,
          Alignment.CenterVertically,
        ) {
          LoginText("+86", 17f, scale)
          LoginIcon(R.drawable.csj_sms_country_down, 16f, scale)
        }
        LoginFieldDivider(scale)
        LoginInput(
          value = state.phone,
          onValueChange = { controller.updatePhone(it.filter { c -> c in '0'..'9' || c.isWhitespace() }.take(20)) },
          placeholder = "请输入手机号",
          enabled = !state.isBusy,
          modifier = Modifier.weight(1f).padding(horizontal = 14.dp * scale),
          scale = scale,
          imeAction = ImeAction.Next,
          actions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
        )
      }
      // The warning waits until at least 11 characters are present, and those can include spaces,
      // so a number still being typed is not flagged.
      if (state.phone.length >= 11 && !validMobile(state.phone)) {
        Spacer(Modifier.height(6.dp * scale))
        LoginFeedback("请输入正确的中国大陆手机号", scale)
      }
      Spacer(Modifier.height(16.dp * scale))
      LoginFieldRow(scale) {
        LoginInput(
          value = state.code,
          onValueChange = { controller.updateCode(it.filter { c -> c in '0'..'9' }.take(6)) },
          placeholder = "请输入验证码",
          enabled = !state.isBusy,
          modifier = Modifier.weight(1f).padding(horizontal = 16.dp * scale),
          scale = scale,
          imeAction = ImeAction.Done,
          actions = KeyboardActions(onDone = {
            if (state.canSubmit) { focusManager.clearFocus(); controller.submit() }
          }),
        )
        LoginFieldDivider(scale)
        // Sending takes priority over the cooldown, so during a request the countdown is hidden.
        // With a cooldown of 42 and no request in flight, the label shows the 42-second countdown.
        val label = when {
          state.isSending -> "发送中…"
          state.cooldownSeconds > 0 -> "${state.cooldownSeconds} 秒后重发"
          else -> "获取验证码"
        }
        Box(
          Modifier.width(114.dp * scale).heightIn(min = 48.dp)
            .clickable(
              enabled = state.canRequestCode,
              role = Role.Button,
              onClick = {
                focusManager.clearFocus()
                controller.requestCode()
              },
            )
            .padding(horizontal = 8.dp * scale, vertical = 6.dp),
          contentAlignment = Alignment.Center,
        ) {
          LoginText(
            label,
            16f,
            scale,
            color = if (state.canRequestCode) LoginAccent else Color(0xFF6E699F),
            weight = FontWeight.Medium,
            align = TextAlign.Center,
          )
        }
      }
      Spacer(Modifier.height(15.dp * scale))
      LoginText("未注册手机号验证后将自动创建账户", 14f, scale, Modifier.padding(start = 4.dp * scale).heightIn(min = 21.dp * scale), LoginMuted)
      Spacer(Modifier.height(44.dp * scale))
      LoginButton(
        when {
          state.isSubmitting -> "正在登录…"
          state.submissionCooldownSeconds > 0 -> "${state.submissionCooldownSeconds} 秒后重试登录"
          else -> "登录"
        },
        state.canSubmit,
        scale,
        {
          focusManager.clearFocus()
          controller.submit()
        },
      )
      Spacer(Modifier.height(22.5.dp * scale))
      ConsentSection(
        state = state,
        scale = scale,
        onConsent = controller::setConsent,
        onRetryAgreements = controller::loadAgreements,
        onAgreementOpen = { opened ->
          focusManager.clearFocus()
          selectedAgreement = opened
        },
      )
      LoginNotices(state, scale)
    }
  }
}

/**
 * Lays out the gradient and top image, computes the scale factor and places the back button and
 * content column. The result is capped at 520dp wide and scrolls with the keyboard padding
 * applied.
 */
@Composable
private fun LoginPage(
  onBack: () -> Unit,
  contentKey: String? = null,
  content: @Composable ColumnScope.(Float) -> Unit,
) {
  // The scroll position restarts whenever the shown content changes.
  val scroll = key(contentKey) { rememberScrollState() }
  BoxWithConstraints(
    Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color(0xFF829CDA), 0.32f to Color(0xFFEEF2FF), 1f to Color(0xFFF5F7FF))),
  ) {
    Image(
      painterResource(R.drawable.csj_home_background),
      null,
      Modifier.fillMaxWidth(),
      alignment = Alignment.TopCenter,
      contentScale = ContentScale.FillWidth,
    )
    // The scale is the width clamped to 520dp divided by 426. For example, 360dp gives about 0.845
    // and anything 520dp or wider gives about 1.22.
    val scale = (minOf(maxWidth, 520.dp).value / 426f)
    // The top inset is read as a value, rather than applied with windowInsetsPadding, because the
    // spacer below subtracts it.
    val top = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
    // The back button never gets smaller than 48dp, even when the scale is below 1.
    val backSize = max(48.dp, 48.dp * scale)
    Column(
      Modifier.align(Alignment.TopCenter).widthIn(max = 520.dp).fillMaxSize().windowInsetsPadding(
        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
      ).imePadding().padding(top = top).verticalScroll(scroll).padding(bottom = 24.dp * scale),
    ) {
      // This puts the back button's centre 79×scale below the page top, whatever the status bar
      // height. With scale 1 and a 24dp inset, the spacer is 79−24−24 = 31, so the centre lands at
      // 24+31+24 = 79. A larger inset floors the spacer at zero.
      Spacer(Modifier.height(max(0.dp, 79.dp * scale - backSize / 2 - top)))
      Box(
        Modifier.padding(start = max(0.dp, 33.dp * scale - backSize / 2)).size(backSize)
          .clip(RoundedCornerShape(12.dp * scale))
          .clickable(role = Role.Button, onClick = onBack)
          .semantics { contentDescription = "返回" },
        contentAlignment = Alignment.Center,
      ) {
        LoginIcon(R.drawable.csj_sms_back, 22f, scale)
      }
      Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp * scale), content = { content(scale) })
    }
  }
}

/**
 * Gives both inputs a white rounded row with the same minimum height, 64×scale.
 */
@Composable
private fun LoginFieldRow(scale: Float, content: @Composable RowScope.() -> Unit) {
  Row(
    Modifier.fillMaxWidth()
      .heightIn(min = 64.dp * scale)
      .background(Color.White, RoundedCornerShape(20.dp * scale)),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}

@Composable
private fun LoginFieldDivider(scale: Float) {
  Spacer(Modifier.width(1.dp * scale).height(28.dp * scale).background(LoginDivider))
}

@Composable
private fun LoginInput(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  enabled: Boolean,
  modifier: Modifier,
  scale: Float,
  imeAction: ImeAction,
  actions: KeyboardActions,
) {
  val style = loginStyle(17f, scale, LoginInk)
  // Both fields use the number keyboard, and only the phone filter lets whitespace through.
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier.heightIn(min = 64.dp * scale).semantics(false) {
      contentDescription = placeholder
    },
    enabled = enabled,
    textStyle = style,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction),
    keyboardActions = actions,
    singleLine = true,
    cursorBrush = SolidColor(LoginAccent),
    decorationBox = { inner ->
      Box(Modifier.fillMaxWidth().heightIn(min = 64.dp * scale).padding(vertical = 10.dp * scale), contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn only while the value is empty, underneath the inner text field
        // in the same box.
        if (value.isEmpty()) LoginText(placeholder, 17f, scale, color = LoginMuted)
        inner()
      }
    },
  )
}

/**
 * Shows the consent checkbox row followed by links to the user agreement and privacy policy,
 * wrapping onto new lines when space runs out.
 */
@Composable
private fun ConsentSection(
  state: SmsLoginState,
  scale: Float,
  onConsent: (Boolean) -> Unit,
  onRetryAgreements: () -> Unit,
  onAgreementOpen: (AuthAgreement) -> Unit,
) {
  FlowRow(
    Modifier.fillMaxWidth().padding(start = 6.dp * scale),
    horizontalArrangement = Arrangement.spacedBy(4.dp * scale),
  ) {
    Row(
      Modifier.heightIn(min = 48.dp)
        .toggleable(
          value = state.consent,
          enabled = state.agreementsReady,
          role = Role.Checkbox,
          onValueChange = onConsent,
        )
        .padding(end = 5.dp * scale),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (state.consent) {
        // The checked mark is drawn rather than loaded. It is a filled circle with a two-segment
        // tick whose points and stroke width are fractions of the canvas, so it scales with the
        // 19dp × scale box.
        Canvas(Modifier.size(19.dp * scale)) {
          drawCircle(LoginAccent)
          val a = Offset(size.width * .24f, size.height * .52f)
          val b = Offset(size.width * .43f, size.height * .70f)
          val c = Offset(size.width * .77f, size.height * .34f)
          drawLine(Color.White, a, b, size.width * .09f, StrokeCap.Round)
          drawLine(Color.White, b, c, size.width * .09f, StrokeCap.Round)
        }
      } else {
        LoginIcon(R.drawable.csj_sms_consent, 19f, scale)
      }
      Spacer(Modifier.width(12.dp * scale))
      LoginText("我已阅读并同意", 14f, scale)
    }
    listOf("USER" to "《用户协议》", "PRIVACY" to "《隐私政策》").forEach { (type, title) ->
      val agreement = state.agreements.firstOrNull { it.type == type && it.isReadable }
      // A missing agreement makes the link a retry, so it is disabled while agreements are loading
      // or the form is busy, to avoid stacking requests.
      val enabled = agreement != null || (!state.agreementsLoading && !state.isBusy)
      LoginLink(
        label = title,
        scale = scale,
        enabled = enabled,
        onClick = { if (agreement != null) onAgreementOpen(agreement) else onRetryAgreements() },
      )
    }
  }
}

@Composable
private fun LoginNotices(state: SmsLoginState, scale: Float) {
  Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp * scale), verticalArrangement = Arrangement.spacedBy(8.dp * scale)) {
    if (state.agreementsLoading) LoginFeedback("正在加载协议…", scale)
    if (state.codeLifetimeSeconds > 0) LoginText("本次验证码有效期 ${state.codeLifetimeSeconds} 秒", 13f, scale, color = LoginMuted)
    if (state.codeNeedsResend) LoginFeedback("请重新获取验证码后登录", scale)
    state.message?.let { LoginFeedback(it, scale) }
    state.requestId?.let { LoginText("问题编号：$it", 12f, scale, color = LoginMuted) }
  }
}

@Composable
private fun AgreementContent(agreement: AuthAgreement, scale: Float) {
  val uriHandler = LocalUriHandler.current
  // Keyed on the agreement, so a failure message from one agreement does not carry over when
  // another is opened.
  var openFailed by remember(agreement) { mutableStateOf<String?>(null) }
  Spacer(Modifier.height(38.dp * scale))
  Column(
    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp * scale)).padding(16.dp * scale),
    verticalArrangement = Arrangement.spacedBy(12.dp * scale),
  ) {
  LoginText(if (agreement.type == "USER") "用户协议" else "隐私政策", 24f, scale, weight = FontWeight.SemiBold)
  LoginText("版本：${agreement.version}", 14f, scale, color = LoginMuted)
  // Non-blank inline content is shown directly. Null or blank content falls back to a link that
  // opens the agreement's URL.
  agreement.content?.takeIf(String::isNotBlank)?.let { LoginText(it, 16f, scale, leading = 25f) }
    ?: run {
      LoginLink("打开协议全文", scale, onClick = {
        runCatching { uriHandler.openUri(requireNotNull(agreement.url)) }
          .onFailure { openFailed = "暂时无法打开协议，请稍后重试" }
      })
      openFailed?.let { LoginFeedback(it, scale) }
    }
  }
}

@Composable
private fun LoginButton(label: String, enabled: Boolean, scale: Float, onClick: () -> Unit) {
  // The height is at least 48dp, or 56×scale when that is larger. A disabled button keeps its
  // label but switches to a flatter fill and ignores clicks.
  Box(
    Modifier.fillMaxWidth()
      .heightIn(min = max(48.dp, 56.dp * scale))
      .clip(RoundedCornerShape(12.dp * scale))
      .background(if (enabled) LoginButtonFill else Color(0xFF7B76CB))
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(horizontal = 12.dp * scale, vertical = 8.dp * scale),
    contentAlignment = Alignment.Center,
  ) {
    LoginText(
      label,
      20f,
      scale,
      color = Color.White,
      weight = FontWeight.SemiBold,
      align = TextAlign.Center,
      leading = 28.5f,
    )
  }
}

@Composable
private fun LoginLink(
  label: String,
  scale: Float,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  Box(
    Modifier.heightIn(min = 48.dp).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    LoginText(label, 14f, scale, color = if (enabled) LoginAccent else LoginMuted, weight = FontWeight.Medium)
  }
}

@Composable
private fun LoginIcon(drawable: Int, logicalSize: Float, scale: Float) {
  // The logical size is in design units, so 22 at scale 0.845 draws an icon about 18.6dp wide.
  Image(painterResource(drawable), null, Modifier.size(logicalSize.dp * scale))
}

@Composable
private fun LoginFeedback(text: String, scale: Float) {
  // The polite live region makes accessibility services announce the text when it appears or
  // changes, without cutting off current speech.
  LoginText(text, 14f, scale, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
}

@Composable
private fun LoginText(
  text: String,
  size: Float,
  scale: Float,
  modifier: Modifier = Modifier,
  color: Color = LoginInk,
  weight: FontWeight = FontWeight.Normal,
  align: TextAlign = TextAlign.Start,
  leading: Float = size * 1.5f,
) = BasicText(text, modifier, loginStyle(size, scale, color, weight, align, leading))

/**
 * Font size and line height are both multiplied by the scale. For example, size 18 at scale 0.845
 * gives about 15.2sp text on a 22.8sp line. Turning off font padding keeps the box height equal to
 * the line height.
 */
private fun loginStyle(
  size: Float,
  scale: Float,
  color: Color,
  weight: FontWeight = FontWeight.Normal,
  align: TextAlign = TextAlign.Start,
  leading: Float = size * 1.5f,
) = TextStyle(
  color = color,
  fontSize = (size * scale).sp,
  fontWeight = weight,
  textAlign = align,
  lineHeight = (leading * scale).sp,
  platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * A shared palette: ink for body text, muted for hints and disabled links, accent for the cursor,
 * links and the consent mark, plus the button fill and the field divider.
 */
private val LoginInk = Color(0xFF182B50)
private val LoginMuted = Color(0xFF7B8498)
private val LoginAccent = Color(0xFF5753C8)
private val LoginButtonFill = Color(0xFF5C56C9)
private val LoginDivider = Color(0xFFE6E9F2)
