// Stand-in for the storage behind the documents that the system's save dialog hands back: a
// document provider for one authority that keeps each document as a file, opens it for writing
// ("wt" truncates) and reading, and deletes it on DocumentsContract's delete-document call.
package com.velnotix.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DocumentStore extends ContentProvider {
  public static final String AUTHORITY = "com.velnotix.test.documents";

  /** The system's dialog creates the (empty) document that the user named, and returns its URI. */
  public static Uri create(Context context, String name) throws IOException {
    Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, name);
    File file = file(context, uri);
    file.getParentFile().mkdirs();
    file.createNewFile();
    return uri;
  }

  public static File file(Context context, Uri uri) {
    return new File(context.getFilesDir(), "documents/" + DocumentsContract.getDocumentId(uri));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(getContext(), uri);
    if (!file.isFile()) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  /** DocumentsContract.deleteDocument arrives as this call, with the document's URI. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"android:deleteDocument".equals(method)) throw new UnsupportedOperationException(method);
    if (!file(getContext(), extras.getParcelable("uri", Uri.class)).delete())
      throw new IllegalArgumentException("no such document");
    return null;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
