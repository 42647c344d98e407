/*
 * Title and body text for the test user agreement and privacy notice, shown by MockLoginScreen.
 */
package com.velbero.csj.auth

internal enum class TestPolicy(
    val title: String,
    val body: String,
) {
    Terms(
        title = "测试用户协议",
        body = "此流程用于内部演示手机号登录和注册。请仅使用页面提供的测试号码和固定验证码。",
    ),
    Privacy(
        title = "测试隐私说明",
        body = "测试号码用于模拟认证。设备仅保存号码指纹、随机账号标识和当前登录状态。验证码和号码原文仅用于当前输入与模拟验证。",
    ),
}
