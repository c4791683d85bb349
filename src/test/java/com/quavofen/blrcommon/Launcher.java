/*
 * Drives the whole app on Robolectric the way a device would. It sets up storage, the battery
 * broadcast and the network from system properties, starts MainActivity, and then steps the main
 * looper in time with the real clock. Each time a new dialog appears, it prints the dialog's texts
 * and a summary of the repair screen, saves a screenshot, and taps the next button named in the
 * taps list. It stops at the stats screen, when a new dialog appears and no taps are left, or when
 * the named button is not in the dialog.
 */
package com.quavofen.blrcommon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mocamocaapps.advancedbatteryliferepair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start: runs the app as a device would, in real time. It is no test (its name matches no
 * Surefire pattern) and runs only as {@code mvn -q test -Dtest=Launcher}; the README lists its
 * properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Each loop step sleeps this long in real time and advances the looper by the same amount, so
     * looper time keeps pace with worker threads that sleep in real time.
     */
    static final long STEP_MS = 20;

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage", "device")).getAbsoluteFile();
        File shots = new File(System.getProperty("screenshots", "target/screenshots"));
        storage.mkdirs();
        shots.mkdirs();
        // MainActivity's hidden folders resolve under this directory, so saved state there carries
        // over from one run to the next.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The defaults 4200 and 305 show as 4.20 V and 30.5 degrees; the broadcast is sticky, so
        // BatteryInfoReader picks it up later.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, Integer.getInteger("voltage", 4200))
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.getInteger("temperature", 305)));
        if ("off".equals(System.getProperty("network"))) {
            // With network=off there is no active network, which NetworkUtils reports as no
            // connection.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        String taps = System.getProperty("taps", "");
        // An empty property must give an empty list: splitting "" yields one empty name, which
        // would look for a button with no text.
        Deque<String> left = new ArrayDeque<>(taps.isEmpty() ? Arrays.asList() : Arrays.asList(taps.split(",")));

        // setup() runs create, start, postCreate, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog handled = null;
        int shot = 0;
        while (true) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            // The run ends as soon as the stats fragment fills the container.
            if (activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof StatsFragment) {
                System.out.println("stats screen opened");
                return;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) {
                continue;
            }
            // Each dialog is reported only once; later steps on the same dialog only retry the
            // tap.
            if (dialog != handled) {
                handled = dialog;
                System.out.println("dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString().split("\n")));
                System.out.println("screen: " + screen(activity));
                // Screenshots are numbered from 01.png in the order the dialogs appear.
                File file = new File(shots, String.format("%02d.png", ++shot));
                screenshot(activity, dialog, file);
                System.out.println("screenshot: " + file);
                // With no taps left, the run stops at this dialog after recording it.
                if (left.isEmpty()) {
                    return;
                }
            }
            Button button = button(dialog, left.peek());
            if (button == null) {
                System.out.println("no button \"" + left.peek() + "\" in this dialog");
                return;
            }
            // A disabled button is tapped once it is enabled.
            if (button.isEnabled()) {
                System.out.println("tap: " + left.pop());
                button.performClick();
            }
        }
    }

    static Button button(AlertDialog dialog, String text) {
        // Only visible standard buttons count, and the text match ignores case, so taps=ok finds
        // an OK button.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().equalsIgnoreCase(text)) {
                return button;
            }
        }
        return null;
    }

    static StringBuilder texts(View view, StringBuilder out) {
        // A view that is GONE or INVISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Walks depth-first and writes one line per non-empty text; run() joins the lines with
            // " | ".
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static String screen(MainActivity activity) {
        TextView voltage = activity.findViewById(R.id.voltageValueTextView);
        if (voltage == null) {
            return "no repair screen";
        }
        TextView temperature = activity.findViewById(R.id.tempValueTextView);
        at.grabner.circleprogress.CircleProgressView progress = activity.findViewById(R.id.circleView);
        GridLayoutForceSizeCells grid = activity.findViewById(R.id.cellsGrid);
        // TreeMap keeps the looks sorted and merge counts them, which gives text such as {ok=11,
        // unchecked=1}.
        Map<String, Integer> looks = new TreeMap<>();
        for (View cell : grid.cellViews) {
            looks.merge(look(cell), 1, Integer::sum);
        }
        return "voltage " + voltage.getText() + ", temperature " + temperature.getText()
                + ", progress " + Math.round(progress.getValue()) + ", cells " + looks;
    }

    static String look(View cell) {
        int id = shadowOf(cell.getBackground()).getCreatedFromResId();
        // Any other drawable, the unchecked one included, reads as unchecked.
        return id == R.drawable.ok_block_shape_new ? "ok"
                : id == R.drawable.low_block_shape_new ? "low charge"
                : id == R.drawable.inactive_block_shape_new ? "inactive"
                : id == R.drawable.checking_block_shape ? "checking" : "unchecked";
    }

    static void screenshot(MainActivity activity, AlertDialog dialog, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        View top = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dims the screen behind the dialog with black at alpha 0x80 out of 0xFF, about half.
        canvas.drawColor(Color.argb(0x80, 0, 0, 0));
        // Centres the dialog: a 1080 px wide screen and a 900 px wide dialog shift it right by 90
        // px.
        canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
        top.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
