package com.velbero.csj.auth

/** 登录请求中的设备上下文。 */
data class AuthClient(
    val deviceId: String,
    val platform: String = "android",
    val appVersion: String,
    val model: String? = null,
    val osVersion: String? = null,
    val locale: String? = null,
)
