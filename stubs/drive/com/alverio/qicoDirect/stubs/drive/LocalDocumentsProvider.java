/*
 * Serves one folder through the documents API, so the tree URI from serve lists, reads, writes,
 * creates and deletes real files in it.
 */
package com.alverio.qicoDirect.stubs.drive;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.android.controller.ContentProviderController;

/**
 * Stands in for the system's external-storage documents provider
 * (com.android.externalstorage.documents) under Robolectric: one root, "primary", over a folder
 * of this machine. Document ids are "primary:" and the path below that folder, as on a phone.
 * A new document keeps the display name it is given, made unique in its folder.
 */
public class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private final File mBase;

    private LocalDocumentsProvider(File base) {
        mBase = base;
    }

    /**
     * Serves the folder and returns the tree URI the folder picker hands back for it.
     */
    public static Uri serve(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new LocalDocumentsProvider(folder)).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID + ":");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException {
        File file = new File(mBase, documentId.substring(documentId.indexOf(':') + 1));
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    private String documentId(File file) {
        return ROOT_ID + ":" + mBase.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private void addRow(MatrixCursor cursor, File file) {
        boolean dir = file.isDirectory();
        // Every file is typed application/octet-stream whatever its extension, and no document
        // offers rename or move, whereas the platform's provider takes the MIME type from the
        // extension and lets files be renamed and moved.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.equals(mBase) ? mBase.getName() : file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, dir ? null : file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE});
        // The root reports only these two flags and no available bytes, unlike the platform's
        // root, which also reports its free space.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID).add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, mBase.getName());
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(cursor, child);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        // A name already taken gets " (1)", " (2)", ... before its extension, as on a phone.
        File file = new File(file(parentDocumentId), displayName);
        int dot = displayName.lastIndexOf('.') > 0 ? displayName.lastIndexOf('.') : displayName.length();
        for (int n = 1; file.exists(); n++) {
            file = new File(file.getParentFile(), displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot));
        }
        try {
            // The MIME type only chooses folder or file here, whereas the platform also adds an
            // extension that matches it to the name.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return documentId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        String parent = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
        return documentId.startsWith(parent);
    }
}
