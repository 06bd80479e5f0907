/*
 * Keeps the files picked for messages not yet sent. Each row ties the path of a copied file to a
 * conversation id, and the files sit in the "attachments" folder under the app cache. All access
 * goes through static methods that share one lazily created helper and its writable database. The
 * message fragment adds a row after copying a file, reads rows back per conversation, and removes
 * each row and file once its message is sent or the user drops it. cleanup reconciles the table
 * with the folder in both directions.
 */
package com.zenmevia.android.tablet.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmevia.android.tablet.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attachments of the messages being written, until they are sent: a row per file, the files in
 * the attachments folder of the app's cache.
 */
public class AttachmentsDb extends SQLiteOpenHelper {

    /**
     * A file waiting to be sent with a conversation's next message.
     */
    public static class PendingAttachment {
        public final long id;
        public final String name;
        public final String mimeType;
        public final File file;

        PendingAttachment(long id, String name, String mimeType, File file) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.file = file;
        }
    }

    private static AttachmentsDb instance;

    private AttachmentsDb(Context context) {
        super(context, "attachments.db", null, 1);
    }

    /**
     * Synchronized so that two threads asking at once cannot create two helpers for the same
     * database file.
     */
    private static synchronized SQLiteDatabase database() {
        if (instance == null) {
            instance = new AttachmentsDb(App.getContext());
        }
        return instance.getWritableDatabase();
    }

    public static File getFolder() {
        // mkdirs runs on every call, so a cleared cache folder is created again before a file is
        // written into it or listed. It does nothing when the folder exists.
        File folder = new File(App.getContext().getCacheDir(), "attachments");
        folder.mkdirs();
        return folder;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids rise with each insert, so ordering by id in get returns attachments in
        // the order they were added.
        db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER, "
                + "name TEXT, mime_type TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void add(int conversationId, String name, String mimeType, File file) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("name", name);
        values.put("mime_type", mimeType);
        // The absolute path is stored so that cleanup's comparison with the folder listing's
        // absolute paths matches the same string.
        values.put("path", file.getAbsolutePath());
        database().insert("attachments", null, values);
    }

    public static List<PendingAttachment> get(int conversationId) {
        List<PendingAttachment> attachments = new ArrayList<PendingAttachment>();
        try (Cursor cursor = database().rawQuery("SELECT id, name, mime_type, path FROM attachments "
                + "WHERE conversation_id = ? ORDER BY id", new String[] { String.valueOf(conversationId) })) {
            while (cursor.moveToNext()) {
                attachments.add(new PendingAttachment(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        new File(cursor.getString(3))));
            }
        }
        return attachments;
    }

    /**
     * Forgets the attachment and deletes its file.
     */
    public static void remove(PendingAttachment attachment) {
        database().delete("attachments", "id = ?", new String[] { String.valueOf(attachment.id) });
        // The row goes first. If the file delete fails, the file is left with no row, and cleanup
        // deletes it later.
        attachment.file.delete();
    }

    /**
     * Drops the rows whose file is gone and deletes the files no row names.
     */
    public static synchronized void cleanup() {
        // Works in two passes. Rows whose file no longer exists are deleted while the cursor is
        // read, and the paths that remain are collected. Then any file in the folder whose
        // absolute path is not among them is deleted.
        SQLiteDatabase db = database();
        Set<String> paths = new HashSet<String>();
        try (Cursor cursor = db.rawQuery("SELECT id, path FROM attachments", null)) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(1)).exists()) {
                    paths.add(cursor.getString(1));
                } else {
                    db.delete("attachments", "id = ?", new String[] { String.valueOf(cursor.getLong(0)) });
                }
            }
        }
        File[] files = getFolder().listFiles();
        // listFiles returns null when the folder cannot be listed, and the loop condition treats
        // that as empty.
        for (int i = 0; files != null && i < files.length; i++) {
            if (!paths.contains(files[i].getAbsolutePath())) {
                files[i].delete();
            }
        }
    }
}
