/*
 * Starts smbd in the constructor and blocks until it accepts TCP connections, so a constructed
 * SambaServer is ready for clients; close stops smbd and deletes everything under the temp folder.
 * All of smbd's state, including the password database, lives under that one folder, named in a
 * generated smb.conf. pdbedit has to add the user before smbd starts.
 */
package com.melrebex.app

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * A real SMB server for the share tests: Debian's smbd on 127.0.0.1 at a free port, from a private
 * config in a temp folder. Share "open" lets guests in; share "private" only [user], with [password].
 */
class SambaServer : AutoCloseable {
  private val dir: File = Files.createTempDirectory("samba").toFile()
  /**
   * Port 0 makes the OS pick a free port; the socket is closed at once so that smbd can bind it.
   */
  val port = ServerSocket(0).use { it.localPort }
  val user: String = System.getProperty("user.name")
  val password = "shares-secret"
  val open = File(dir, "open").apply { mkdirs() }
  /**
   * Served as the share private; the folder has a different name because dir/private is already
   * smbd's private directory.
   */
  val private = File(dir, "private-share").apply { mkdirs() }
  private val conf = File(dir, "smb.conf")
  private val smbd: Process

  init {
    // The config points smbd's private, lock, state, cache, pid and ncalrpc paths at these
    // folders, so they are made first.
    for (name in listOf("private", "lock", "state", "cache", "pid", "ncalrpc")) File(dir, name).mkdirs()
    conf.writeText(
      """
      [global]
      smb ports = $port
      interfaces = lo
      bind interfaces only = yes
      disable netbios = yes
      server min protocol = SMB2_02
      map to guest = Bad User
      guest account = $user
      passdb backend = tdbsam:${dir}/private/passdb.tdb
      private dir = ${dir}/private
      lock directory = ${dir}/lock
      state directory = ${dir}/state
      cache directory = ${dir}/cache
      pid directory = ${dir}/pid
      ncalrpc dir = ${dir}/ncalrpc
      log file = ${dir}/log.smbd
      [open]
      path = $open
      guest ok = yes
      read only = yes
      [private]
      path = $private
      valid users = $user
      read only = yes
      """.trimIndent(),
    )
    // -t makes pdbedit read the password twice from stdin, hence the two lines written next.
    val passwd = ProcessBuilder("/usr/bin/pdbedit", "-s", conf.path, "-a", "-t", "-u", user).redirectErrorStream(true).start()
    passwd.outputStream.use { it.write("$password\n$password\n".toByteArray()) }
    // If pdbedit fails, construction fails with pdbedit's combined output as the message.
    check(passwd.waitFor() == 0) { passwd.inputStream.bufferedReader().readText() }
    // smbd signals its whole process group when it stops, so it gets a session of its own.
    smbd = ProcessBuilder("setsid", "/usr/sbin/smbd", "--foreground", "--no-process-group", "-s", conf.path)
      .redirectErrorStream(true).redirectOutput(File(dir, "smbd.out")).start()
    val deadline = System.currentTimeMillis() + 15_000
    // Tries a connection every 100 ms; if smbd dies or 15 seconds pass without a connection,
    // construction fails with smbd's output.
    while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
      check(smbd.isAlive && System.currentTimeMillis() < deadline) { File(dir, "smbd.out").readText() }
      Thread.sleep(100)
    }
  }

  override fun close() {
    // waitFor ensures smbd has exited before its folder is deleted.
    smbd.destroy()
    smbd.waitFor()
    dir.deleteRecursively()
  }
}
