/*
 * Draws the account page as a Compose layout: a scrolling column with a header, a two-by-two grid
 * of service cards and a settings panel, under a bottom navigation bar pinned to the screen
 * bottom. CsjAccountScreen works out one scale factor from the available width and passes it to
 * every helper. Each helper multiplies all its dp and sp sizes by that factor, so the whole page
 * grows and shrinks together. The header and the bottom bar are the parts wired to the caller's
 * callbacks. AccountIcon and AccountText fix image sizing and text style for every section.
 */
package com.velbero.csj.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velbero.csj.R
import com.velbero.csj.home.CsjBottomNavigation
import com.velbero.csj.home.CsjNavigationTab

/**
 * Shared palette. The screen background fills the whole window, including the area behind the
 * system bars.
 */
private val pageBackground = Color(0xFFF5F7FF)

private val ink = Color(0xFF10265E)

/**
 * Used for the account ID line and the settings detail text, which are the muted second lines of
 * text.
 */
private val secondary = Color(0xFF6D7DA2)

/**
 * Used only by the hint row under the applicant card.
 */
private val identityTint = Color(0xFF4845D4)

/**
 * Fill for the thin separators between settings rows.
 */
private val divider = Color(0xFFE8EDF7)

@Composable
fun CsjAccountScreen(
    signedIn: Boolean,
    displayAccountId: String?,
    onAccount: () -> Unit,
    onHome: () -> Unit,
    onEvidence: () -> Unit,
    onVerification: () -> Unit,
) {
    // BoxWithConstraints supplies maxWidth for the scale factor. The column and the bottom bar are
    // siblings in this box, so the bar draws on top of the column's lower edge.
    BoxWithConstraints(Modifier.fillMaxSize().background(pageBackground)) {
        // Layout is scaled relative to a 426.5dp design width, capped at 520dp.
        val scale = minOf(maxWidth, 520.dp).value / 426.5f
        // The inset paddings are read once here and shared by the column and the bottom bar, so
        // both avoid the status and navigation bars in the same way.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Extra bottom room for enlarged system fonts. For example, fontScale 1.3 gives 0.3 × 20 =
        // 6. Scales at or below 1 are clamped to 0, so small fonts never shrink the reserved
        // space.
        val fontExtra = (LocalDensity.current.fontScale - 1f).coerceAtLeast(0f) * 20f
        // The first padding sits outside the scroll viewport, so content never scrolls under the
        // status bar or the bottom bar. With scale 1 and statusTop 24dp, top = max(53, 32) = 53dp;
        // with statusTop 50dp it becomes 58dp. The bottom is (fontExtra + 84) × scale plus
        // navBottom. The second padding is inside the scrolled content and adds a 16dp tail after
        // the settings panel.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxSize()
                .padding(
                    top = maxOf(53.dp * scale, statusTop + 8.dp * scale),
                    bottom = (fontExtra + 84f).dp * scale + navBottom,
                )
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp * scale),
        ) {
            // The min height of 25 × scale matches the 1.25 line height of a 20 × scale title. The
            // 12dp start padding shrinks the centring area on the left, so the title sits 6dp
            // right of the true centre.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 25.dp * scale).padding(start = 12.dp * scale),
                contentAlignment = Alignment.Center,
            ) {
                AccountText("我的", 20f * scale, weight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(47.5.dp * scale))
            AccountHeader(signedIn, displayAccountId, scale, onAccount)
            Spacer(Modifier.height(26.25.dp * scale))
            AccountServices(scale)
            Spacer(Modifier.height(26.75.dp * scale))
            AccountSettings(scale)
        }
        // The bar is padded above the navigation inset and capped at 504dp wide. The extra 8dp
        // horizontal padding inside that width keeps it off the screen edges on narrow phones.
        CsjBottomNavigation(
            scale,
            onEvidence,
            onVerification,
            {},
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = navBottom + 5.dp * scale)
                .widthIn(max = 504.dp)
                .fillMaxWidth()
                .padding(horizontal = 8.dp * scale),
            CsjNavigationTab.ACCOUNT,
            onHome,
        )
    }
}

/**
 * The whole row is one clickable button that calls onClick. signedIn and displayAccountId are read
 * separately, so a signed-in state with a null ID still shows the sign-in prompt as the second
 * line.
 */
@Composable
private fun AccountHeader(signedIn: Boolean, displayAccountId: String?, scale: Float, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 30.5.dp * scale, end = 7.dp * scale)
            .heightIn(min = 86.5.dp * scale)
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Box stacks its children in order, so the user glyph (43.5 × 49) is centred on top of the
        // 86.5 square avatar background.
        Box(Modifier.size(86.5.dp * scale), contentAlignment = Alignment.Center) {
            AccountIcon(R.drawable.csj_my_avatar_bg, 86.5f, 86.5f, scale)
            AccountIcon(R.drawable.csj_my_avatar_user, 43.5f, 49f, scale)
        }
        Spacer(Modifier.width(18.5.dp * scale))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp * scale)) {
            AccountText(if (signedIn) "已登录" else "登录 / 注册", 21f * scale, weight = FontWeight.Medium)
            // A non-null ID is shown after a prefix with two spaces. Null falls back to the prompt
            // text.
            AccountText(
                displayAccountId?.let { "ID:  $it" } ?: "登录后查看账号信息",
                16f * scale,
                color = secondary,
            )
        }
        // The weighted text column takes all the free width, so the arrow always sits at the right
        // end of the row.
        Spacer(Modifier.width(10.dp * scale))
        AccountIcon(R.drawable.csj_my_account_arrow, 12f, 16f, scale)
    }
}

@Composable
private fun AccountServices(scale: Float) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 23.25.dp * scale),
        verticalArrangement = Arrangement.spacedBy(14.dp * scale),
    ) {
        // IntrinsicSize.Min, together with fillMaxHeight on each card, makes both cards in the row
        // as tall as the taller one. This matters in the second row, where the hint line makes the
        // applicant card taller than its neighbour.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(14.dp * scale),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 184 and 182 split the width left after the 14dp gap, so the left card is
            // slightly wider.
            ServiceCard(
                title = "我的订单",
                icon = R.drawable.csj_my_orders,
                iconWidth = 26.8f,
                iconHeight = 29.8f,
                minHeight = 75f,
                scale = scale,
                modifier = Modifier.weight(184f).fillMaxHeight(),
            )
            ServiceCard(
                title = "申请开票",
                icon = R.drawable.csj_my_invoice,
                iconWidth = 31.8f,
                iconHeight = 26.8f,
                minHeight = 75f,
                scale = scale,
                modifier = Modifier.weight(182f).fillMaxHeight(),
            )
        }
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(14.dp * scale),
            verticalAlignment = Alignment.Top,
        ) {
            ServiceCard(
                title = "申请人信息",
                icon = R.drawable.csj_my_applicant,
                iconWidth = 26.9313f,
                iconHeight = 28.0938f,
                minHeight = 76f,
                scale = scale,
                modifier = Modifier.weight(184f).fillMaxHeight(),
                showIdentityHint = true,
            )
            ServiceCard(
                title = "联系客服",
                icon = R.drawable.csj_my_support,
                iconWidth = 30.8647f,
                iconHeight = 30.8647f,
                minHeight = 76f,
                scale = scale,
                modifier = Modifier.weight(182f).fillMaxHeight(),
            )
        }
    }
}

@Composable
private fun ServiceCard(
    title: String,
    icon: Int,
    iconWidth: Float,
    iconHeight: Float,
    minHeight: Float,
    scale: Float,
    modifier: Modifier = Modifier,
    showIdentityHint: Boolean = false,
) {
    // The drop shadow comes before the clip so the shadow is not cut off by the rounded shape. The
    // background follows the clip and the padding comes last, so content sits inside the white
    // area.
    val shape = RoundedCornerShape(20.dp * scale)
    Row(
        modifier = modifier
            .heightIn(min = minHeight.dp * scale)
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 12.dp * scale,
                    color = Color(0x0F8095CA),
                    offset = DpOffset(0.dp, 5.dp * scale),
                ),
            )
            .clip(shape)
            .background(Color.White.copy(alpha = 0.88f))
            .padding(start = 22.dp * scale, top = 10.dp * scale, end = 10.dp * scale, bottom = 10.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32dp slot centres icons of different widths, so the titles of all cards start
        // at the same x position.
        Box(Modifier.width(32.dp * scale), contentAlignment = Alignment.Center) {
            AccountIcon(icon, iconWidth, iconHeight, scale)
        }
        Spacer(Modifier.width(21.dp * scale))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp * scale)) {
            AccountText(title, 17.5f * scale)
            if (showIdentityHint) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long hint shrink and wrap to leave room for
                    // the arrow. It does not stretch short text, so the arrow stays right after
                    // the words.
                    AccountText("去实名认证", 14f * scale, color = identityTint, modifier = Modifier.weight(1f, fill = false))
                    AccountIcon(R.drawable.csj_my_identity_arrow, 10f, 12f, scale)
                }
            }
        }
    }
}

@Composable
private fun AccountSettings(scale: Float) {
    // The white panel is drawn after the outer horizontal padding, which insets it from the screen
    // edges. The inner padding is applied after the background. The small 5dp bottom padding pairs
    // with the last row, which draws no divider.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 23.25.dp * scale)
            .background(Color.White.copy(alpha = 0.90f), RoundedCornerShape(18.dp * scale))
            .padding(start = 16.dp * scale, top = 21.dp * scale, end = 14.dp * scale, bottom = 5.dp * scale),
        verticalArrangement = Arrangement.Top,
    ) {
        AccountText("设置与关于我们", 20f * scale, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp * scale))
        SettingsRow("通用设置", R.drawable.csj_my_settings, 27f, 27f, scale, mirrorIcon = true)
        SettingsRow("用户协议", R.drawable.csj_my_terms, 18.5714f, 21.25f, scale)
        SettingsRow("隐私政策", R.drawable.csj_my_privacy, 18.5714f, 23.4821f, scale)
        SettingsRow("关于我们", R.drawable.csj_my_about, 22.1429f, 22.1429f, scale, detail = "版本信息", showDivider = false)
    }
}

@Composable
private fun SettingsRow(
    title: String,
    icon: Int,
    iconWidth: Float,
    iconHeight: Float,
    scale: Float,
    detail: String? = null,
    showDivider: Boolean = true,
    mirrorIcon: Boolean = false,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.2.dp * scale)
                .padding(top = 6.dp * scale, end = 12.dp * scale, bottom = 6.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon slot is 29dp and the spacer is 26dp. Their sum of 55 matches the divider's
            // start padding, so each separator begins under the title text, not under the icon.
            Box(Modifier.width(29.dp * scale), contentAlignment = Alignment.Center) {
                AccountIcon(
                    icon,
                    iconWidth,
                    iconHeight,
                    scale,
                    if (mirrorIcon) Modifier.graphicsLayer { scaleX = -1f } else Modifier,
                )
            }
            Spacer(Modifier.width(26.dp * scale))
            // The weighted title takes the free width, which pushes the optional detail text and
            // the arrow to the right edge.
            AccountText(title, 17.5f * scale, modifier = Modifier.weight(1f))
            detail?.let {
                AccountText(it, 13.5f * scale, color = secondary)
                Spacer(Modifier.width(29.dp * scale))
            }
            AccountIcon(R.drawable.csj_my_row_arrow, 12f, 16f, scale)
        }
        if (showDivider) {
            Box(
                Modifier
                    .padding(start = 55.dp * scale)
                    .fillMaxWidth()
                    .height(0.8.dp * scale)
                    .background(divider),
            )
        }
    }
}

/**
 * The caller's modifier is applied before the size, so any transform such as the mirror wraps the
 * sized image. ContentScale.Fit keeps the drawable's aspect ratio inside the given box. The null
 * description marks every icon as decorative for accessibility.
 */
@Composable
private fun AccountIcon(resource: Int, width: Float, height: Float, scale: Float, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier.size(width = width.dp * scale, height = height.dp * scale),
        contentScale = ContentScale.Fit,
    )
}

/**
 * fontSize already includes the page scale and becomes sp, so the user's font scale is applied on
 * top of it. Line height is 1.25 × size, for example 20 gives 25sp. Turning off font padding keeps
 * the text height equal to that line height.
 */
@Composable
private fun AccountText(text: String, fontSize: Float, modifier: Modifier = Modifier, color: Color = ink, weight: FontWeight = FontWeight.Normal) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize.sp,
            fontWeight = weight,
            fontFamily = FontFamily.SansSerif,
            lineHeight = (fontSize * 1.25f).sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
