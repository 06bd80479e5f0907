/*
 * Launches ConversationListActivity as the launcher would and follows it to the screen it hands
 * over to, then prints every visible text on that screen and writes a PNG of it. collectTexts
 * walks the view tree depth-first, so the printed texts follow layout order. The test fails only
 * when no visible text at all was found.
 */
package com.zenmevia.android.mirror.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmevia.android.tablet.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app from its launcher, as a new user sees it, against the stand-in
 * server. Prints the texts of the first screen and saves it as target/screenshots/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class LauncherScreenTest extends ServerTestCase {

    @Test
    public void showsTheFirstScreen() throws Exception {
        // setup() runs create, start and resume. Any activity the launcher started is recorded by
        // its shadow rather than run, which is why it is read back on the next line.
        Activity launcher = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = launcher;
        // If the launcher finished itself and started another activity, that activity is built
        // from the recorded intent, extras included, and becomes the screen. Otherwise the
        // launcher is the screen.
        if (launcher.isFinishing() && next != null) {
            // Class.forName with asSubclass turns the recorded component class name into a type
            // Robolectric can build.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // Runs the work still posted to the main looper so the screen has its content before texts
        // and pixels are read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder texts = new StringBuilder();
        // The decor view's root covers the whole window, so texts in toolbars and other window
        // parts are collected too.
        View root = screen.getWindow().getDecorView().getRootView();
        collectTexts(root, texts);
        System.out.println("First screen: " + screen.getClass().getSimpleName() + texts);

        // The bitmap takes the size of the laid-out root, which the @Config qualifiers fix, and
        // NATIVE graphics mode is needed for draw to produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/first-screen.png");
        // Creates target/screenshots on the first run; writing the file would fail without the
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        assertTrue(texts.length() > 0);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // INVISIBLE and GONE views return at once, so their whole subtree is skipped and only what
        // the user can see is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too and count when they hold text. Empty ones add
        // nothing, and each non-empty text goes on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
