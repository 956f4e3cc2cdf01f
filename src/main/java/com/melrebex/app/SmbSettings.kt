package com.melrebex.app

import com.hierynomus.mssmb2.SMB2Dialect
import com.hierynomus.protocol.commons.socket.ProxySocketFactory
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.NtlmAuthenticator
import java.util.concurrent.TimeUnit

/**
 * Signing is offered but not required, so servers that don't sign still connect. Connecting gives
 * up after 8 s, and a request waits 20 s for an answer.
 */
object SmbSettings {
  private const val CONNECT_TIMEOUT_MS = 8000
  private const val ANSWER_TIMEOUT_SECONDS = 20L
  /**
   * Dialects are listed newest first.
   */
  val DIALECTS = listOf(
    SMB2Dialect.SMB_3_1_1,
    SMB2Dialect.SMB_3_0_2,
    SMB2Dialect.SMB_3_0,
    SMB2Dialect.SMB_2_1,
    SMB2Dialect.SMB_2_0_2,
  )

  // SMB2/3 dialects only; multi-protocol (SMB1) negotiation is turned off.
  fun config(): SmbConfig =
    SmbConfig.builder()
      .withDialects(DIALECTS)
      .withMultiProtocolNegotiate(false)
      .withSigningEnabled(true)
      .withSigningRequired(false)
      .withEncryptData(false)
      .withAuthenticators(NtlmAuthenticator.Factory())
      .withSocketFactory(ProxySocketFactory(CONNECT_TIMEOUT_MS))
      .withTimeout(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      .withSoTimeout(0) // no socket read timeout
      .build()

  // A guest session when credentials were given means the sign-in was refused.
  fun signInRefused(askedForGuest: Boolean, sessionIsGuest: Boolean): Boolean =
    !askedForGuest && sessionIsGuest
}
