package com.zenmevia.android.tablet.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.data.Contact;
import com.zenmevia.android.tablet.db.ContactsDb;
import com.zenmevia.android.tablet.i18n.I18n;
import com.zenmevia.android.tablet.net.api.ApiClient;
import com.zenmevia.android.tablet.net.api.ApiResponse;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's address book by number, the friends (numbers that use the app themselves) and the
 * contact pictures loaded so far. The contacts are kept in ContactsDb between runs. Changes are
 * announced with CONTACTS_UPDATED.
 */
public class ContactsCache {

    public static final String CONTACTS_UPDATED = "com.zenmevia.android.tablet.CONTACTS_UPDATED";

    /**
     * Gets a contact's picture.
     */
    public interface AvatarCallback {
        void onAvatarRetrieved(Bitmap avatar);
    }

    private static ContactsCache instance;

    private final Map<String, Contact> contacts = new HashMap<String, Contact>();
    private final List<String> friends = new ArrayList<String>();
    private final Map<Integer, Bitmap> avatars = new HashMap<Integer, Bitmap>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ContactsCache() {
        setContacts(ContactsDb.getContacts());
    }

    public static synchronized ContactsCache getInstance() {
        if (instance == null) {
            instance = new ContactsCache();
        }
        return instance;
    }

    public synchronized Contact getContact(String msisdn) {
        return contacts.get(I18n.normalizeMsisdn(msisdn));
    }

    public synchronized List<String> getFriends() {
        return new ArrayList<String>(friends);
    }

    public synchronized boolean isFriend(String msisdn) {
        return friends.contains(I18n.normalizeMsisdn(msisdn));
    }

    /**
     * Loads the address book from the phone and keeps it; blocks.
     */
    public void updateContacts() {
        ApiResponse response = ApiClient.postAuthenticated("contacts/get", new JSONObject());
        if (response.isOk()) {
            JSONArray array = response.getData().optJSONArray("contacts");
            List<Contact> loaded = new ArrayList<Contact>();
            for (int i = 0; array != null && i < array.length(); i++) {
                loaded.add(Contact.fromJson(array.optJSONObject(i)));
            }
            ContactsDb.setContacts(loaded);
            setContacts(loaded);
            Broadcasts.send(CONTACTS_UPDATED);
        }
    }

    /**
     * Loads the friends; blocks.
     */
    public void updateFriends() {
        ApiResponse response = ApiClient.postAuthenticated("friends/get", new JSONObject());
        if (response.isOk()) {
            JSONArray array = response.getData().optJSONArray("friends");
            synchronized (this) {
                friends.clear();
                for (int i = 0; array != null && i < array.length(); i++) {
                    friends.add(I18n.normalizeMsisdn(array.optString(i)));
                }
            }
            Broadcasts.send(CONTACTS_UPDATED);
        }
    }

    /**
     * Shows the contact's picture in the view: a letter avatar until the picture is loaded. The view
     * is tagged with the contact, so a recycled view shows no late picture of another contact.
     */
    public void setAvatarImage(final Contact contact, final ImageView imageView, final boolean rounded) {
        imageView.setTag(contact);
        Bitmap avatar;
        synchronized (this) {
            avatar = avatars.get(contact.getId());
        }
        if (avatar != null) {
            show(imageView, avatar, rounded);
            return;
        }
        String msisdn = contact.getMsisdns().isEmpty() ? "" : contact.getMsisdns().get(0);
        show(imageView, ColoredAvatarUtil.create(imageView.getContext(), contact.getName(),
                I18n.normalizeMsisdnApi(msisdn)), rounded);
        retrieveExistingAvatarImage(contact, imageView, bitmap -> show(imageView, bitmap, rounded));
    }

    /**
     * Hands the contact's picture to the callback on the main thread: at once when it is loaded
     * already, else after loading it, and not at all when the contact has none or the view shows
     * another contact by then.
     */
    public void retrieveExistingAvatarImage(final Contact contact, final ImageView imageView,
            final AvatarCallback callback) {
        Bitmap avatar;
        synchronized (this) {
            avatar = avatars.get(contact.getId());
        }
        if (avatar != null) {
            callback.onAvatarRetrieved(avatar);
            return;
        }
        imageView.setTag(contact);
        new Thread() {
            @Override
            public void run() {
                final Bitmap loaded = loadAvatar(contact);
                if (loaded != null) {
                    mainHandler.post(() -> {
                        if (imageView.getTag() == contact) {
                            callback.onAvatarRetrieved(loaded);
                        }
                    });
                }
            }
        }.start();
    }

    public synchronized void clear() {
        contacts.clear();
        friends.clear();
        avatars.clear();
    }

    private Bitmap loadAvatar(Contact contact) {
        if (contact.getMsisdns().isEmpty()) {
            return null;
        }
        ApiResponse response = ApiClient.postAuthenticated("contact/avatar",
                ApiClient.json("msisdn", contact.getMsisdns().get(0)));
        if (!response.isOk()) {
            return null;
        }
        byte[] png = Base64.decode(response.getData().optString("image"), Base64.DEFAULT);
        Bitmap avatar = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (avatar != null) {
            synchronized (this) {
                avatars.put(contact.getId(), avatar);
            }
        }
        return avatar;
    }

    private synchronized void setContacts(List<Contact> list) {
        contacts.clear();
        for (Contact contact : list) {
            for (String msisdn : contact.getMsisdns()) {
                contacts.put(msisdn, contact);
            }
        }
    }

    private static void show(ImageView imageView, Bitmap bitmap, boolean rounded) {
        if (rounded) {
            imageView.setImageDrawable(new RoundedAvatarDrawable(bitmap));
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
