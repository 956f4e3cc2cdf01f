/*
 * Builds one map for JS with three arrays: "rows" of videos, "volumes" of mounted storage volumes
 * and "subtitles" of .srt/.vtt files. On Android Q and later each external volume name is queried
 * separately, and rows carry volume and relativePath; earlier versions query one external
 * collection and send the absolute path and bucket id instead. Cursor reads are by position, so
 * each projection array and its getString/getLong indexes must change together. Only the subtitle
 * pass catches exceptions; a failure in the video query or the volume listing escapes from list.
 */
package com.melrebex.app

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

// Lists local videos and .srt/.vtt subtitle files from MediaStore, together with the
// mounted storage volumes.
object MediaStoreVideos {
  /**
   * Rows from all volumes go into one array, in the order the volume names are returned; nothing
   * removes duplicates.
   */
  fun list(context: Context): WritableMap {
    val rows = Arguments.createArray()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      for (volume in MediaStore.getExternalVolumeNames(context)) {
        queryVolume(context, MediaStore.Video.Media.getContentUri(volume), rows)
      }
    } else {
      queryVolume(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows)
    }
    val result = Arguments.createMap()
    result.putArray("rows", rows)
    result.putArray("volumes", volumes(context))
    result.putArray("subtitles", subtitles(context))
    return result
  }

  // Errors here are swallowed so the video listing still returns.
  private fun subtitles(context: Context): WritableArray {
    val out = Arguments.createArray()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        for (volume in MediaStore.getExternalVolumeNames(context)) {
          // The generic Files collection is used because subtitles are matched by file name, not
          // by media type.
          querySubtitles(context, MediaStore.Files.getContentUri(volume), out)
        }
      } else {
        @Suppress("DEPRECATION")
        val collection = MediaStore.Files.getContentUri("external")
        querySubtitles(context, collection, out)
      }
    } catch (_: Exception) {}
    return out
  }

  private fun querySubtitles(context: Context, collection: Uri, out: WritableArray) {
    val scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    // Scoped queries match on the display name; before Q they match on the full DATA path, whose
    // suffix is the file name's suffix, so "%.srt" works in both cases.
    val nameColumn = if (scoped) OpenableColumns.DISPLAY_NAME else MediaStore.MediaColumns.DATA
    val projection = if (scoped) {
      arrayOf(
        MediaStore.MediaColumns._ID,
        OpenableColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.VOLUME_NAME,
        MediaStore.MediaColumns.RELATIVE_PATH,
      )
    } else {
      @Suppress("DEPRECATION")
      arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.BUCKET_ID,
      )
    }
    val selection = "$nameColumn LIKE ? OR $nameColumn LIKE ?"
    val cursor = context.contentResolver.query(
      collection,
      projection,
      selection,
      arrayOf("%.srt", "%.vtt"),
      null,
    ) ?: return
    cursor.use { c ->
      while (c.moveToNext()) {
        val id = c.getLong(0)
        val row = Arguments.createMap()
        row.putString("id", id.toString())
        row.putString("uri", ContentUris.withAppendedId(collection, id).toString())
        if (scoped) {
          // The continue skips pushMap, so a row without a name is dropped even though its id and
          // uri were already set.
          val name = c.getString(1) ?: continue
          row.putString("name", name)
          row.putString("volume", c.getString(2))
          row.putString("relativePath", c.getString(3) ?: "")
        } else {
          @Suppress("DEPRECATION")
          val data = c.getString(1) ?: continue
          // The name is the text after the last slash, e.g. "/storage/emulated/0/Movies/a.srt"
          // gives "a.srt".
          row.putString("name", data.substringAfterLast('/'))
          row.putString("path", data)
          row.putString("bucketId", if (c.isNull(2)) "" else c.getLong(2).toString())
        }
        out.pushMap(row)
      }
    }
  }

  // Column sets differ by API level; rows without a display name are skipped,
  // other null columns map to defaults.
  private fun queryVolume(context: Context, collection: Uri, out: WritableArray) {
    val scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val projection = if (scoped) {
      arrayOf(
        MediaStore.Video.Media._ID,
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE,
        MediaStore.Video.Media.DURATION,
        MediaStore.MediaColumns.VOLUME_NAME,
        MediaStore.MediaColumns.RELATIVE_PATH,
      )
    } else {
      @Suppress("DEPRECATION")
      arrayOf(
        MediaStore.Video.Media._ID,
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.DATA,
      )
    }
    // There is no selection, so every row in the collection is listed.
    val cursor = context.contentResolver.query(collection, projection, null, null, null) ?: return
    cursor.use { c ->
      while (c.moveToNext()) {
        val id = c.getLong(0)
        val row = Arguments.createMap()
        row.putString("id", id.toString())
        row.putString("name", c.getString(1) ?: continue)
        // Longs are sent as doubles because the map has no long type, and a null column becomes
        // 0.0; values up to 2^53 convert exactly, e.g. 3,000,000,000 bytes.
        row.putDouble("sizeBytes", if (c.isNull(2)) 0.0 else c.getLong(2).toDouble())
        row.putDouble("durationMs", if (c.isNull(3)) 0.0 else c.getLong(3).toDouble())
        // Content URI built from this volume's collection and the row id.
        row.putString("uri", ContentUris.withAppendedId(collection, id).toString())
        if (scoped) {
          // VOLUME_NAME is passed as is, so a null value arrives as null rather than as a default.
          row.putString("volume", c.getString(4))
          row.putString("relativePath", c.getString(5) ?: "")
        } else {
          @Suppress("DEPRECATION")
          run {
            row.putString("bucketId", if (c.isNull(4)) "" else c.getLong(4).toString())
            row.putString("bucketName", c.getString(5))
            row.putString("path", c.getString(6))
          }
        }
        out.pushMap(row)
      }
    }
  }

  private fun volumes(context: Context): WritableArray {
    val out = Arguments.createArray()
    // Without a StorageManager, an empty array is returned.
    val storage = context.getSystemService(StorageManager::class.java) ?: return out
    for (volume in storage.storageVolumes) {
      // Only mounted volumes, writable or read-only, are listed; any other state is skipped.
      if (volume.state != Environment.MEDIA_MOUNTED &&
        volume.state != Environment.MEDIA_MOUNTED_READ_ONLY
      ) continue
      val row = Arguments.createMap()
      // A missing uuid is sent as an explicit null, so the key is always present.
      if (volume.uuid == null) row.putNull("uuid") else row.putString("uuid", volume.uuid)
      row.putBoolean("primary", volume.isPrimary)
      // The label is empty when the description is null.
      row.putString("label", volume.getDescription(context) ?: "")
      out.pushMap(row)
    }
    return out
  }
}
