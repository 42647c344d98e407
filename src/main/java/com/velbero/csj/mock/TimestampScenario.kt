package com.velbero.csj.mock

/**
 * Mock 时间戳申请的模拟场景。
 */
enum class TimestampScenario { SUCCESS, NETWORK_ONCE, UNKNOWN_ONCE, BUSINESS_FAILURE }
