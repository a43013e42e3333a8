/*
 * Builds MainActivity under Robolectric with notifications switched off first, so startup runs as
 * it would before the user allows them. It then prints the decor view tree and draws the decor
 * view into one bitmap. Each dialog that is still showing is drawn centred on top of it, and its
 * title and buttons are printed when it is an AlertDialog. The combined image is saved as a
 * lossless PNG.
 */
package com.pelmeto.internethospital_rn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the manifest's MainApplication, then MainActivity
 * through create, start and resume. Prints what the screen shows and writes target/app-start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // 与 Android 13 及以上新装时一样：用户同意前不能发通知
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is laid
        // out and has a size before it is measured for the bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        // The bitmap is sized from the laid-out decor view; a zero width or height here would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are printed and drawn over the screen.
            if (!dialog.isShowing()) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            System.out.println("dialog " + dialog.getClass().getName());
            if (dialog instanceof AlertDialog) {
                System.out.println("  title: " + shadowOf((AlertDialog) dialog).getTitle());
                // Both the negative and the positive button are read, so the loop expects the
                // dialog to have both.
                for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    System.out.println("  button: " + button.getText());
                }
            }
            // save and restore bracket the translation, so each dialog is offset from the screen
            // origin rather than from the previous dialog. Example: a 1080x1920 screen and a
            // 900x600 dialog give a translation of (90, 660).
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/app-start.png");
    }

    /**
     * Walks the tree depth first, one class name per line, adding two spaces of indent per level;
     * a ReactRootView line also carries its JS module name.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getName();
        if (view instanceof com.facebook.react.ReactRootView) {
            line += " component=" + ((com.facebook.react.ReactRootView) view).getJSModuleName();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
