/*
 * Lets the web layer pick a folder with the system document-tree picker, keep lasting read and
 * write access to it, check that access later, and write a text file into it. choose launches the
 * picker, and folderPicked persists the grant and resolves with the tree uri string and a short
 * name. isUsable and write take that same string back as "uri". write reuses a child with the same
 * display name through findChild, and otherwise creates a new JSON document at the folder's root.
 */
package com.brinelio.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Registered as BackupFolder; the web side calls choose, isUsable and write under that name.
 */
@CapacitorPlugin(name = "BackupFolder")
public class BackupFolderPlugin extends Plugin {
    /**
     * Type given to createDocument only when write has to create the file; a reused file keeps its
     * existing type.
     */
    private static final String MIME_JSON = "application/json";

    /**
     * The call is kept open and finished in folderPicked, which is tied to this launch by the
     * method name passed to startActivityForResult.
     */
    @PluginMethod
    public void choose(PluginCall call) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for read, write and persistable grants on the chosen tree, so folderPicked can then
        // persist read and write access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // The string must equal the callback method's name exactly; renaming either one unlinks
        // them.
        startActivityForResult(call, intent, "folderPicked");
    }

    /**
     * A cancelled or empty pick resolves with an empty object rather than rejecting, so JS sees no
     * uri key. The grant is persisted before the uri is put in the response, so a failed grant
     * rejects and returns no uri at all.
     */
    @ActivityCallback
    private void folderPicked(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        JSObject response = new JSObject();
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK
            || data == null
            || data.getData() == null) {
            call.resolve(response);
            return;
        }

        Uri uri = data.getData();
        try {
            // Persisting the grant keeps the uri valid across restarts; isUsable looks for exactly
            // this persisted write grant.
            getContext().getContentResolver().takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        } catch (SecurityException error) {
            call.reject("The folder permission could not be kept.", error);
            return;
        }

        response.put("uri", uri.toString());
        response.put("name", readableName(uri));
        call.resolve(response);
    }

    /**
     * Resolves {usable} true only when a persisted write grant matches this uri string and the
     * folder's root document can still be queried. A missing uri resolves false instead of
     * rejecting.
     */
    @PluginMethod
    public void isUsable(PluginCall call) {
        String uri = call.getString("uri");
        JSObject response = new JSObject();

        if (uri == null) {
            response.put("usable", false);
            call.resolve(response);
            return;
        }

        boolean writable = false;
        ContentResolver resolver = getContext().getContentResolver();
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            // This is a plain string comparison, so the uri must be passed back exactly as
            // folderPicked returned it.
            if (permission.getUri().toString().equals(uri) && permission.isWritePermission()) {
                writable = true;
                break;
            }
        }

        // Because of the &&, exists runs only when a write grant was found.
        response.put("usable", writable && exists(Uri.parse(uri)));
        call.resolve(response);
    }

    /**
     * Needs uri, filename and data. Writes data as UTF-8 to filename at the tree's root and
     * replaces an existing file's contents. Any exception, such as a revoked grant, rejects with
     * its message.
     */
    @PluginMethod
    public void write(PluginCall call) {
        String uri = call.getString("uri");
        String filename = call.getString("filename");
        String data = call.getString("data");
        if (uri == null || filename == null || data == null) {
            call.reject("uri, filename and data are required.");
            return;
        }

        try {
            ContentResolver resolver = getContext().getContentResolver();
            Uri treeUri = Uri.parse(uri);
            // A tree uri is not itself a document; building the document uri from the tree's root
            // id gives the folder that is listed and written into.
            Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            );
            // Reusing a matching child keeps one file per filename instead of adding a new
            // document on every write.
            Uri fileUri = findChild(resolver, treeUri, parentUri, filename);
            if (fileUri == null) {
                fileUri = DocumentsContract.createDocument(resolver, parentUri, MIME_JSON, filename);
            }
            if (fileUri == null) {
                call.reject("The file could not be created in the folder.");
                return;
            }

            // Mode "wt" truncates, so a shorter payload leaves no tail of old content;
            // try-with-resources closes the stream even when the null branch rejects.
            try (OutputStream out = resolver.openOutputStream(fileUri, "wt")) {
                if (out == null) {
                    call.reject("The file could not be opened for writing.");
                    return;
                }
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("The copy could not be written: " + error.getMessage(), error);
        }
    }

    /**
     * Lists parentUri's children inside the tree and returns the document uri of the first child
     * whose display name equals filename exactly, with case counting. Returns null when nothing
     * matches, the cursor is null or the query throws; write then creates the file.
     */
    private Uri findChild(ContentResolver resolver, Uri treeUri, Uri parentUri, String filename) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getDocumentId(parentUri)
        );
        String[] projection = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };

        try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Index 1 is the display name and index 0 the document id, following the
                // projection order.
                if (filename.equals(cursor.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                        treeUri,
                        cursor.getString(0)
                    );
                }
            }
        } catch (Exception error) {
            return null;
        }
        return null;
    }

    /**
     * True when a query on the tree's root document returns at least one row. Any exception, such
     * as a revoked grant, a deleted folder or a uri that is not a tree uri, gives false.
     */
    private boolean exists(Uri treeUri) {
        try {
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            );
            try (Cursor cursor = getContext().getContentResolver().query(
                documentUri,
                new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID },
                null,
                null,
                null
            )) {
                return cursor != null && cursor.getCount() > 0;
            }
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Keeps the text after the last colon of the tree document id, e.g. "abc:Backups/Walks" gives
     * "Backups/Walks". An id ending in a colon, such as "abc:", or one with no colon is kept
     * whole. The last path segment is used only when the id is empty.
     */
    private String readableName(Uri uri) {
        String id = DocumentsContract.getTreeDocumentId(uri);
        int separator = id.lastIndexOf(':');
        if (separator >= 0 && separator < id.length() - 1) {
            id = id.substring(separator + 1);
        }
        return id.isEmpty() ? uri.getLastPathSegment() : id;
    }
}
