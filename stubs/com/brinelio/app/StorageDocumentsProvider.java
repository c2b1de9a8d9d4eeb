package com.brinelio.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's storage documents provider, which Robolectric lacks: a file-backed
 * DocumentsProvider over a folder of its own. Document id "primary:Backups" is the folder
 * primary/Backups; a child's id is its parent's id, '/', and its name. For the start example and
 * the tests only.
 */
public class StorageDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME };

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file behind a document id. */
    File file(String documentId) {
        return new File(getContext().getDir("documents", 0), documentId.replace(':', '/'));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection == null ? COLUMNS : projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        add(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        String[] names = file(parentDocumentId).list();
        for (String name : names == null ? new String[0] : names) {
            add(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    private void add(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        if (file.exists()) {
            cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName());
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
        throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        try {
            if (!file(documentId).createNewFile()) {
                throw new FileNotFoundException(documentId + " exists");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
        throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Android's content resolver turns a query in the pre-O form into the bundle form that a
     * documents provider takes; Robolectric's hands it on as it is.
     */
    @Implements(DocumentsProvider.class)
    public static class BundleQuery {
        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}
