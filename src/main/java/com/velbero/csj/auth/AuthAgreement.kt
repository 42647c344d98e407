package com.velbero.csj.auth

/** 后端返回的协议版本信息。 */
data class AuthAgreement(
    val type: String,
    val version: String,
    val url: String?,
    val content: String?,
)
