package com.melrebex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class MediaStoreTest {
  /** The device's MediaStore as the test fills it: a table for each collection, rows tagged by volume. */
  class DeviceMediaStore : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) gives an in-memory database that lives as long as this provider
     * object.
     */
    val db: SQLiteDatabase = SQLiteDatabase.create(null)
    /**
     * When set, every query throws SecurityException, as the platform does for an app that lacks
     * read permission.
     */
    var denied = false

    override fun onCreate(): Boolean {
      // Both tables carry volume_name, so one table serves every volume and query() picks rows by
      // the URI's volume.
      db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, duration INTEGER, volume_name TEXT, relative_path TEXT)")
      db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY, _display_name TEXT, volume_name TEXT, relative_path TEXT)")
      return true
    }

    // content://media/<volume>/video/media and content://media/<volume>/file
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
      if (denied) throw SecurityException("READ_MEDIA_VIDEO not granted")
      // The caller's selection is wrapped in parentheses so that an OR inside it cannot get around
      // the volume filter.
      val where = "volume_name = ?" + (selection?.let { " AND ($it)" } ?: "")
      return db.query(uri.pathSegments[1], projection, where, arrayOf(uri.pathSegments[0]) + (args ?: emptyArray()), null, null, sort)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }

  private lateinit var store: DeviceMediaStore

  private fun row(table: String, vararg values: Pair<String, Any?>) {
    store.db.insert(table, null, ContentValues().apply {
      // Values are stored as text, except nulls, which need putNull; SQLite's INTEGER affinity
      // turns numeric text back into integers.
      for ((key, value) in values) if (value == null) putNull(key) else put(key, value.toString())
    })
  }

  @Before
  fun device() {
    store = Robolectric.setupContentProvider(DeviceMediaStore::class.java, "media")
    val primary = "external_primary"
    row("video", "_id" to 1, "_display_name" to "Holiday.mp4", "_size" to 7340032, "duration" to 65000, "volume_name" to primary, "relative_path" to "Movies/")
    row("video", "_id" to 2, "_display_name" to "Talk.mkv", "_size" to 1024, "duration" to null, "volume_name" to primary, "relative_path" to null)
    // A video with no name, duration or path; the expected rows leave it out.
    row("video", "_id" to 3, "_display_name" to null, "_size" to 5, "volume_name" to primary)
    // Card.mp4 is on the SD card's volume, which is added below as unmounted, so it is expected to
    // be left out.
    row("video", "_id" to 4, "_display_name" to "Card.mp4", "volume_name" to "1234-abcd")
    row("file", "_id" to 10, "_display_name" to "Holiday.srt", "volume_name" to primary, "relative_path" to "Movies/")
    row("file", "_id" to 11, "_display_name" to "Talk.vtt", "volume_name" to primary, "relative_path" to "Movies/")
    row("file", "_id" to 12, "_display_name" to "notes.txt", "volume_name" to primary, "relative_path" to "Movies/")

    val storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
    // The primary volume has no fsUuid, which is why its expected uuid is null.
    shadowOf(storage).addStorageVolume(
      StorageVolumeBuilder("emulated;0", File("/storage/emulated/0"), "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
        .setIsPrimary(true).setFsUuid(null).build(),
    )
    shadowOf(storage).addStorageVolume(
      StorageVolumeBuilder("public:8,1", File("/storage/1234-ABCD"), "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_UNMOUNTED)
        .setFsUuid("1234-ABCD").build(),
    )
  }

  /**
   * Turns the array of maps under key into plain HashMaps, so whole rows can be compared with
   * assertEquals.
   */
  private fun ReadableMap.maps(key: String) = getArray(key)!!.toArrayList().map { (it as ReadableMap).toHashMap() }

  private fun list(): TestPromise =
    TestPromise().also { appModule<MediaStoreModule>(MediaStoreModule.NAME).list(it) }

  @Test
  fun listGivesMountedVolumesVideosAndSubtitles() {
    val result = list().value() as ReadableMap
    val collection = "content://media/external_primary/video/media"
    // In the expected rows, ids are strings, uri is the collection URI plus the id, and row 2's
    // null duration and path come back as 0 and an empty string.
    assertEquals(
      listOf(
        mapOf("id" to "1", "name" to "Holiday.mp4", "sizeBytes" to 7340032.0, "durationMs" to 65000.0, "uri" to "$collection/1", "volume" to "external_primary", "relativePath" to "Movies/"),
        mapOf("id" to "2", "name" to "Talk.mkv", "sizeBytes" to 1024.0, "durationMs" to 0.0, "uri" to "$collection/2", "volume" to "external_primary", "relativePath" to ""),
      ),
      result.maps("rows"),
    )
    assertEquals(
      listOf("Holiday.srt" to "content://media/external_primary/file/10", "Talk.vtt" to "content://media/external_primary/file/11"),
      result.maps("subtitles").map { it["name"] to it["uri"] },
    )
    // Only the mounted volume is listed; the unmounted SD card is absent.
    assertEquals(
      listOf(mapOf("uuid" to null, "primary" to true, "label" to "Internal storage")),
      result.maps("volumes"),
    )
  }

  @Test
  fun failingQueryRejects() {
    store.denied = true
    // The provider's SecurityException must reach JS as a rejection with E_MEDIA_STORE.
    assertEquals(MediaStoreModule.E_MEDIA_STORE, list().code())
  }
}
