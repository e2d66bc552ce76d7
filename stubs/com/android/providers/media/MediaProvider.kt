// Stand-in for the device's media store (authority "media"), which the Android host here lacks: one
// SQLite table of files with _id, _display_name and owner_package_name behind every collection. As
// on the device, an app may delete only the rows it owns; the host's one app is the only caller. The
// host registers it, as the device would.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

open class MediaProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, owner_package_name TEXT)")
    return true
  }

  override fun query(
    uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

  override fun insert(uri: Uri, values: ContentValues?): Uri =
    ContentUris.withAppendedId(uri, db.insert("files", null, values))

  /**
   * The selection is ignored here and only the row whose id ends the uri is deleted. The device's
   * media store deletes every row that a selection matches.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val id = arrayOf(ContentUris.parseId(uri).toString())
    db.query("files", arrayOf("owner_package_name"), "_id = ?", id, null, null, null).use {
      if (it.moveToFirst() && it.getString(0) != context!!.packageName) {
        throw SecurityException("$uri belongs to ${it.getString(0)}")
      }
    }
    return db.delete("files", "_id = ?", id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

  override fun getType(uri: Uri): String? = null
}
