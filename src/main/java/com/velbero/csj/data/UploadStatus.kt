/*
 * Lists the four upload states: not started, uploading, failed and verified.
 */
package com.velbero.csj.data

enum class UploadStatus { NOT_STARTED, UPLOADING, FAILED, VERIFIED }
