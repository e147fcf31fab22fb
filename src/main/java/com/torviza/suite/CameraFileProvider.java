/*
 * Serves JPEG files from a "cam" folder under the app's cache directory through a content
 * provider. Every open and query resolves its file through one name check, so only plain .jpg
 * names inside that folder can be reached. Insert, delete and update do nothing.
 */
package com.torviza.suite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Tiny FileProvider that ONLY serves snapshot JPEGs in /cache/cam.
public class CameraFileProvider extends ContentProvider {

  static File dir(Context c) {
    File d = new File(c.getCacheDir(), "cam");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Only letters, digits, underscore and hyphen may come before ".jpg". A segment such as
    // "../x.jpg" is rejected before any File is built.
    if (name == null || !name.matches("[A-Za-z0-9_\\-]+\\.jpg"))
      throw new FileNotFoundException("bad name");
    return new File(dir(getContext()), name);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode containing "w", such as "w" or "rw", opens read-write and creates or empties the
    // file. Every other mode is read-only.
    int m = mode.contains("w")
        ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_TRUNCATE
        : ParcelFileDescriptor.MODE_READ_ONLY;
    return ParcelFileDescriptor.open(fileFor(uri), m);
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }

  @Override
  public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    try {
      File f = fileFor(uri);
      MatrixCursor c = new MatrixCursor(
          new String[]{"_display_name", "_size"});
      c.addRow(new Object[]{f.getName(), f.length()});
      return c;
    } catch (FileNotFoundException e) { return null; }
  }

  @Override public boolean onCreate() { return true; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
