package com.zenmevia.android.tablet.attachments;

/**
 * The kinds of attachment the user can add; the id is the request code of the picker.
 */
public enum AttachmentType {
    IMAGE(1), TAKE_PHOTO(2), MISC_FILE(3);

    public final int id;

    AttachmentType(int id) {
        this.id = id;
    }

    public static AttachmentType from(int id) {
        for (AttachmentType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("no attachment type " + id);
    }
}
