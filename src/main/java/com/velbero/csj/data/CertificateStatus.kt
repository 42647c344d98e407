/*
 * Certificate progress for a record: not started, failed, or issued.
 */
package com.velbero.csj.data

enum class CertificateStatus { NOT_STARTED, FAILED, ISSUED }
