package eu.veltero.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Works the started app the way a user does: clicks what shows a text, waits for the work that a
 * click starts, and tells what the screen shows.
 */
public final class Screen {
    /** How long a click waits for its view to show and be enabled. */
    private static final long CLICK_WAIT_MS = 5000;

    private Screen() {
    }

    /** Runs the main thread's work, its clock going on with real time, until the condition holds; false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the main thread and the background work that it waits for run for a while. */
    public static void settle(long ms) {
        waitUntil(() -> false, ms);
    }

    /**
     * Clicks the shown view whose text is the given one, in an open dialog or else on the activity,
     * waiting a few seconds, as a user does, for it to show and be enabled.
     */
    public static void click(Activity activity, String text) {
        View view = find(root(activity), text);
        long end = System.currentTimeMillis() + CLICK_WAIT_MS;
        while ((view == null || !view.isEnabled()) && System.currentTimeMillis() < end) {
            // A row below the end of a list is scrolled to, as a user does
            if (view == null) scrollLists(root(activity));
            settle(30);
            view = find(root(activity), text);
        }
        if (view == null) throw new AssertionError("Nothing shows '" + text + "':\n" + describe(activity));
        if (!view.isEnabled()) throw new AssertionError("'" + text + "' is disabled:\n" + describe(activity));
        // A touch on a text that takes no clicks goes to the row around it
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void scrollLists(View view) {
        if (!view.isShown()) return;
        if (view instanceof RecyclerView) view.scrollBy(0, view.getHeight() / 2);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scrollLists(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The shown view with that text, in an open dialog or else on the activity, or null. */
    public static View find(Activity activity, String text) {
        return find(root(activity), text);
    }

    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the screen shows: one line a shown text or image, then any open dialog and the latest message. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) out.append("-- message: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(" '").append(((TextView) view).getText()).append('\'');
            if (view instanceof Checkable && ((Checkable) view).isChecked()) out.append(" checked");
            if (!view.isEnabled()) out.append(" disabled");
            out.append('\n');
        } else if (view instanceof ImageView) {
            out.append("Image ").append(((ImageView) view).getDrawable() == null ? "empty" : "shown").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
