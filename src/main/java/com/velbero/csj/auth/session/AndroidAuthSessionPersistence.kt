/*
 * Keeps one signed-in session per namespace on disk, encrypted with AES-GCM under a key held in
 * the Android Keystore. save validates the session, serialises it to JSON and encrypts it. It then
 * wraps the IV and ciphertext in a versioned packet, writes that through AtomicFile and reads it
 * back to confirm; load reverses those steps. The namespace suffix feeds the key alias, the file
 * name and the associated data. All three public operations lock the same monitor, and unreadable
 * or half-written state is wiped with clear before an error is thrown.
 */
package com.velbero.csj.auth.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.velbero.csj.auth.AuthTokens
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

public class AndroidAuthSessionPersistence(context: Context, namespace: String = "default") :
  AuthSessionPersistence {
  private val applicationContext = context.applicationContext
  private val namespaceSuffix = authSessionNamespaceSuffix(namespace)
  private val keyAlias = "$KEY_ALIAS_PREFIX.$namespaceSuffix"
  /**
   * Lazy, so the directory is only touched on first load, save or clear; noBackupFilesDir keeps
   * the ciphertext out of Android auto backup.
   */
  private val file by lazy {
    AtomicFile(File(applicationContext.noBackupFilesDir, "csj_auth_session_$namespaceSuffix.bin"))
  }
  private val monitor = Any()
  /**
   * Unknown keys make decoding fail, which load treats like any other unreadable packet and
   * clears.
   */
  private val json = Json { ignoreUnknownKeys = false }

  override fun load(): StoredAuthSession? =
    synchronized(monitor) {
      // Any of the base, .bak or .new files counts as a stored session, so leftovers of an
      // interrupted AtomicFile write still go through readSession, and through clear if that
      // fails; with none present the result is null.
      sessionFiles().firstOrNull(File::exists)?.let {
        try {
          readSession()
        } catch (readError: Exception) {
          try {
            clear()
          } catch (clearError: Exception) {
            throw AuthSessionStorageException("本地登录凭据不可读取且无法安全清除，请重试。", clearError)
          }
          throw AuthSessionStorageException("本地登录凭据已失效，请重新登录。")
        }
      }
    }

  override fun save(session: StoredAuthSession): Unit =
    synchronized(monitor) {
      validate(session)
      var output: FileOutputStream? = null
      // Set once the atomic write has committed; from then on a failure means the file may hold a
      // new but unverified packet, so it must be cleared.
      var mayHaveReplacedSession = false
      try {
        val plain = json.encodeToString(SessionPayload.from(session)).toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val encrypted =
          try {
            // Checked before encryption so the ciphertext fits MAX_ENCRYPTED_BYTES, which
            // encodePacket and decodePacket enforce; the plaintext is zeroed whether or not
            // encryption succeeds.
            require(plain.size <= MAX_PLAINTEXT_BYTES) { "Session payload too large" }
            // No IV is passed: the key requires randomized encryption, so the cipher generates a
            // fresh 12-byte IV on each init, read back from cipher.iv below.
            cipher.init(Cipher.ENCRYPT_MODE, existingKey() ?: createKey())
            cipher.updateAAD(associatedData())
            cipher.doFinal(plain)
          } finally {
            plain.fill(0)
          }
        val iv = cipher.iv
        require(iv.size == IV_BYTES) { "Invalid session IV" }
        val packet = encodePacket(iv, encrypted)
        output = file.startWrite()
        output.write(packet)
        file.finishWrite(output)
        // Clearing the reference marks the write as committed, so the catch block does not call
        // failWrite on a finished stream.
        output = null
        mayHaveReplacedSession = true
        // Reading the file back confirms the committed bytes equal the packet; a mismatch takes
        // the same path as any other failure.
        if (!file.openRead().use(::readBounded).contentEquals(packet)) {
          throw IOException("Session write could not be verified")
        }
      } catch (error: Exception) {
        output?.let(file::failWrite)
        if (mayHaveReplacedSession) {
          try {
            clear()
          } catch (clearError: Exception) {
            error.addSuppressed(clearError)
          }
        }
        throw AuthSessionStorageException("无法安全保存登录状态，请重试。", error)
      }
    }

  override fun clear(): Unit =
    synchronized(monitor) {
      // A key deletion error is held rather than thrown at once, so file deletion is still
      // attempted.
      var keyClearError: Exception? = null
      try {
        val store = keyStore()
        if (store.containsAlias(keyAlias)) store.deleteEntry(keyAlias)
        // Second check confirms the alias is really gone after deleteEntry.
        if (store.containsAlias(keyAlias)) throw GeneralSecurityException("Session key deletion failed")
      } catch (error: Exception) {
        keyClearError = error
      }
      try {
        // AtomicFile.delete removes the base and backup files; the loop also covers the .new file
        // and reports any file that would not delete.
        file.delete()
        sessionFiles().forEach { candidate ->
          if (candidate.exists()) {
            if (!candidate.delete()) throw IOException("Session file deletion failed")
          }
        }
        // Final pass fails if any candidate survived.
        sessionFiles().forEach { candidate ->
          if (candidate.exists()) throw IOException("Session file still exists")
        }
      } catch (error: Exception) {
        keyClearError?.let(error::addSuppressed)
        throw AuthSessionStorageException("无法清除本地登录凭据，请重试退出。", error)
      }
    }

  private fun readSession(): StoredAuthSession {
    val packet = file.openRead().use(::readBounded)
    val (iv, encrypted) = decodePacket(packet)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // Decryption never creates a key: a missing key means the packet cannot be opened, and load
    // then clears it.
    cipher.init(
      Cipher.DECRYPT_MODE,
      existingKey() ?: throw GeneralSecurityException("Session key unavailable"),
      GCMParameterSpec(TAG_BITS, iv)
    )
    // Same associated data as save; a packet carrying another namespace suffix, magic or version
    // fails the GCM tag check in doFinal.
    cipher.updateAAD(associatedData())
    val plain = cipher.doFinal(encrypted)
    return try {
      // The decrypted session passes the same validate as save, so a payload that decrypts but
      // breaks the limits is still rejected.
      json.decodeFromString<SessionPayload>(plain.toString(Charsets.UTF_8)).toSession().also(::validate)
    } finally {
      plain.fill(0)
    }
  }

  private fun existingKey(): SecretKey? {
    val store = keyStore()
    if (!store.containsAlias(keyAlias)) return null
    // An alias holding something other than a secret key raises an error instead of returning
    // null.
    return store.getKey(keyAlias, null) as? SecretKey
      ?: throw GeneralSecurityException("Invalid session key")
  }

  private fun createKey(): SecretKey =
    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
      .apply {
        init(
          KeyGenParameterSpec.Builder(
              keyAlias,
              KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        )
      }
      .generateKey()

  private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

  private fun sessionFiles() =
    listOf(
      file.baseFile,
      File("${file.baseFile.path}.bak"),
      File("${file.baseFile.path}.new")
    )

  /**
   * Reads in 4096-byte chunks and throws as soon as the total would pass MAX_FILE_BYTES (49196),
   * so an oversized file is rejected before it is fully buffered.
   */
  private fun readBounded(input: InputStream): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (true) {
      val read = input.read(chunk)
      if (read == -1) return buffer.toByteArray()
      if (buffer.size() + read > MAX_FILE_BYTES) throw IOException("Session file too large")
      buffer.write(chunk, 0, read)
    }
  }

  /**
   * Layout is four big-endian ints (magic, version, IV length, ciphertext length), then the IV and
   * the ciphertext. A 100-byte plaintext gives a 116-byte ciphertext and a 16 + 12 + 116 =
   * 144-byte packet. After the header, available must be exactly 128, so truncated or padded files
   * fail.
   */
  private fun decodePacket(packet: ByteArray): Pair<ByteArray, ByteArray> =
    DataInputStream(ByteArrayInputStream(packet)).use { input ->
      if (input.readInt() != MAGIC || input.readInt() != VERSION) {
        throw IOException("Unknown session format")
      }
      val ivLength = input.readInt()
      val encryptedLength = input.readInt()
      if (
        ivLength != IV_BYTES ||
          encryptedLength !in TAG_BYTES..MAX_ENCRYPTED_BYTES ||
          input.available() != ivLength + encryptedLength
      ) {
        throw IOException("Invalid session format")
      }
      ByteArray(ivLength).also(input::readFully) to
        ByteArray(encryptedLength).also(input::readFully)
    }

  /**
   * Uses the same size range as decodePacket, so every packet written here is one that
   * decodePacket accepts.
   */
  private fun encodePacket(iv: ByteArray, encrypted: ByteArray): ByteArray =
    require(encrypted.size in TAG_BYTES..MAX_ENCRYPTED_BYTES) {
      "Invalid encrypted session size"
    }
      .let {
        ByteArrayOutputStream().also { output ->
          DataOutputStream(output).use {
            it.writeInt(MAGIC)
            it.writeInt(VERSION)
            it.writeInt(iv.size)
            it.writeInt(encrypted.size)
            it.write(iv)
            it.write(encrypted)
          }
        }
      }
      .toByteArray()

  /**
   * writeUTF puts a two-byte length before the suffix, so the associated data stays unambiguous.
   */
  private fun associatedData(): ByteArray =
    ByteArrayOutputStream()
      .also { output ->
        DataOutputStream(output).use {
          it.writeInt(MAGIC)
          it.writeInt(VERSION)
          it.writeUTF(namespaceSuffix)
        }
      }
      .toByteArray()

  /**
   * Runs on save and after load; a failed check throws IllegalArgumentException, which both
   * callers turn into AuthSessionStorageException.
   */
  private fun validate(session: StoredAuthSession) {
    session.apply {
      require(accountId.isNotBlank() && accountId.length <= 1024) { "Invalid session payload" }
      require(tokens.accessToken.isNotBlank() && tokens.accessToken.length <= 16384) { "Invalid session payload" }
      require(tokens.refreshToken.isNotBlank() && tokens.refreshToken.length <= 16384) { "Invalid session payload" }
      require(tokens.tokenType.isNotBlank() && tokens.tokenType.length <= 64) { "Invalid session payload" }
      require(tokens.expiresIn > 0) { "Invalid session payload" }
      require(accessExpiresAtMillis >= 0) { "Invalid session payload" }
    }
  }

  /**
   * Flat JSON shape that is actually serialised; from and toSession copy it to and from
   * StoredAuthSession field by field.
   */
  @Serializable
  private data class SessionPayload(
    val accountId: String,
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val expiresIn: Int,
    val accessExpiresAtMillis: Long
  ) {
    fun toSession(): StoredAuthSession =
      StoredAuthSession(
        accountId,
        AuthTokens(accessToken, refreshToken, tokenType, expiresIn),
        accessExpiresAtMillis
      )

    /**
     * Keeps token values out of any string form of the payload, such as logs or exception
     * messages.
     */
    override fun toString(): String = "SessionPayload([redacted])"

    companion object {
      fun from(session: StoredAuthSession) =
        SessionPayload(
          session.accountId,
          session.tokens.accessToken,
          session.tokens.refreshToken,
          session.tokens.tokenType,
          session.tokens.expiresIn,
          session.accessExpiresAtMillis
        )
    }
  }

  private companion object {
    const val KEYSTORE = "AndroidKeyStore"
    /**
     * Joined with the namespace suffix to form keyAlias.
     */
    const val KEY_ALIAS_PREFIX = "com.velbero.csj.auth.session.aes.v1"
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val MAGIC = 0x43534A53 // "CSJS"
    const val VERSION = 1
    const val IV_BYTES = 12
    const val TAG_BYTES = 16
    const val TAG_BITS = 128
    const val MAX_PLAINTEXT_BYTES = 48 * 1024
    /**
     * GCM appends a 16-byte tag to the plaintext, so the bound is 49152 + 16 = 49168.
     */
    const val MAX_ENCRYPTED_BYTES = MAX_PLAINTEXT_BYTES + TAG_BYTES
    // Header: magic, version, IV length and encrypted length, four bytes each
    const val MAX_FILE_BYTES = IV_BYTES + MAX_ENCRYPTED_BYTES + 16
  }
}
