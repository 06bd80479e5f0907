/*
 * Stores the phone's address book on the tablet in two tables, contacts and their numbers, linked
 * by contact id. setContacts replaces everything in one transaction. getContacts rebuilds Contact
 * objects by first reading every contact and then attaching numbers to them. Both go through one
 * lazily created helper shared by the static calls.
 */
package com.zenmevia.android.tablet.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.data.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's address book as last loaded, kept on this tablet between runs.
 */
public class ContactsDb extends SQLiteOpenHelper {

    private static ContactsDb instance;

    private ContactsDb(Context context) {
        super(context, "contacts.db", null, 1);
    }

    private static synchronized SQLiteDatabase database() {
        if (instance == null) {
            instance = new ContactsDb(App.getContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY, name TEXT)");
        // numbers has no key of its own. Its rows belong to a contact only through contact_id, and
        // a contact may have any number of them.
        db.execSQL("CREATE TABLE numbers (contact_id INTEGER, msisdn TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All contacts in a new list; blocks.
     */
    public static List<Contact> getContacts() {
        // LinkedHashMap keeps the id order of the first query for the returned list, while letting
        // the second query find each contact by id.
        Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
        SQLiteDatabase db = database();
        try (Cursor cursor = db.rawQuery("SELECT id, name FROM contacts ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                contacts.put(cursor.getInt(0), new Contact(cursor.getInt(0), cursor.getString(1)));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT contact_id, msisdn, type FROM numbers", null)) {
            while (cursor.moveToNext()) {
                Contact contact = contacts.get(cursor.getInt(0));
                // Numbers whose contact_id has no contact row are skipped.
                if (contact != null) {
                    // addMsisdn normalizes the number again, and a null type from the column is
                    // not stored, as in Contact.fromJson.
                    contact.addMsisdn(cursor.getString(1), cursor.getString(2));
                }
            }
        }
        return new ArrayList<Contact>(contacts.values());
    }

    /**
     * Replaces all contacts.
     */
    public static void setContacts(List<Contact> contacts) {
        SQLiteDatabase db = database();
        // One transaction: a failure before setTransactionSuccessful rolls back the deletes too,
        // so the previous address book stays in place.
        db.beginTransaction();
        try {
            db.delete("numbers", null, null);
            db.delete("contacts", null, null);
            for (Contact contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("id", contact.getId());
                values.put("name", contact.getName());
                db.insert("contacts", null, values);
                for (String msisdn : contact.getMsisdns()) {
                    ContentValues number = new ContentValues();
                    number.put("contact_id", contact.getId());
                    number.put("msisdn", msisdn);
                    // getMsisdnType normalizes its argument, so an already normalized number finds
                    // the type stored under it. A number added without a type stores null.
                    number.put("type", contact.getMsisdnType(msisdn));
                    db.insert("numbers", null, number);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
