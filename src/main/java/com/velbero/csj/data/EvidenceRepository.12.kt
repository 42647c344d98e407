/*
 * Runs payment for a stored evidence record. Each operation loads the account's record, checks it,
 * gets a payment status from the remote service and saves the result through the DAO. Both
 * operations run inside update and need the record to already carry an orderId.
 */
package com.velbero.csj.data

import java.io.File
import kotlinx.coroutines.sync.Mutex

/** 本地与远程证据仓库，按账号读写证据记录。 */
class EvidenceRepository(
    val dao: EvidenceDao,
    private val service: EvidenceService,
    private val keyStore: com.velbero.csj.security.AndroidKeyStoreCrypto =
        com.velbero.csj.security.AndroidKeyStoreCrypto(),
    private val accountKeyStore: com.velbero.csj.security.AccountKeyStore =
        com.velbero.csj.security.AccountKeyStore(dao, keyStore),
    private val evidenceCrypto: com.velbero.csj.security.EvidenceCrypto =
        com.velbero.csj.security.EvidenceCrypto()
) {
    private val mutex = Mutex()
    private val preReportMutex = Mutex()

    suspend fun submitPayment(accountId: String, evidenceId: String): EvidenceRecord =
        update {
            var record = requireRecord(accountId, evidenceId)
            
            // 材料须已核验且报价未过期才能付款
            if (!record.issuance.canPay(System.currentTimeMillis())) {
                throw IllegalStateException("材料未核验或报价已过期")
            }
            
            // 确保记录已带时间戳
            record = ensureTimestamp(record)
            
            // 校验本地文件
            checkedFiles(record)
            // A missing orderId stops payment here with IllegalArgumentException, before any state
            // is written.
            val remembered = requireNotNull(record.orderId)
            
            // 先标记为 PENDING 待付款确认
            val pendingRecord = record.copy(payment = PaymentStatus.PENDING)
            // PENDING is saved before the remote call, so if pay throws, the stored record stays
            // pollable by queryPayment.
            dao.put(pendingRecord)
            
            // 向服务端发起支付
            val status = service.pay(accountId, evidenceId, remembered)
            
            // 按服务端返回的支付状态更新记录
            record = record.copy(payment = status)
            dao.put(record)
            record
        }

    suspend fun queryPayment(accountId: String, evidenceId: String): EvidenceRecord =
        update {
            val record = requireRecord(accountId, evidenceId)
            // Only PENDING records are refreshed; any other status returns unchanged without
            // calling the service.
            if (record.payment != PaymentStatus.PENDING) return@update record
            val updated = record.copy(payment = service.paymentStatus(accountId, evidenceId, requireNotNull(record.orderId)))
            dao.put(updated); updated
        }

}
