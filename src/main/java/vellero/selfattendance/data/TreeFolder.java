/*
 * Implements the backup folder interface over a document tree URI chosen through the Storage
 * Access Framework. The constructor fails unless the app holds a persisted write permission for
 * that exact tree. Every operation lists the tree root's direct children to map display names to
 * document ids. openForWrite reuses the document that has a matching name, or creates a new zip
 * document, and then opens it truncated. delete removes a named child when one exists. Lost
 * permissions surface as AccessLost, a subclass of IOException, so callers can tell them apart
 * from other I/O failures.
 */
package vellero.selfattendance.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A {@link AutoBackup.Folder} backed by a document tree URI. */
public final class TreeFolder implements AutoBackup.Folder {

  private static final String MIME = "application/zip";

  /** Thrown when the app has no access to the chosen folder. */
  public static final class AccessLost extends IOException {
    AccessLost(String detail) {
      super(detail);
    }
  }

  private final ContentResolver resolver;
  private final Uri tree;
  /**
   * Document id of the tree root; it is the parent used for listing and for creating every backup
   * document.
   */
  private final String rootId;

  public TreeFolder(Context context, Uri tree) throws AccessLost {
    this.resolver = context.getContentResolver();
    this.tree = tree;
    // The check runs before getTreeDocumentId, so a revoked grant fails here with AccessLost
    // rather than later, during a query.
    if (!hasWriteAccess(context, tree)) {
      throw new AccessLost("The app no longer has access to the backup folder.");
    }
    this.rootId = DocumentsContract.getTreeDocumentId(tree);
  }

  /** Display name of the chosen folder, or null if it can't be read. */
  public String displayName() {
    Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
    try (Cursor cursor =
        resolver.query(root, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
            null, null, null)) {
      // Null is returned when the provider gives no cursor or no row, and also when the query
      // throws a runtime error.
      return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /** Whether the app holds a persisted write permission for the tree. */
  public static boolean hasWriteAccess(Context context, Uri tree) {
    for (UriPermission permission :
        context.getContentResolver().getPersistedUriPermissions()) {
      // Only an equal URI with write access counts; a read-only grant for the same tree returns
      // false.
      if (permission.getUri().equals(tree) && permission.isWritePermission()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<String> names() throws IOException {
    return new ArrayList<>(children().keySet());
  }

  @Override
  public OutputStream openForWrite(String name) throws IOException {
    // The folder is listed afresh on each call, so the name lookup reflects its current contents
    // rather than an earlier listing.
    Map<String, String> existing = children();
    String documentId = existing.get(name);
    Uri document;
    try {
      if (documentId != null) {
        document = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
      } else {
        // A name not found among the children gets a new document created directly under the tree
        // root.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
        document = DocumentsContract.createDocument(resolver, parent, MIME, name);
      }
    } catch (FileNotFoundException | SecurityException e) {
      throw new AccessLost("The backup file can't be made in the chosen folder.");
    }
    if (document == null) {
      throw new IOException("The backup file can't be made in the chosen folder.");
    }

    OutputStream out;
    try {
      // "wt" truncates, so a smaller backup never leaves the older tail behind.
      out = resolver.openOutputStream(document, "wt");
    } catch (SecurityException e) {
      throw new AccessLost("The app no longer has access to the backup folder.");
    }
    if (out == null) {
      throw new IOException("The backup file can't be written.");
    }
    return out;
  }

  @Override
  public void delete(String name) throws IOException {
    // A name with no matching child returns quietly, so deleting the same name twice is harmless.
    String documentId = children().get(name);
    if (documentId == null) {
      return;
    }
    try {
      DocumentsContract.deleteDocument(resolver,
          DocumentsContract.buildDocumentUriUsingTree(tree, documentId));
    } catch (FileNotFoundException | SecurityException e) {
      throw new IOException("An old automatic backup could not be removed.", e);
    }
  }

  /** Single-level listing of the chosen folder only, never a recursive walk. */
  private Map<String, String> children() throws IOException {
    // The result maps each display name to its document id. LinkedHashMap keeps the cursor's order
    // for names(). When two children share a display name, the later id overwrites the earlier
    // one.
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId);
    Map<String, String> result = new LinkedHashMap<>();
    try (Cursor cursor = resolver.query(children,
        new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
      if (cursor == null) {
        throw new IOException("The backup folder can't be read.");
      }
      while (cursor.moveToNext()) {
        result.put(cursor.getString(1), cursor.getString(0));
      }
    } catch (SecurityException | IllegalArgumentException e) {
      throw new AccessLost("The app no longer has access to the backup folder.");
    }
    return result;
  }
}
