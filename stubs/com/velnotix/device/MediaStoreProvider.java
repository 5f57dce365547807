// Stand-in for the device's MediaStore, behind the "media" authority: inserting an image adds a row
// and a file for its bytes, the row's URI opens that file for writing and reading, update changes
// a row's values (IS_PENDING among them) and delete removes row and file; each reports the rows it
// really changed.
package com.velnotix.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreProvider extends ContentProvider {
  public final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
  private long nextId = 1;

  public File file(long id) {
    return new File(getContext().getFilesDir(), "media/" + id);
  }

  private ContentValues row(Uri uri) {
    return rows.get(ContentUris.parseId(uri));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return null;
    long id = nextId++;
    try {
      file(id).getParentFile().mkdirs();
      if (!file(id).createNewFile()) return null;
    } catch (IOException error) {
      return null;
    }
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (row(uri) == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ContentValues row = row(uri);
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    long id = ContentUris.parseId(uri);
    if (rows.remove(id) == null) return 0;
    file(id).delete();
    return 1;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public String getType(Uri uri) { return row(uri) == null ? null : row(uri).getAsString(MediaStore.Images.Media.MIME_TYPE); }
}
