/*
 * Exposes a React Native method that finds every entry in shared external storage whose display
 * name is exactly the release APK name, deletes each one through the content resolver, and
 * resolves the promise with the number of rows removed. A lack of storage permission is treated as
 * "nothing deleted", while any other error rejects the promise.
 */
package by.branolia.app

import android.content.ContentUris
import android.os.Build
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppUpdateStorageModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun deleteDownloadedReleaseApks(promise: Promise) {
    try {
      val resolver = reactApplicationContext.contentResolver
      // Android Q and later have a dedicated Downloads collection; older versions fall back to the
      // generic external files table, so the search covers a different set of rows depending on
      // the version.
      val collection =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
          MediaStore.Files.getContentUri("external")
        }
      val projection = arrayOf(MediaStore.MediaColumns._ID)
      // Exact, parameterized match on the file name, so variants such as numbered copies are not
      // selected.
      val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
      val selectionArgs = arrayOf(RELEASE_APK_NAME)
      var deleted = 0
      // `use` closes the cursor on every path, including the early return below.
      resolver.query(collection, projection, selection, selectionArgs, null).use { cursor ->
        if (cursor == null) {
          promise.resolve(0)
          // Because `use` is inline, this returns from the whole method, so the promise is settled
          // only once.
          return
        }

        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        while (cursor.moveToNext()) {
          val itemUri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn))
          // `delete` returns the number of rows it removed, so two matching rows give a total of
          // 2.
          deleted += resolver.delete(itemUri, null, null)
        }
      }
      promise.resolve(deleted)
    } catch (_: SecurityException) {
      promise.resolve(0)
    } catch (error: Exception) {
      promise.reject("APP_UPDATE_STORAGE_DELETE_FAILED", error)
    }
  }

  companion object {
    private const val MODULE_NAME = "AppUpdateStorage"
    private const val RELEASE_APK_NAME = "app-release.apk"
  }
}
