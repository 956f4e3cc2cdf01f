package com.melrebex.app

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileStandardInformation
import com.hierynomus.mssmb.SMB1NotSupportedException
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.session.SMB2GuestSigningRequiredException
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import com.hierynomus.smbj.share.Share
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.EnumSet
import java.util.concurrent.Executors

/**
 * The SMB share work, run off the React Native thread. Every call returns a
 * promise, and every failure is rejected with one of a fixed set of codes.
 *
 * A file opened for playback is served as a URL by [LoopbackBridge].
 *
 * Calls may run at once, so each opens and closes its own connection.
 */
class SmbModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String = NAME

  /**
   * A cached pool, so calls run side by side. The daemon threads don't hold the process open.
   */
  private val work = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "smb-shares").apply { isDaemon = true }
  }
  private val bridge = LoopbackBridge()

  private class SignedIn(
    private val client: SMBClient,
    val session: Session,
  ) : AutoCloseable {
    override fun close() {
      // Session first, then client. Each close is quiet, so the client is shut even if closing the
      // session throws.
      closeQuietly { session.close() }
      closeQuietly { client.close() }
    }
  }

  private class Target(
    val host: String,
    val port: Int,
    val share: String,
    val domain: String,
    val user: String,
    val guest: Boolean,
  )

  /** A file the bridge reads spans of; closing it also closes its share
   *  and its connection. */
  private class ShareFileSource(
    private val file: File,
    private val share: DiskShare,
    private val signedIn: SignedIn,
  ) : LoopbackBridge.Source {

    override val length: Long = file
      .getFileInformation(FileStandardInformation::class.java)
      .endOfFile

    override fun read(offset: Long, buffer: ByteArray, length: Int): Int =
      file.read(buffer, offset, 0, length)

    override fun close() {
      // File, then share, then connection. Each close is swallowed, so a failing one doesn't keep
      // the rest open.
      closeQuietly { file.close() }
      closeQuietly { share.close() }
      signedIn.close()
    }
  }

  override fun invalidate() {
    bridge.close()
    // shutdown lets jobs already queued finish, but refuses new ones.
    work.shutdown()
    super.invalidate()
  }

  // ---- Responding ------------------------------------------------------

  /** A failure already translated into one of the error codes. */
  private class ShareFailure(val code: String, cause: Throwable? = null) : Exception(code, cause)

  private fun respond(promise: Promise, job: () -> Any?) {
    work.execute {
      try {
        promise.resolve(job())
      } catch (failure: ShareFailure) {
        logFailure(failure.code, failure.cause)
        // A code with no message of its own gets the E_SHARE message.
        promise.reject(failure.code, MESSAGES[failure.code] ?: MESSAGES.getValue(E_SHARE))
      } catch (error: Exception) {
        // Errors that weren't translated yet are classed by their cause chain, falling back to
        // E_SHARE.
        val code = codeFor(error, E_SHARE)
        logFailure(code, error)
        promise.reject(code, MESSAGES[code] ?: MESSAGES.getValue(E_SHARE))
      }
    }
  }

  /**
   * Logs the failure's code, followed by the class names of up to six
   * errors in its cause chain.
   */
  private fun logFailure(code: String, error: Throwable?) {
    // Same self-cause guard as in codeFor. The chain is also capped at six entries, so a long or
    // looping chain can't flood the log.
    val chain = generateSequence(error) { current ->
      current.cause?.takeIf { cause -> cause !== current }
    }.take(6).joinToString(" < ") { it.javaClass.simpleName }
    // A ShareFailure made without a cause gives an empty chain, and then only the code is logged.
    Log.w(NAME, if (chain.isEmpty()) code else "$code: $chain")
  }

  // ---- Connecting ------------------------------------------------------

  private fun target(map: ReadableMap): Target = Target(
    host = text(map, "host"),
    port = if (map.hasKey("port") && !map.isNull("port")) map.getInt("port") else SMBClient.DEFAULT_PORT,
    share = text(map, "share"),
    domain = text(map, "domain"),
    user = text(map, "user"),
    guest = map.hasKey("guest") && map.getBoolean("guest"),
  )

  /**
   * A missing or null key reads as "", never null.
   */
  private fun text(map: ReadableMap, key: String): String =
    if (map.hasKey(key) && !map.isNull(key)) map.getString(key).orEmpty() else ""

  /**
   * Connects and signs in, or fails with a [ShareFailure] saying why.
   *
   * The caller closes the result, which closes the client too.
   */
  private fun signIn(target: Target, password: String?): SignedIn {
    val client = SMBClient(SmbSettings.config())
    return try {
      val connection = try {
        client.connect(target.host, target.port)
      } catch (error: Exception) {
        // Unreachable by default, unless the chain shows an SMB1-only server.
        throw ShareFailure(codeFor(error, E_UNREACHABLE), error)
      }

      val authentication = if (target.guest) {
        AuthenticationContext.guest()
      } else {
        AuthenticationContext(
          target.user,
          (password ?: "").toCharArray(),
          target.domain.ifEmpty { null },
        )
      }

      val session = try {
        connection.authenticate(authentication)
      } catch (error: SMB2GuestSigningRequiredException) {
        throw ShareFailure(E_GUEST, error)
      } catch (error: SMBApiException) {
        // An API error during a guest sign-in is reported as guests being refused, not as a bad
        // password.
        throw ShareFailure(if (target.guest) E_GUEST else E_AUTH, error)
      } catch (error: Exception) {
        throw ShareFailure(codeFor(error, E_UNREACHABLE), error)
      }

      // Even a session that authenticated is refused if SmbSettings says so. The catch below then
      // closes the client.
      if (SmbSettings.signInRefused(target.guest, session.isGuest)) {
        throw ShareFailure(E_AUTH)
      }

      SignedIn(client, session)
    } catch (failure: Exception) {
      closeQuietly { client.close() }
      throw failure
    }
  }

  /** Opens the one share asked for, refusing one that isn't a disk share. */
  private fun openShare(session: Session, name: String): DiskShare {
    val opened: Share = try {
      session.connectShare(name)
    } catch (error: SMBApiException) {
      // Access denied is told apart from everything else, which is treated as no such share.
      throw ShareFailure(
        if (error.status == NtStatus.STATUS_ACCESS_DENIED) E_DENIED else E_NO_SHARE,
      )
    }
    // The caller's use block only ever sees a DiskShare. Any other kind of share is closed here
    // before failing, or it would stay open.
    return opened as? DiskShare ?: run {
      opened.close()
      throw ShareFailure(E_NO_SHARE)
    }
  }

  /** Runs [job] against the one share, on a connection that is shut whether
   *  it succeeds or not. */
  private fun <T> withShare(
    map: ReadableMap,
    password: String?,
    job: (DiskShare) -> T,
  ): T {
    val target = target(map)
    // The share is closed before the connection, and both close even when job returns or throws.
    signIn(target, password).use { signedIn ->
      openShare(signedIn.session, target.share).use { share ->
        return job(share)
      }
    }
  }

  // ---- Paths -----------------------------------------------------------

  /** "Films/Drama" → the share-relative path SMB wants: backslashes, and
   *  no leading or trailing separator. */
  private fun smbPath(path: String): String =
    path.trim('/').replace('/', '\\')

  // ---- Listing ---------------------------------------------------------

  /** The children of a folder, shaped the way the app reads them. */
  private fun listing(share: DiskShare, path: String): WritableMap {
    val entries = Arguments.createArray()
    val children = try {
      share.list(smbPath(path))
    } catch (error: SMBApiException) {
      throw ShareFailure(statusCode(error.status, E_NO_FOLDER))
    }
    for (child in children) {
      val name = child.fileName
      // The self and parent entries some servers list are dropped.
      if (name == "." || name == "..") continue
      val attributes = child.fileAttributes
      // Hidden entries are left out.
      if (attributes and FileAttributes.FILE_ATTRIBUTE_HIDDEN.value != 0L) continue
      entries.pushMap(Arguments.createMap().apply {
        putString("name", name)
        putBoolean(
          "isFolder",
          attributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L,
        )
        // JavaScript numbers are doubles, which are exact up to 2^53 bytes.
        putDouble("sizeBytes", child.endOfFile.toDouble())
        // An entry with no write time reports 0.
        putDouble("modifiedMs", child.lastWriteTime?.toEpochMillis()?.toDouble() ?: 0.0)
      })
    }
    return Arguments.createMap().apply { putArray("entries", entries) }
  }

  private fun openForReading(share: DiskShare, path: String): File =
    try {
      share.openFile(
        smbPath(path),
        EnumSet.of(AccessMask.GENERIC_READ),
        null,
        SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN,
        null,
      )
    } catch (error: SMBApiException) {
      throw ShareFailure(statusCode(error.status, E_NO_FILE))
    }

  // ---- Exposed methods -------------------------------------------------

  /** Connects, signs in and lists the folder. Used to test a share: it
   *  proves the path and the login are right, and says why not if they
   *  aren't ([E_NO_FOLDER] included). */
  @ReactMethod
  fun check(share: ReadableMap, password: String?, path: String, promise: Promise) {
    respond(promise) {
      withShare(share, password) { disk -> listing(disk, path) }
      // The listing is only built to prove the path works. The promise resolves with null.
      null
    }
  }

  /** What's in a folder, as `{ entries: [{ name, isFolder, sizeBytes,
   *  modifiedMs }] }`. */
  @ReactMethod
  fun listFolder(share: ReadableMap, password: String?, path: String, promise: Promise) {
    respond(promise) { withShare(share, password) { disk -> listing(disk, path) } }
  }

  /** A small file, up to [MAX_SMALL_FILE_BYTES], as base64. */
  @ReactMethod
  fun readFile(share: ReadableMap, password: String?, path: String, promise: Promise) {
    respond(promise) {
      withShare(share, password) { disk ->
        openForReading(disk, path).use { file ->
          val length = file
            .getFileInformation(FileStandardInformation::class.java)
            .endOfFile
          if (length > MAX_SMALL_FILE_BYTES) throw ShareFailure(E_TOO_BIG)

          // The size check above caps length at 2,097,152, so toInt can't overflow.
          val bytes = ByteArray(length.toInt())
          var read = 0
          while (read < bytes.size) {
            // Reading starts at the file's beginning, so the file offset and the buffer offset are
            // the same number.
            val n = file.read(bytes, read.toLong(), read, bytes.size - read)
            // A read of zero or less ends the loop. If the file shrank after its size was read,
            // only the bytes read are encoded.
            if (n <= 0) break
            read += n
          }
          Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP)
        }
      }
    }
  }

  /**
   * Opens a file for playback and resolves its loopback `url`.
   *
   * The connection is opened here rather than through [withShare], because
   * it has to outlive this call: it is closed when the bridge closes the
   * source.
   */
  @ReactMethod
  fun openFile(share: ReadableMap, password: String?, path: String, promise: Promise) {
    respond(promise) {
      val target = target(share)
      val signedIn = signIn(target, password)
      try {
        val disk = openShare(signedIn.session, target.share)
        val file = try {
          openForReading(disk, path)
        } catch (failure: Exception) {
          // No source owns the share yet, so it is closed here. The catch below shuts the session
          // and client.
          closeQuietly { disk.close() }
          throw failure
        }
        val source = ShareFileSource(file, disk, signedIn)
        Arguments.createMap().apply {
          putString("url", bridge.open(source, contentTypeOf(path)))
          putDouble("sizeBytes", source.length.toDouble())
        }
      } catch (failure: Exception) {
        // Until the bridge holds the source, this call owns the connection and must shut it on
        // failure.
        signedIn.close()
        throw failure
      }
    }
  }

  /** Stops serving one file and shuts its connection. */
  @ReactMethod
  fun closeFile(url: String, promise: Promise) {
    respond(promise) {
      bridge.close(url)
      null
    }
  }

  companion object {
    const val NAME = "MelrebexSmb"

    const val E_UNREACHABLE = "E_UNREACHABLE"
    const val E_SMB1 = "E_SMB1"
    const val E_AUTH = "E_AUTH"
    const val E_GUEST = "E_GUEST"
    const val E_NO_SHARE = "E_NO_SHARE"
    const val E_DENIED = "E_DENIED"
    const val E_NO_FOLDER = "E_NO_FOLDER"
    const val E_NO_FILE = "E_NO_FILE"
    const val E_TOO_BIG = "E_TOO_BIG"
    const val E_SHARE = "E_SHARE"

    /** The largest file [readFile] returns. */
    private const val MAX_SMALL_FILE_BYTES = 2L * 1024 * 1024

    /** The rejection message for each code. */
    private val MESSAGES = mapOf(
      E_UNREACHABLE to "The share's host can't be reached.",
      E_SMB1 to "The share only speaks SMB1.",
      E_AUTH to "The share refused the user name or password.",
      E_GUEST to "The share doesn't let guests in.",
      E_NO_SHARE to "There's no share of that name.",
      E_DENIED to "Access to the share was refused.",
      E_NO_FOLDER to "The folder isn't on the share.",
      E_NO_FILE to "The file isn't on the share.",
      E_TOO_BIG to "The file is too big.",
      E_SHARE to "The share couldn't be read.",
    )

    /** The content type served for each video extension; anything else is
     *  served as `application/octet-stream`. */
    private val CONTENT_TYPES = mapOf(
      "mp4" to "video/mp4",
      "m4v" to "video/mp4",
      "mov" to "video/quicktime",
      "mkv" to "video/x-matroska",
      "webm" to "video/webm",
      "ts" to "video/mp2t",
      "m2ts" to "video/mp2t",
      "mts" to "video/mp2t",
      "avi" to "video/x-msvideo",
      "3gp" to "video/3gpp",
      "ogv" to "video/ogg",
      "mpg" to "video/mpeg",
      "mpeg" to "video/mpeg",
    )

    private fun contentTypeOf(path: String): String =
      CONTENT_TYPES[path.substringAfterLast('.', "").lowercase()]
        ?: "application/octet-stream"

    /** Runs [close], swallowing any exception it throws. */
    private inline fun closeQuietly(close: () -> Unit) {
      try {
        close()
      } catch (_: Exception) {
      }
    }

    /** The code for an SMB status; the not-found statuses give [otherwise]. */
    private fun statusCode(status: NtStatus?, otherwise: String): String =
      when (status) {
        // The not-found statuses take the caller's code, either E_NO_FOLDER or E_NO_FILE.
        NtStatus.STATUS_OBJECT_NAME_NOT_FOUND,
        NtStatus.STATUS_OBJECT_PATH_NOT_FOUND,
        NtStatus.STATUS_OBJECT_NAME_INVALID,
        NtStatus.STATUS_NOT_A_DIRECTORY,
        NtStatus.STATUS_NO_SUCH_FILE -> otherwise
        NtStatus.STATUS_NETWORK_NAME_DELETED -> E_NO_SHARE
        NtStatus.STATUS_ACCESS_DENIED -> E_DENIED
        else -> E_SHARE
      }

    /** The code for a failure, looking through its whole cause chain. */
    private fun codeFor(error: Throwable?, otherwise: String): String {
      var cause = error
      var unreachable = false
      // The whole chain is walked before deciding. An SMB1 refusal anywhere in it wins over a
      // network error found earlier, which only sets a flag.
      while (cause != null) {
        when (cause) {
          is SMB1NotSupportedException -> return E_SMB1
          is UnknownHostException,
          is ConnectException,
          is NoRouteToHostException,
          is SocketTimeoutException -> unreachable = true
        }
        // Stops when a throwable names itself as its cause. Without this check, the walk would
        // loop forever on that throwable.
        cause = cause.cause?.takeIf { next -> next !== cause }
      }
      return if (unreachable) E_UNREACHABLE else otherwise
    }
  }
}
