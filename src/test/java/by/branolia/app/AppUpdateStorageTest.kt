/*
 * Tests deleteDownloadedReleaseApks against the media store registered under "media". It deletes
 * every Downloads row named app-release.apk that the app owns, however many there are. Three cases
 * resolve or reject differently: no registered provider resolves 0, a row owned by another package
 * resolves 0, and a media store whose queries throw rejects with APP_UPDATE_STORAGE_DELETE_FAILED.
 */
package by.branolia.app

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateStorageTest {
  private val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
  private val js = JsSide()

  /** A media store whose database fails. */
  class BrokenMediaProvider : MediaProvider() {
    // Every query throws, so the module's lookup of rows fails before anything can be deleted.
    override fun query(
      uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
      sortOrder: String?
    ): Cursor = throw SQLiteException("disk I/O error")
  }

  /**
   * The owner defaults to this app's package, and the media store lets an app delete only the rows
   * it owns.
   */
  private fun add(name: String, owner: String = js.app.packageName) {
    js.app.contentResolver.insert(downloads, ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name)
      put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, owner)
    })
  }

  private fun delete() = js.call("AppUpdateStorage", "deleteDownloadedReleaseApks")

  @Test
  fun deletesEveryDownloadedReleaseApk() {
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    // The file name is duplicated on purpose: both rows must go, so the call resolves 2 and
    // notes.pdf alone is left.
    listOf("app-release.apk", "notes.pdf", "app-release.apk").forEach { add(it) }

    assertEquals("resolved 2", delete().toString())
    val left = js.app.contentResolver.query(downloads, arrayOf("_display_name"), null, null, null)!!.use {
      generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }
    assertEquals(listOf("notes.pdf"), left)
  }

  @Test
  fun resolvesZeroWithoutCursorOrAccessAndRejectsOtherFailures() {
    // Nothing is registered under "media" yet in this test, so the module gets no cursor and
    // resolves 0 rather than rejecting.
    assertEquals("resolved 0", delete().toString())

    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    // This row belongs to another package, so the app may not delete it, and the call still
    // resolves 0.
    add("app-release.apk", owner = "com.example.other")
    assertEquals("resolved 0", delete().toString())

    // Registering again under "media" replaces the working media store with one whose queries
    // fail.
    Robolectric.setupContentProvider(BrokenMediaProvider::class.java, "media")
    assertEquals("APP_UPDATE_STORAGE_DELETE_FAILED", delete().code)
  }
}
