package com.zenmevia.android.tablet.dialog;

import android.graphics.drawable.Drawable;

/**
 * A row of the contact sheet: ids from 0 up are member rows; -1 adds members, -2 invites, -3 calls.
 */
public class MenuItem {
    public int id;
    public String msisdn;
    public Drawable icon;
    public CharSequence text;
    public boolean isContact;
}
