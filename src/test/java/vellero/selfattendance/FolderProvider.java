/*
 * Serves one directory on disk through the calls a document tree provider answers, so code written
 * against tree URIs can read and write real files in a Robolectric test. serve stores the
 * directory in a static field, registers the provider under a fixed authority and returns a tree
 * URI on the root id. query, call and openFile all resolve document ids against that shared
 * directory. serve must run before anything else, because base stays null until it does.
 */
package vellero.selfattendance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test stand-in for the provider behind the system folder picker: one plain folder served as a
 * document tree (queries, create and delete calls, file opening), so TreeFolder works on it
 * unchanged. Robolectric cannot query a real DocumentsProvider.
 */
public class FolderProvider extends ContentProvider {

    static final String AUTHORITY = "vellero.selfattendance.test.folders";
    private static final String ROOT = "root";
    /**
     * Shared by every instance and set only by serve; each document id is resolved against it.
     */
    private static File base;

    /** Serves dir and returns its tree URI, as the folder picker hands it back. */
    static Uri serve(File dir) {
        base = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    private static File file(Uri document) {
        String id = DocumentsContract.getDocumentId(document);
        // The root id maps to the directory itself, and any other id is a plain file name inside
        // it, so "a.zip" maps to base/a.zip; only one level is served.
        return ROOT.equals(id) ? base : new File(base, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor result = new MatrixCursor(projection);
        // A children URI ends in the segment "children"; the listing always uses base, whatever
        // parent id the URI names.
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] files = children ? base.listFiles() : new File[] {file(uri)};
        // listFiles gives null when base is not a readable directory; that case yields an empty
        // cursor rather than an error.
        for (File each : files == null ? new File[0] : files) {
            // MatrixCursor's row builder skips columns the caller did not request, so a narrow
            // projection still works.
            result.newRow().add(Document.COLUMN_DOCUMENT_ID, each.getName())
                    .add(Document.COLUMN_DISPLAY_NAME, each.getName());
        }
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For create this is the parent document; for delete it is the document to remove.
        Uri document = extras.getParcelable("uri");
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // createNewFile leaves an existing file alone and returns false, so a repeated
                // name still gets a URI to the same file.
                new File(base, name).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The display name becomes the document id, so the new URI resolves back to the same
            // file through file().
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(document, name));
        } else if ("android:deleteDocument".equals(method)) {
            file(document).delete();
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns modes like "r", "w" or "rw" into the flags open needs.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every document reports the zip type, whatever its name.
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
