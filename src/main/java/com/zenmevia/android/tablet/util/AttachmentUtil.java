package com.zenmevia.android.tablet.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.attachments.AttachmentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picking attachments: a picture, a photo taken now, or any file.
 */
public class AttachmentUtil {

    /**
     * Opens the picker or the camera; the result comes to the activity under the type's id.
     */
    public static void addNewAttachment(Activity activity, AttachmentType type) {
        Intent intent;
        if (type == AttachmentType.TAKE_PHOTO) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type == AttachmentType.IMAGE ? "image/*" : "*/*");
        }
        activity.startActivityForResult(intent, type.id);
    }

    /**
     * The picked file; a photo comes as a small picture, which is saved to a file first. Null when
     * the result holds nothing.
     */
    public static Uri getAttachmentUriFromIntent(AttachmentType type, Intent intent) {
        if (intent == null) {
            return null;
        }
        if (type == AttachmentType.TAKE_PHOTO && intent.getData() == null && intent.getExtras() != null) {
            Bitmap photo = (Bitmap) intent.getExtras().get("data");
            if (photo == null) {
                return null;
            }
            File file = new File(App.getContext().getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                App.error("failed to save the photo", e);
                return null;
            }
            return Uri.fromFile(file);
        }
        return intent.getData();
    }
}
