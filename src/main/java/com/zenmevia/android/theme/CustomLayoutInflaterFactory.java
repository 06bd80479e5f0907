/*
 * Styles views as they are inflated by copying colors and selectors from the context's theme and
 * the view's XML attributes onto them. onCreateView asks the AppCompat delegate to create each
 * view, falls back to loading the class by reflection, and then calls the matching static apply
 * overloads based on the view's type. The static initializer reads attribute index arrays and
 * indexes once from the framework's internal styleable class, leaving a field null when a lookup
 * fails. Each apply method checks the fields it needs and does nothing when they are missing. The
 * apply methods are public, so they can also be called on views that were created elsewhere.
 */
package com.zenmevia.android.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.theme.view.MaterialButton;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.apache.log4j.Logger;

/**
 * This class is used to style inflated TextViews and other views with the colors of the context's theme.
 */
public class CustomLayoutInflaterFactory implements LayoutInflater.Factory2 {
    /**
     * The delegate is consulted first for every view, so AppCompat's own view substitutions happen
     * before any styling.
     */
    public CustomLayoutInflaterFactory(AppCompatDelegate appCompatDelegate) {
        this.appCompatDelegate = appCompatDelegate;
    }

    private AppCompatDelegate appCompatDelegate;

    /**
     * The (Context, AttributeSet) constructor that inflation uses for views declared in XML.
     */
    private static final Class<?>[] constructorSignature = new Class[] { Context.class, AttributeSet.class };

    private static Logger logger = Logger.getLogger(CustomLayoutInflaterFactory.class);

    /**
     * Styleable attribute arrays passed to obtainStyledAttributes; the Integer fields below are
     * attribute indexes compared against TypedArray.getIndex, with null meaning the lookup failed.
     */
    private static int[] textView;
    private static int[] textViewAppearance;
    private static int[] textAppearance;
    private static int[] toolbar;
    private static int[] compoundButton;
    private static int[] absListView;
    private static int[] autoCompleteTextView;
    private static Integer textView_textColor;
    private static Integer textView_textColorHint;
    private static Integer textView_textColorLink;
    private static Integer textViewAppearance_textAppearance;
    private static Integer textAppearance_textColor;
    private static Integer textAppearance_textColorHint;
    private static Integer textAppearance_textColorLink;
    private static Integer toolbar_titleTextColor;
    private static Integer toolbar_subtitleTextColor;
    private static Integer compoundButton_buttonTint;
    private static Integer absListView_listSelector;
    private static Integer autoCompleteTextView_dropDownSelector;

    /**
     * Resource ids of two framework text appearances, found by name at runtime and cached in
     * static fields shared by all instances. Once set, later views are matched by a plain id
     * comparison instead of a getResourceName string comparison.
     */
    private static Integer textAppearance_Material_ListItem;
    private static Integer textAppearance_Material_Subhead;

    static {
        try {
            // If this class cannot be loaded, the catch below logs the error and every field stays
            // null, including toolbar; in that case every apply method is a no-op.
            Class<?> r = Class.forName("com.android.internal.R$styleable");
            textView = getIntArrayField(r, "TextView");
            textViewAppearance = getIntArrayField(r, "TextViewAppearance");
            textAppearance = getIntArrayField(r, "TextAppearance");
            // The Toolbar array and its indexes come from the compile-time R rather than from
            // reflection.
            toolbar = R.styleable.Toolbar;
            compoundButton = getIntArrayField(r, "CompoundButton");
            absListView = getIntArrayField(r, "AbsListView");
            autoCompleteTextView = getIntArrayField(r, "AutoCompleteTextView");
            textView_textColor = getIntField(r, "TextView_textColor");
            textView_textColorHint = getIntField(r, "TextView_textColorHint");
            textView_textColorLink = getIntField(r, "TextView_textColorLink");
            textViewAppearance_textAppearance = getIntField(r, "TextViewAppearance_textAppearance");
            // The text appearance color indexes are looked up only when the array and index needed
            // to reach a text appearance exist; apply(TextView) requires all five before using
            // them.
            if (textViewAppearance != null && textViewAppearance_textAppearance != null) {
                textAppearance_textColor = getIntField(r, "TextAppearance_textColor");
                textAppearance_textColorHint = getIntField(r, "TextAppearance_textColorHint");
                textAppearance_textColorLink = getIntField(r, "TextAppearance_textColorLink");
            }
            if (toolbar != null) {
                toolbar_titleTextColor = R.styleable.Toolbar_titleTextColor;
                toolbar_subtitleTextColor = R.styleable.Toolbar_subtitleTextColor;
            }
            if (compoundButton != null) {
                compoundButton_buttonTint = getIntField(r, "CompoundButton_buttonTint");
            }
            absListView_listSelector = getIntField(r, "AbsListView_listSelector");
            autoCompleteTextView_dropDownSelector = getIntField(r, "AutoCompleteTextView_dropDownSelector");
        } catch (Exception e) {
            Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable initialize", e);
        }
    }

    /**
     * Works in two passes that call the same setters, first for the text appearance and then for
     * attributes set on the view itself. Because the second pass runs later, a color set directly
     * on the view overrides one from its appearance.
     */
    public static void apply(TextView textView, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        if (CustomLayoutInflaterFactory.textViewAppearance != null && textViewAppearance_textAppearance != null
                && textAppearance_textColor != null && textAppearance_textColorHint != null && textAppearance_textColorLink != null) {
            try {
                // textViewStyle serves as the default style; -1 means that no text appearance is
                // set.
                TypedArray a2 = theme.obtainStyledAttributes(attrs, textViewAppearance, android.R.attr.textViewStyle, 0);
                int textAppearanceId = a2.getResourceId(textViewAppearance_textAppearance, -1);
                a2.recycle();
                TypedArray a = null;
                if (textAppearanceId != -1) {
                    // Example: if the appearance resolves to the framework ListItem style, its id
                    // is cached and the local TextAppearance_Large style is read instead; Subhead
                    // maps to TextAppearance_Medium, and any other id is read as is.
                    if (textAppearance_Material_ListItem == null
                            && context.getResources().getResourceName(textAppearanceId).equals("android:style/TextAppearance.Material.ListItem")) {
                        textAppearance_Material_ListItem = textAppearanceId;
                    }

                    if (textAppearance_Material_Subhead == null
                            && context.getResources().getResourceName(textAppearanceId).equals("android:style/TextAppearance.Material.Subhead")) {
                        textAppearance_Material_Subhead = textAppearanceId;
                    }

                    if (textAppearance_Material_ListItem != null && textAppearanceId == textAppearance_Material_ListItem) {
                        a = theme.obtainStyledAttributes(R.style.TextAppearance_Large, textAppearance);
                    } else if (textAppearance_Material_Subhead != null && textAppearanceId == textAppearance_Material_Subhead) {
                        a = theme.obtainStyledAttributes(R.style.TextAppearance_Medium, textAppearance);
                    } else {
                        a = theme.obtainStyledAttributes(textAppearanceId, textAppearance);
                    }
                }
                // This pass applies only resource references; a literal color gives resource 0 and
                // is skipped here, unlike in the second pass.
                if (a != null) {
                    int count = a.getIndexCount();
                    for (int i = 0; i < count; i++) {
                        int attr = a.getIndex(i);
                        int resource = a.getResourceId(attr, 0);
                        if (resource != 0) {
                            if (attr == textAppearance_textColor) {
                                textView.setTextColor(context.getResources().getColorStateList(resource, null));
                            } else if (attr == textAppearance_textColorHint) {
                                textView.setHintTextColor(context.getResources().getColorStateList(resource, null));
                            } else if (attr == textAppearance_textColorLink) {
                                textView.setLinkTextColor(context.getResources().getColorStateList(resource, null));
                            }
                        }
                    }
                    a.recycle();
                }
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style TextViewAppearance", e);
            }
        }

        if (CustomLayoutInflaterFactory.textView != null) {
            try {
                // Second pass, over the view's own attributes, again with textViewStyle as the
                // default style.
                TypedArray a = theme.obtainStyledAttributes(attrs, CustomLayoutInflaterFactory.textView, android.R.attr.textViewStyle, 0);
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    int resource = a.getResourceId(attr, 0);
                    // Example: "@color/x" has a resource id and is loaded as a color state list,
                    // while a literal like "#ff0000" gives 0 and falls to the branches below,
                    // which read the color from the TypedArray itself.
                    if (resource != 0) {
                        if (attr == textView_textColor) {
                            textView.setTextColor(context.getResources().getColorStateList(resource, null));
                        } else if (attr == textView_textColorHint) {
                            textView.setHintTextColor(context.getResources().getColorStateList(resource, null));
                        } else if (attr == textView_textColorLink) {
                            textView.setLinkTextColor(context.getResources().getColorStateList(resource, null));
                        }
                    } else if (attr == textView_textColor) {
                        textView.setTextColor(a.getColorStateList(attr));
                    } else if (attr == textView_textColorHint) {
                        textView.setHintTextColor(a.getColorStateList(attr));
                    } else if (attr == textView_textColorLink) {
                        textView.setLinkTextColor(a.getColorStateList(attr));
                    }
                }
                a.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style TextView", e);
            }
        }
    }

    /**
     * Reads a public static int[] field and returns null on any failure. Failures are logged only
     * at trace level, so missing attributes stay silent in normal logs.
     */
    private static int[] getIntArrayField(Class<?> clazz, String name) {
        try {
            Field field = clazz.getField(name);
            return (int[]) field.get(clazz);
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace("unable to get field " + name + " for clazz " + clazz.getName(), e);
            }
        }
        return null;
    }

    /**
     * Returns an Integer so that null can mark a missing field; the value is unboxed from the
     * reflected object.
     */
    private static Integer getIntField(Class<?> clazz, String name) {
        try {
            Field field = clazz.getField(name);
            int value = (int) field.get(clazz);
            return value;
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace("unable to get field " + name + " for clazz " + clazz.getName(), e);
            }
        }
        return null;
    }

    /**
     * Tints the text cursor by reaching into private TextView and Editor fields. It loads the
     * cursor drawable twice, tints both copies with SRC_IN and stores them as the editor's cursor
     * drawables. Any failure is swallowed, so the view keeps its default cursor.
     */
    private static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Class<?> editorClass = editor.getClass();
            Field feditor = editorClass.getDeclaredField("mCursorDrawable");
            feditor.setAccessible(true);
            Drawable[] drawables = { editText.getContext().getResources().getDrawable(mCursorDrawableRes, null),
                    editText.getContext().getResources().getDrawable(mCursorDrawableRes, null) };
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            feditor.set(editor, drawables);
        } catch (Throwable t) {
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Delegates to the four-argument variant with no parent.
        return onCreateView(null, name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

        // Returns null when the delegate does not handle this name, which triggers the fallback
        // below.
        View view = appCompatDelegate.createView(parent, name, context, attrs);
        if (view == null) {
            // A name with a dot is treated as fully qualified; a bare name is looked up in
            // android.widget, so "Button" becomes "android.widget.Button".
            String prefix = "";
            if (name.contains(".")) {
                prefix = "";
            } else {
                prefix = "android.widget.";
            }

            try {
                Class<? extends View> viewClass = context.getClassLoader().loadClass(prefix + name).asSubclass(View.class);
                Constructor<? extends View> constructor = viewClass.getConstructor(constructorSignature);
                constructor.setAccessible(true);
                // On any failure view stays null, every instanceof check below fails, and null is
                // returned, so the inflater creates the view itself.
                view = constructor.newInstance(context, attrs);
            } catch (Exception e) {
            }
        }
        // SearchAutoComplete is checked first because it is also a TextView; it takes toolbar
        // title colors instead of text appearance colors. MaterialButton is excluded from text
        // styling.
        if (view instanceof SearchView.SearchAutoComplete) {
            apply((SearchView.SearchAutoComplete) view, context, attrs);
        } else if (view instanceof TextView && !(view instanceof MaterialButton)) {
            apply((TextView) view, context, attrs);
        }
        // These checks are independent ifs, so a view that matches several types gets each step; a
        // SearchAutoComplete, being an AutoCompleteTextView, also gets the drop-down selector.
        if (view instanceof AutoCompleteTextView) {
            apply((AutoCompleteTextView) view, context, attrs);
        }
        if (view instanceof Toolbar) {
            apply((Toolbar) view, context, attrs);
        }
        if (view instanceof CompoundButton) {
            apply((CompoundButton) view, context, attrs);
        }
        if (view instanceof AbsListView) {
            apply((AbsListView) view, context, attrs);
        }
        return view;
    }

    /**
     * Resolves Toolbar attributes with toolbarStyle as the default, so the search text and its
     * cursor take the toolbar title color. getColor on a state-list resource yields its default
     * color, and only resource references are applied.
     */
    public static void apply(SearchView.SearchAutoComplete textView, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        if (toolbar != null && toolbar_titleTextColor != null) {
            try {
                TypedArray a = theme.obtainStyledAttributes(attrs, toolbar, android.R.attr.toolbarStyle, 0);
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    int resource = a.getResourceId(attr, 0);
                    if (resource != 0) {
                        if (attr == toolbar_titleTextColor) {
                            textView.setTextColor(context.getResources().getColor(resource, null));
                            setCursorDrawableColor(textView, context.getResources().getColor(resource, null));
                        }
                    }
                }
                a.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style SearchAutoComplete", e);
            }
        }
    }

    /**
     * Reads both title and subtitle colors and requires both indexes before it runs; as above,
     * only resource references are applied.
     */
    public static void apply(Toolbar toolbarView, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        if (toolbar != null && toolbar_titleTextColor != null && toolbar_subtitleTextColor != null) {
            try {
                TypedArray a = theme.obtainStyledAttributes(attrs, toolbar, android.R.attr.toolbarStyle, 0);
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    int resource = a.getResourceId(attr, 0);
                    if (resource != 0) {
                        if (attr == toolbar_titleTextColor) {
                            toolbarView.setTitleTextColor(context.getResources().getColor(resource, null));
                        } else if (attr == toolbar_subtitleTextColor) {
                            toolbarView.setSubtitleTextColor(context.getResources().getColor(resource, null));
                        }
                    }
                }
                a.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style Toolbar", e);
            }
        }
    }

    /**
     * checkboxStyle is the default style for every CompoundButton here, so radio buttons and
     * switches resolve checkbox defaults too.
     */
    public static void apply(CompoundButton button, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        if (compoundButton != null && compoundButton_buttonTint != null) {
            try {
                TypedArray a = theme.obtainStyledAttributes(attrs, compoundButton, android.R.attr.checkboxStyle, 0);
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    int resource = a.getResourceId(attr, 0);
                    if (resource != 0) {
                        if (attr == compoundButton_buttonTint) {
                            button.setButtonTintList(context.getResources().getColorStateList(resource, null));
                        }
                    }
                }
                a.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style CompoundButton", e);
            }
        }
    }

    /**
     * Only a referenced drawable replaces the list selector; a missing attribute leaves the view's
     * own selector.
     */
    public static void apply(AbsListView listView, Context context, AttributeSet attrs) {
        if (absListView == null) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        try {
            TypedArray a = theme.obtainStyledAttributes(attrs, absListView, android.R.attr.listViewStyle, 0);
            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                int resource = a.getResourceId(attr, 0);
                if (resource != 0) {
                    if (attr == absListView_listSelector) {
                        listView.setSelector(context.getResources().getDrawable(resource, null));
                    }
                }
            }
            a.recycle();
        } catch (Exception e) {
            Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style AbsListView", e);
        }
    }

    /**
     * The popup is a private field of AutoCompleteTextView reached by reflection. If reading it
     * fails, the stack trace is printed and the attribute loop carries on.
     */
    public static void apply(AutoCompleteTextView textView, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        if (autoCompleteTextView != null && autoCompleteTextView_dropDownSelector != null) {
            try {
                TypedArray a = theme.obtainStyledAttributes(attrs, autoCompleteTextView, android.R.attr.autoCompleteTextViewStyle, 0);
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    int resource = a.getResourceId(attr, 0);
                    if (resource != 0) {
                        if (attr == autoCompleteTextView_dropDownSelector) {
                            try {
                                Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
                                popup.setAccessible(true);
                                ListPopupWindow p = (ListPopupWindow) popup.get(textView);
                                p.setListSelector(context.getResources().getDrawable(resource, null));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                a.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style AutoCompleteTextView", e);
            }
        }
    }
}
