/*
 * Checks that HttpAuthApi refuses success replies whose data breaks its strict field readers. The
 * transport answers every request with status 200 and a code-0 envelope around the given data, so
 * any refusal comes from reading the data, and it must carry the reason INVALID_RESPONSE.
 */
package com.velbero.csj.auth

import com.velbero.csj.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class HttpAuthApiReadersTest {
    private fun api(data: String) = HttpAuthApi(BuildConfig.AUTH_BASE_URL, object : AuthHttpTransport {
        override suspend fun execute(request: AuthHttpRequest) =
            AuthHttpResponse(200, body = """{"code":0,"message":"ok","request_id":"r-1","data":$data}""")
    })

    private fun assertInvalidResponse(call: suspend () -> Unit) = runBlocking {
        try {
            call()
            fail("accepted")
        } catch (refused: AuthApiException) {
            assertEquals("INVALID_RESPONSE", refused.reason)
        }
    }

    @Test
    fun strictReadersRefuseQuotedNumbersAndOverlongStrings() {
        val quoted = api("""{"expires_in":"300","resend_after_seconds":60}""")
        assertInvalidResponse { quoted.sendCode("13900000009", SmsScene.LOGIN, agreementAccepted = true) }
        // The version is 33 characters, which the test expects to be over the allowed length.
        val overlong = api("""{"agreements":[{"type":"USER","version":"${"1".repeat(33)}","content":"text"}]}""")
        assertInvalidResponse { overlong.agreements() }
    }
}
