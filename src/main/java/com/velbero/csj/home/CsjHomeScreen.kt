/*
 * Draws a Compose home screen: a full-width background image, a scrollable column with header,
 * four capture cards, a security note, a classroom card, an optional return hint and
 * caller-supplied content, and a floating bottom navigation bar drawn over the bottom edge. Nearly
 * every dimension is multiplied by one scale factor, taken from the available width against a
 * 426dp reference and capped at 520dp, so the layout grows in proportion. Private helpers
 * HomeImage and HomeText draw images at fixed sizes and text in sp. The bottom bar and its height
 * function are public and take a selectedTab, so they can be used with any of the tabs. A user
 * font scale above 1 makes the bar taller, and the scroll area's bottom padding grows with it.
 */
package com.velbero.csj.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.velbero.csj.R

/**
 * Each callback is wired to one card or tab. onInternalTools is the only optional one: when it is
 * null, the header's long press has no action and no accessibility label. pendingContent is placed
 * at the end of the scrolling column.
 */
@Composable
fun CsjHomeScreen(
    returnHint: String?,
    onPhoto: () -> Unit,
    onVideo: () -> Unit,
    onAudio: () -> Unit,
    onScreen: () -> Unit,
    onEvidence: () -> Unit,
    onVerification: () -> Unit,
    onAccount: () -> Unit,
    onClassroom: () -> Unit,
    onInternalTools: (() -> Unit)?,
    pendingContent: @Composable () -> Unit = {},
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(HomeColors.background)) {
        Image(
            painter = painterResource(R.drawable.csj_home_background),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.FillWidth,
        )
        // Width is capped at 520dp before dividing, so a 360dp screen gives 360/426 ≈ 0.845, while
        // a 600dp tablet gives 520/426 ≈ 1.22 and not 1.41.
        val scale = minOf(maxWidth, 520.dp).value / 426f
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Only font scales above 1 count; a fontScale of 0.85 coerces to 0. For example, fontScale
        // 1.3 gives 0.3, and navExtraHeight becomes 6dp before it is multiplied by scale.
        val userFontScale = (LocalDensity.current.fontScale - 1f).coerceAtLeast(0f)
        val navExtraHeight = userFontScale * 20.dp

        // The order of modifiers splits the padding in two. The padding before verticalScroll
        // shrinks the viewport itself, so scrolling stops above the status bar and above the
        // floating bar. The padding after it is content padding that scrolls away. The reserved
        // bottom of (84 + extra) × scale exceeds the bar's (68 + extra) × scale height plus its 5
        // × scale lift by 11dp × scale. The inner top padding tops up to 70dp × scale below the
        // screen top, with a floor of 16dp × scale. For example, with scale 1 and a 24dp status
        // bar it is 46dp.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(
                    top = statusTop,
                    bottom = navigationBottom + (84.dp + navExtraHeight) * scale,
                )
                .verticalScroll(rememberScrollState())
                .padding(
                    top = maxOf(70.dp * scale - statusTop, 16.dp * scale),
                    bottom = 16.dp * scale,
                ),
        ) {
            // A long press on the header opens the internal tools when they are available.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(start = 27.dp * scale).height(33.dp * scale).combinedClickable(
                    onClick = {},
                    onLongClickLabel = onInternalTools?.let { "内部测试工具" },
                    onLongClick = onInternalTools,
                ),
            ) {
                // The logo is clipped to a circle at a 30dp × scale square, and the app name sits
                // 9dp × scale to its right.
                HomeImage(R.drawable.csj_brand_logo, 30.dp * scale, 30.dp * scale, Modifier.clip(CircleShape))
                Spacer(Modifier.width(9.dp * scale))
                HomeText(stringResource(R.string.app_name), 22f * scale, Color.White, FontWeight.SemiBold, lineHeight = 33f * scale)
            }
            Spacer(Modifier.height(42.dp * scale))
            Column(modifier = Modifier.padding(start = 27.dp * scale, end = 19.5.dp * scale)) {
                HomeText("现场采集，可信存证", 28f * scale, HomeColors.ink, FontWeight.SemiBold, lineHeight = 40f * scale)
                HomeText("为重要时刻，留下可信记录", 19f * scale, HomeColors.ink, lineHeight = 28.5f * scale)
                Spacer(Modifier.height(25.dp * scale))
                Row(horizontalArrangement = Arrangement.spacedBy(15.dp * scale), verticalAlignment = Alignment.Top) {
                    // Weights are relative, so halving both changes nothing. The left column gets
                    // 367 parts and the right 362, minus the 15dp × scale gap. Each icon keeps its
                    // own fractional width and height, later scaled.
                    CaptureCard("拍照取证", "留存现场照片", R.drawable.csj_home_photo, 57.9016f, 49.1873f, scale, onPhoto, Modifier.weight(367f / 2f))
                    CaptureCard("录像取证", "记录现场过程", R.drawable.csj_home_video, 59.8381f, 40.4730f, scale, onVideo, Modifier.weight(362f / 2f))
                }
                Spacer(Modifier.height(15.dp * scale))
                Row(horizontalArrangement = Arrangement.spacedBy(15.dp * scale), verticalAlignment = Alignment.Top) {
                    CaptureCard("录音取证", "留存现场声音", R.drawable.csj_home_audio, 35.6317f, 48.2190f, scale, onAudio, Modifier.weight(367f / 2f))
                    CaptureCard("录屏取证", "记录应用页面", R.drawable.csj_home_screen, 42.4095f, 48.2191f, scale, onScreen, Modifier.weight(362f / 2f))
                }
            }
            Spacer(Modifier.height(25.dp * scale))
            SecurityMessage(scale)
            Spacer(Modifier.height(21.dp * scale))
            // The divider is 1dp tall and is not multiplied by scale, so it stays a hairline at
            // any width.
            Box(Modifier.padding(horizontal = 27.dp * scale).fillMaxWidth().height(1.dp).background(HomeColors.line))
            Spacer(Modifier.height(20.dp * scale))
            HomeText("取证维权课堂", 23f * scale, HomeColors.ink, modifier = Modifier.padding(start = 27.dp * scale), fontWeight = FontWeight.SemiBold, lineHeight = 34.5f * scale)
            Spacer(Modifier.height(11.5.dp * scale))
            ClassroomCard(scale, onClassroom)
            // The hint is shown only when it is non-null and non-blank. Its 14sp text, 16dp spacer
            // and 14dp inner padding are not scaled, unlike the rest of the column.
            if (!returnHint.isNullOrBlank()) {
                Spacer(Modifier.height(16.dp))
                HomeText(returnHint, 14f, HomeColors.ink, modifier = Modifier.padding(horizontal = 27.dp * scale).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = .9f)).padding(14.dp))
            }
            pendingContent()
        }
        // The bar is declared after the column, so it draws above the scrolled content. Its width
        // is capped at 504dp before the inner 8dp × scale horizontal padding applies, so the bar
        // never exceeds 488dp plus scale effects.
        CsjBottomNavigation(
            scale = scale,
            onEvidence = onEvidence,
            onVerification = onVerification,
            onAccount = onAccount,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = navigationBottom + 5.dp * scale)
                .widthIn(max = 504.dp)
                .fillMaxWidth()
                .padding(horizontal = 8.dp * scale),
        )
    }
}

/**
 * Each card has a fixed height of 159.5dp × scale, so long titles cannot grow it. The icon sits in
 * a fixed 61 × 53 box and is centred there, so icons of different sizes keep the text rows aligned
 * across cards.
 */
@Composable
private fun CaptureCard(
    title: String,
    subtitle: String,
    icon: Int,
    iconWidth: Float,
    iconHeight: Float,
    scale: Float,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(25.dp * scale)
    // dropShadow comes before clip so the shadow is drawn outside the rounded shape and is not cut
    // off. clickable comes after clip, so its ripple is bounded by the 25dp × scale corners.
    Box(
        modifier
            .height(159.5.dp * scale)
            .dropShadow(
                shape,
                Shadow(
                    radius = 15.dp * scale,
                    color = Color(0x14405999),
                    offset = DpOffset(0.dp, 9.dp * scale),
                ),
            )
            .clip(shape)
            .background(
                Brush.linearGradient(
                    0.071429f to Color.White.copy(.93f),
                    0.41429f to Color(0xFFE9F0FF).copy(.77f),
                    0.78571f to Color.White.copy(.98f),
                ),
            )
            .clickable(onClick = onClick, role = Role.Button),
    ) {
        // The highlight is declared first in the Box, so it is drawn beneath the icon and text in
        // the bottom-end corner.
        HomeImage(R.drawable.csj_home_card_highlight, 72.dp * scale, 59.dp * scale, Modifier.align(Alignment.BottomEnd))
        Column(Modifier.fillMaxWidth().padding(top = 23.dp * scale), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(61.dp * scale, 53.dp * scale), contentAlignment = Alignment.Center) {
                HomeImage(icon, iconWidth.dp * scale, iconHeight.dp * scale)
            }
            Spacer(Modifier.height(12.dp * scale))
            HomeText(title, 19f * scale, HomeColors.cardTitle, modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.75f * scale)
            Spacer(Modifier.height(8.25.dp * scale))
            HomeText(subtitle, 13f * scale, HomeColors.secondary, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, lineHeight = 16.25f * scale)
        }
    }
}

@Composable
private fun SecurityMessage(scale: Float) {
    // The shield icon is nudged down by 3dp × scale so it lines up with the first text line. The
    // text column takes the remaining width through weight(1f), so long lines wrap rather than
    // push past the end padding.
    Row(Modifier.padding(start = 30.dp * scale, end = 23.dp * scale), verticalAlignment = Alignment.Top) {
        HomeImage(R.drawable.csj_home_security, 27.dp * scale, 27.dp * scale, Modifier.padding(top = 3.dp * scale))
        Spacer(Modifier.width(16.dp * scale))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp * scale)) {
            HomeText("采集需通过安全检测，全程加密传输与存储", 14.5f * scale, HomeColors.cardTitle, fontWeight = FontWeight.SemiBold, lineHeight = 20f * scale)
            HomeText("原件与时间戳免费保存本机，按需付费出证", 12.5f * scale, HomeColors.secondary, lineHeight = 16f * scale)
        }
    }
}

/**
 * heightIn sets a minimum of 62dp × scale, so wrapped text or a larger font can make the card
 * taller. The end padding is applied after clickable, so the ripple still covers that strip.
 */
@Composable
private fun ClassroomCard(scale: Float, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp * scale)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(horizontal = 25.dp * scale)
            .fillMaxWidth()
            .heightIn(min = 62.dp * scale)
            .dropShadow(shape, Shadow(7.dp * scale, Color(0x12384773), offset = DpOffset(0.dp, 6.dp * scale)))
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(end = 9.dp * scale),
    ) {
        ClassroomIllustration(scale)
        Spacer(Modifier.width(14.dp * scale))
        HomeText(
            "了解聊天记录取证方法",
            18f * scale,
            HomeColors.ink,
            modifier = Modifier.weight(1f).padding(vertical = 12.dp * scale),
            fontWeight = FontWeight.SemiBold,
            lineHeight = 27f * scale,
        )
        HomeImage(R.drawable.csj_home_chevron, 22.dp * scale, 22.dp * scale)
    }
}

/**
 * Two layered shapes are drawn in a 76 × 62 box: a blue sheet tilted 4° behind, and a white page
 * tilted −8° in front. The page holds five bars, long at even indices 0, 2 and 4 (39dp) and short
 * at 1 and 3 (29dp).
 */
@Composable
private fun ClassroomIllustration(scale: Float) {
    Box(Modifier.size(76.dp * scale, 62.dp * scale)) {
        Box(
            Modifier.align(Alignment.BottomStart).padding(start = 9.dp * scale)
                .size(55.dp * scale, 43.dp * scale).rotate(4f)
                .background(Color(0xFFA3BFF5), RoundedCornerShape(3.dp * scale)),
        )
        Column(
            Modifier.align(Alignment.CenterStart).padding(start = 10.dp * scale)
                .size(54.dp * scale, 52.dp * scale).rotate(-8f)
                .background(Color.White, RoundedCornerShape(3.dp * scale))
                .padding(start = 7.dp * scale, top = 9.dp * scale),
            verticalArrangement = Arrangement.spacedBy(4.dp * scale),
        ) {
            repeat(5) { index ->
                Box(Modifier.size((if (index % 2 == 0) 39.dp else 29.dp) * scale, 3.dp * scale)
                    .background(Color(0xFFC6D5FA), RoundedCornerShape(1.dp)))
            }
        }
    }
}

/**
 * This is the same height formula CsjBottomNavigation applies to itself. For example, fontScale
 * 1.5 gives (0.5 × 20 + 68) = 78dp, then × scale; any fontScale of 1 or less gives 68dp × scale.
 */
@Composable
fun csjBottomNavigationHeight(scale: Float): Dp =
    ((LocalDensity.current.fontScale - 1f).coerceAtLeast(0f) * 20f + 68f).dp * scale

/**
 * There are three looks. HOME, the default, highlights Home with home icons. EVIDENCE switches to
 * evidence icons, the evidence colours and a more opaque background. ACCOUNT or VERIFICATION uses
 * the "my" variant. onHome defaults to a no-op, so on the home screen a tap on Home does nothing.
 */
@Composable
fun CsjBottomNavigation(
    scale: Float,
    onEvidence: () -> Unit,
    onVerification: () -> Unit,
    onAccount: () -> Unit,
    modifier: Modifier = Modifier,
    selectedTab: CsjNavigationTab = CsjNavigationTab.HOME,
    onHome: () -> Unit = {},
) {
    val shape = RoundedCornerShape(23.dp * scale)
    val evidenceSelected = selectedTab == CsjNavigationTab.EVIDENCE
    val accountSelected = selectedTab == CsjNavigationTab.ACCOUNT
    val verificationSelected = selectedTab == CsjNavigationTab.VERIFICATION
    val myVariant = accountSelected || verificationSelected
    // The bar is 95% opaque white on the evidence tab and 80% on the others.
    Row(
        modifier
            .height(csjBottomNavigationHeight(scale))
            .dropShadow(shape, Shadow(10.dp * scale, Color(0x1F8292A7), offset = DpOffset(0.dp, 2.dp * scale)))
            .clip(shape)
            .background(Color.White.copy(alpha = if (evidenceSelected) .95f else .80f))
            .padding(vertical = 5.5.dp * scale),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In the "my" variant, Home always uses the plain my-tab icon and is never marked
        // selected.
        if (myVariant) {
            NavigationItem(
                "首页",
                R.drawable.csj_my_tab_home,
                24f,
                24f,
                scale,
                selected = false,
                onClick = onHome,
            )
        } else {
            // Outside the "my" variant, Home is selected unless the evidence tab is active. For
            // example, with HOME, evidenceSelected is false, so the item is selected and uses
            // csj_home_tab_home at 23.4 × 23.9.
            NavigationItem(
                "首页",
                if (evidenceSelected) R.drawable.csj_evidence_tab_home else R.drawable.csj_home_tab_home,
                if (evidenceSelected) 23.9f else 23.4f,
                23.9f,
                scale,
                selected = !evidenceSelected,
                onClick = onHome,
                evidenceTheme = evidenceSelected,
            )
        }
        NavigationItem(
            "证据",
            if (evidenceSelected) R.drawable.csj_evidence_tab_evidence else R.drawable.csj_home_tab_evidence,
            if (evidenceSelected) 22f else 23f,
            25f,
            scale,
            selected = evidenceSelected,
            onClick = onEvidence,
            evidenceTheme = evidenceSelected,
        )
        if (myVariant) {
            // Verification uses the same drawable whether selected or not. When selected, the
            // primary colour tint is what marks it.
            NavigationItem(
                "验证",
                R.drawable.csj_home_tab_verify,
                22f,
                27f,
                scale,
                selected = verificationSelected,
                onClick = onVerification,
                iconTint = if (verificationSelected) HomeColors.primary else null,
            )
            NavigationItem(
                "我的",
                if (accountSelected) R.drawable.csj_my_tab_account else R.drawable.csj_home_tab_account,
                24f,
                if (accountSelected) 24.5f else 26f,
                scale,
                selected = accountSelected,
                onClick = onAccount,
            )
        } else {
            // Outside the "my" variant, Verify and Account are never selected, because only HOME
            // or EVIDENCE can reach this branch.
            NavigationItem(
                "验证",
                if (evidenceSelected) R.drawable.csj_evidence_tab_verify else R.drawable.csj_home_tab_verify,
                if (evidenceSelected) 21.9f else 22f,
                if (evidenceSelected) 26.9f else 27f,
                scale,
                selected = false,
                onClick = onVerification,
                evidenceTheme = evidenceSelected,
            )
            NavigationItem(
                "我的",
                if (evidenceSelected) R.drawable.csj_evidence_tab_account else R.drawable.csj_home_tab_account,
                if (evidenceSelected) 23.9f else 24f,
                if (evidenceSelected) 25.9f else 26f,
                scale,
                selected = false,
                onClick = onAccount,
                evidenceTheme = evidenceSelected,
            )
        }
    }
}

/**
 * Each item is 68dp × scale wide. Its height grows by 20dp for each unit of font scale above 1,
 * matching the bar. The icon is stretched to the exact width and height given and centred in a
 * 28dp × scale box.
 */
@Composable
private fun NavigationItem(
    title: String,
    icon: Int,
    width: Float,
    height: Float,
    scale: Float,
    selected: Boolean,
    onClick: () -> Unit,
    evidenceTheme: Boolean = false,
    iconTint: Color? = null,
) {
    val userFontScale = (LocalDensity.current.fontScale - 1f).coerceAtLeast(0f)
    // selectable with Role.Tab reports the item as a tab with its selected state. The background
    // pill appears only when selected, with a slightly different tint under the evidence theme.
    Column(
        Modifier
            .size(68.dp * scale, (56.dp + userFontScale * 20.dp) * scale)
            .clip(RoundedCornerShape(16.dp * scale))
            .background(if (selected) Color(if (evidenceTheme) 0xFFE4E9FF else 0xFFE8EEFF) else Color.Transparent)
            .selectable(selected, role = Role.Tab, onClick = onClick)
            .padding(top = 4.5.dp * scale),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(28.dp * scale), contentAlignment = Alignment.Center) {
            Image(
                painterResource(icon),
                null,
                Modifier.size(width.dp * scale, height.dp * scale),
                contentScale = ContentScale.FillBounds,
                colorFilter = iconTint?.let { ColorFilter.tint(it) },
            )
        }
        Spacer(Modifier.height(3.dp * scale))
        HomeText(
            title,
            (if (evidenceTheme) 13f else 12.5f) * scale,
            when {
                // Order matters here: the selected state is checked before the theme, so a
                // selected item under the evidence theme takes the first colour, not the theme's
                // unselected grey.
                selected && evidenceTheme -> Color(0xFF4944CE)
                selected -> HomeColors.primary
                evidenceTheme -> Color(0xFF7683A6)
                else -> Color(0xFF828A9F)
            },
            FontWeight.SemiBold,
            lineHeight = 15.625f * scale,
        )
    }
}

/**
 * FillBounds stretches the image to exactly width × height, so the proportions come from the sizes
 * passed in, not from the drawable.
 */
@Composable
private fun HomeImage(resource: Int, width: Dp, height: Dp, modifier: Modifier = Modifier) {
    Image(painterResource(resource), null, modifier.size(width, height), contentScale = ContentScale.FillBounds)
}

/**
 * Sizes arrive as plain floats and become sp, so the user's font scale applies on top of the
 * layout scale. For example, 19f × 1.2 gives 22.8sp, which grows further at a larger system font.
 * lineHeight defaults to 1.5 × fontSize. Turning off font padding lets lineHeight alone set the
 * vertical spacing.
 */
@Composable
private fun HomeText(
    text: String,
    fontSize: Float,
    color: Color,
    fontWeight: FontWeight = FontWeight.Normal,
    lineHeight: Float = fontSize * 1.5f,
    textAlign: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize.sp,
            fontWeight = fontWeight,
            fontFamily = FontFamily.SansSerif,
            textAlign = textAlign,
            lineHeight = lineHeight.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
