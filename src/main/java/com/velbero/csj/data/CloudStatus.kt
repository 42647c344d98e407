/*
 * Cloud-save states; EvidenceDao.observeCloud lists every record not yet SAVED.
 */
package com.velbero.csj.data

enum class CloudStatus { NOT_STARTED, FAILED, SAVED }
