/*
 * Checks LoopbackBridge from outside: how parseRange reads HTTP Range headers against a known
 * length, and how the bridge's HTTP server refuses DELETE and stops serving URLs older than
 * maxAgeMs. The clock is a lambda over a local variable, so the test moves time forward without
 * sleeping.
 */
package com.melrebex.app

import com.melrebex.app.LoopbackBridge.Companion.parseRange
import com.melrebex.app.LoopbackBridge.Range
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

class LoopbackBridgeTest {
  @Test
  fun parseRangeReadsSingleRangesOnly() {
    // Ranges are inclusive: bytes=0-99 is the first 100 bytes of a 1000-byte resource.
    assertEquals(Range.Part(0, 99), parseRange("bytes=0-99", 1000))
    assertEquals(Range.Part(500, 999), parseRange("bytes=500-", 1000))
    // A suffix range counts from the end: the last 300 of 1000 bytes are bytes 700 to 999.
    assertEquals(Range.Part(700, 999), parseRange("bytes=-300", 1000))
    // An end past the length is cut back to the last byte, 999.
    assertEquals(Range.Part(500, 999), parseRange("bytes=500-5000", 1000))
    // A start at or past the length, or an empty suffix, cannot be served and gives Unsatisfiable
    // rather than null.
    assertEquals(Range.Unsatisfiable, parseRange("bytes=1000-", 1000))
    assertEquals(Range.Unsatisfiable, parseRange("bytes=-0", 1000))
    // null means the whole resource: no header, a reversed range, several ranges, or no numbers.
    for (whole in listOf(null, "bytes=9-3", "bytes=0-1,5-6", "bytes=-")) assertEquals(null, parseRange(whole, 1000))
  }

  @Test
  fun otherMethodsAndExpiredTokensAreRefused() {
    var now = 0L
    val bridge = LoopbackBridge(maxAgeMs = 1000, clock = { now })
    val bytes = ByteArray(10) { it.toByte() }
    val source = object : LoopbackBridge.Source {
      override val length = bytes.size.toLong()
      override fun read(offset: Long, buffer: ByteArray, length: Int): Int {
        bytes.copyInto(buffer, 0, offset.toInt(), offset.toInt() + length)
        return length
      }
      override fun close() {}
    }
    bridge.use {
      val url = bridge.open(source, "video/mp4")
      fun status(method: String) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = method
        responseCode
      }
      assertEquals(405, status("DELETE"))
      assertEquals(200, status("GET"))
      now = 1001
      // One millisecond past maxAgeMs, the same URL answers 404.
      assertEquals(404, status("GET"))
    }
  }
}
