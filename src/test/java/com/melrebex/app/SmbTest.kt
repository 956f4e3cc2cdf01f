/*
 * Calls SmbModule's @ReactMethods with share maps built the way JavaScript would build them, and
 * reads the results through TestPromise, against one SambaServer started for the whole class.
 * Before any test runs, files are written straight into the share folders: a binary movie for
 * streaming, a small text file with a set modification time, a dot file, a large file, and a text
 * file in the private share. The expected results fix the module's behaviour: check resolves null
 * or gives a specific error code, listings skip dot files, readFile returns Base64 and refuses the
 * large file, and openFile serves over loopback HTTP until closeFile.
 */
package com.melrebex.app

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Base64
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// SmbModule's @ReactMethods called as the JavaScript bridge calls them, against a real Samba server.
@RunWith(RobolectricTestRunner::class)
class SmbTest {
  companion object {
    private lateinit var server: SambaServer
    /**
     * 300 000 bytes of a repeating pattern, so a wrong offset or range shows up as different
     * bytes.
     */
    private val movie = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private const val MODIFIED_MS = 1_600_000_000_000L

    @BeforeClass @JvmStatic
    fun startServer() {
      server = SambaServer()
      File(server.open, "Films").mkdir()
      File(server.open, "Films/movie.mp4").writeBytes(movie)
      File(server.open, "notes.txt").apply { writeText("hello share") }.setLastModified(MODIFIED_MS)
      File(server.open, ".hidden").writeText("not listed")
      // One byte over 2 MiB; readFile is expected to refuse it with E_TOO_BIG.
      File(server.open, "big.bin").writeBytes(ByteArray(2 * 1024 * 1024 + 1))
      File(server.private, "secret.txt").writeText("for the user")
    }

    @AfterClass @JvmStatic
    fun stopServer() = server.close()
  }

  private val smb = appModule<SmbModule>(SmbModule.NAME)

  /**
   * Guest maps carry an empty user, and call leaves the password null for them.
   */
  private fun guest(share: String = "open") =
    JavaOnlyMap.of("host", "127.0.0.1", "port", server.port, "share", share, "domain", "", "user", "", "guest", true)

  private fun signedIn(port: Int = server.port) =
    JavaOnlyMap.of("host", "127.0.0.1", "port", port, "share", "private", "domain", "", "user", server.user, "guest", false)

  /**
   * Arguments go in the module's order: share, password, path, promise.
   */
  private fun call(method: (ReadableMap, String?, String, TestPromise) -> Unit, share: ReadableMap, path: String, password: String? = null) =
    TestPromise().also { method(share, password, path, it) }

  private fun http(url: String, method: String = "GET", range: String? = null) =
    (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = method
      range?.let { setRequestProperty("Range", it) }
    }

  @Test
  fun checkProvesTheShareOrSaysWhyNot() {
    assertNull(call(smb::check, signedIn(), "/", server.password).value())
    // A port just freed by a closed ServerSocket, expected to have nothing listening on it.
    val deadPort = ServerSocket(0).use { it.localPort }
    // One cause for each code: a missing folder, a wrong password, an unknown share, and no server
    // at the port.
    assertEquals(
      listOf(SmbModule.E_NO_FOLDER, SmbModule.E_AUTH, SmbModule.E_NO_SHARE, SmbModule.E_UNREACHABLE),
      listOf(
        call(smb::check, guest(), "Missing"),
        call(smb::check, signedIn(), "/", "wrong"),
        call(smb::check, guest("nope"), "/"),
        call(smb::check, signedIn(deadPort), "/", server.password),
      ).map { it.code() },
    )
  }

  @Test
  fun listFolderGivesVisibleEntries() {
    val listing = call(smb::listFolder, guest(), "/").value() as ReadableMap
    // Maps each entry's name to its isFolder, sizeBytes and modifiedMs; .hidden must not appear.
    val entries = listing.getArray("entries")!!.toArrayList().associate {
      val entry = (it as ReadableMap).toHashMap()
      entry["name"] to listOf(entry["isFolder"], entry["sizeBytes"], entry["modifiedMs"])
    }
    assertEquals(setOf("Films", "notes.txt", "big.bin"), entries.keys)
    // notes.txt holds 11 bytes ("hello share") and carries the modification time set at startup;
    // numbers come back as doubles.
    assertEquals(listOf(false, 11.0, MODIFIED_MS.toDouble()), entries["notes.txt"])
    assertEquals(true, entries["Films"]!![0])
  }

  @Test
  fun readFileGivesSmallFilesAsBase64() {
    assertEquals(
      Base64.getEncoder().encodeToString("for the user".toByteArray()),
      call(smb::readFile, signedIn(), "secret.txt", server.password).value(),
    )
    assertEquals(SmbModule.E_TOO_BIG, call(smb::readFile, guest(), "big.bin").code())
    assertEquals(SmbModule.E_NO_FILE, call(smb::readFile, guest(), "Films/none.mp4").code())
  }

  @Test
  fun openFileServesTheFileOverLoopbackHttpUntilClosed() {
    val opened = call(smb::openFile, guest(), "Films/movie.mp4").value() as ReadableMap
    // A second opening of the same file, used at the end to show that closing one URL leaves the
    // other served.
    val other = call(smb::openFile, guest(), "Films/movie.mp4").value() as ReadableMap
    val url = opened.getString("url")!!
    assertEquals(movie.size.toDouble(), opened.getDouble("sizeBytes"), 0.0)

    assertArrayEquals(movie, http(url).inputStream.use { it.readBytes() })
    // Range 1000-1999 is inclusive, so the answer is 206 with exactly 1000 bytes,
    // copyOfRange(1000, 2000).
    http(url, range = "bytes=1000-1999").run {
      assertEquals(206, responseCode)
      assertArrayEquals(movie.copyOfRange(1000, 2000), inputStream.use { it.readBytes() })
    }
    // HEAD reports the full length but sends no body.
    http(url, "HEAD").run {
      assertEquals(movie.size.toLong(), getHeaderField("Content-Length").toLong())
      assertEquals(0, inputStream.use { it.readBytes() }.size)
    }

    assertNull(TestPromise().also { smb.closeFile(url, it) }.value())
    // After closeFile the URL gives 404, while the other opening still gives 200.
    assertEquals(404, http(url).responseCode)
    assertEquals(200, http(other.getString("url")!!).responseCode)
  }
}
