/*
 * Opens the app's launcher screen in Robolectric with the app's services running, prints and draws
 * it, and with -Dtile opens the screen that tile leads to the same way. show() builds an activity,
 * lets ScreenTestSupport deliver its service starts, waits up to 3 seconds for images, then prints
 * the window's shown texts and writes a PNG. collect() walks the view tree depth-first; find() and
 * waiting() build on the same walk.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app: launches the manifest's launcher activity, prints the texts its window shows and
 * draws it into target/<Activity>.png. With -Dtile=<title>, taps that tile and shows the screen it
 * opens the same way. Run: mvn -q -B test -Dtest=StartApp [-Dtile="Canto Timbrado 2"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Static so the static show() can reach it; start() sets it before the first show().
     */
    private static ScreenTestSupport host;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host's part: services bound and started as the system would
        host = new ScreenTestSupport();
        Activity activity = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        String tile = System.getProperty("tile");
        if (tile == null) {
            return;
        }
        View view = find(activity.getWindow().getDecorView(), tile);
        if (view == null) {
            System.out.println("No tile named " + tile);
            return;
        }
        // The matched text is often not clickable itself, so the click goes to its nearest
        // clickable ancestor, such as the tile's row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The shadow records the started activity instead of launching it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Tapped " + tile + ": starts " + next.getComponent().getClassName());
        try {
            Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("(that screen is not in the build yet)");
            return;
        }
        show(next);
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Run after setup so services the screen started while being created are handled before
        // the screen is read.
        host.drive();
        View window = activity.getWindow().getDecorView();
        // let Glide and the rest finish loading (at most 3 s)
        for (int wait = 0; wait < 150 && waiting(window); wait++) {
            Thread.sleep(20);
            // Delivers posted main-thread callbacks, such as loaded images, between waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + type.getSimpleName());
        List<TextView> texts = new ArrayList<>();
        collect(window, texts);
        for (TextView text : texts) {
            System.out.println(text.getText());
        }
        // Uses the size the window got from layout.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String file = "target/" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(drawn into " + file + ")");
        return activity;
    }

    private static boolean waiting(View view) {
        // Any shown ImageView without a drawable means an image is still loading.
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() == null) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (waiting(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View view, List<TextView> texts) {
        // Keeps only shown views with text, in depth-first order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(view, texts);
        for (TextView textView : texts) {
            if (textView.getText().toString().equals(text)) {
                // Returns the first shown view whose text matches exactly; null when none does.
                return textView;
            }
        }
        return null;
    }
}
