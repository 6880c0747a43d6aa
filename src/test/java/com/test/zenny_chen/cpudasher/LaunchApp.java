/*
 * Drives the app without a device. It starts the launcher activity, prints the visible text of its
 * views, and saves a PNG of the window. Then it taps each label given in the taps property and
 * shows each activity that a tap starts. The static helpers launchIntent, start and rowText are
 * shared with the other test classes. They bring an activity to a focused, laid-out state and read
 * adapter rows without depending on which rows are on screen.
 */
package com.test.zenny_chen.cpudasher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * The app's start here, where Robolectric stands in for the phone: it starts the manifest's
 * MAIN/LAUNCHER activity, gives its window focus, prints what the screen shows and saves it as a
 * PNG under target/. -Dtaps="label,label" taps views by their text, one after another, and each
 * activity that a tap starts is shown the same way. Run it with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Numbers the saved screens in the order they are shown, such as screen-1-MainActivity.png.
     * The count is per test instance, so every run starts at 1.
     */
    private int screens;

    /** The intent of the manifest's MAIN/LAUNCHER activity. */
    static Intent launchIntent() {
        final Context context = RuntimeEnvironment.getApplication();
        // Returns null if the manifest has no launcher activity, and callers then fail on
        // getComponent.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts an activity as the phone does: set up, laid out, then given window focus. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through its lifecycle until it is visible.
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling runs the layout and other posted work before focus is given. The second idle lets
        // work posted on the focus change finish before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        final T activity = controller.windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launch() throws Exception {
        Activity activity = show(launchIntent());

        // With no taps property, "" splits to [""] and that entry is skipped. Labels are trimmed,
        // so "A, B" works, but no label can contain a comma.
        for(String label : System.getProperty("taps", "").split(",")) {
            if(label.trim().isEmpty())
                continue;
            System.out.println("> tap " + label.trim());
            // Searches the whole decor view depth first, and the first view whose text matches
            // wins.
            if(!tap(activity.getWindow().getDecorView(), label.trim()))
                throw new AssertionError("nothing shows " + label.trim());
            shadowOf(Looper.getMainLooper()).idle();
            // Takes at most one started activity per tap. If nothing started, the next tap
            // searches the same activity.
            final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if(started != null)
                activity = show(started);
        }
    }

    private Activity show(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the started component is not an Activity.
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = start(type, intent);

        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        // Prints only the content area, not the title bar.
        print(activity.getWindow().findViewById(android.R.id.content));

        final View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on start having laid the
        // window out.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream creates no folders, so target/ must already exist.
        final String file = "target/screen-" + (++screens) + "-" + type.getSimpleName() + ".png";
        try(FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
        return activity;
    }

    private static void print(View view) {
        // Hidden and gone subtrees are skipped whole.
        if(view.getVisibility() != View.VISIBLE)
            return;
        // AdapterView is checked before ViewGroup because its children are only the rows on
        // screen. Reading through the adapter prints every row. A Button is a TextView, so it
        // prints its label.
        if(view instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view;
            for(int i = 0; i < list.getCount(); i++)
                System.out.println("  " + rowText(list, i));
        } else if(view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }

    static String rowText(AdapterView<?> list, int position) {
        // Builds a fresh row with no recycled view. Rows that are not a TextView fall back to the
        // item's toString.
        final View row = list.getAdapter().getView(position, null, list);
        return row instanceof TextView ? ((TextView) row).getText().toString() : String.valueOf(list.getItemAtPosition(position));
    }

    private static boolean tap(View view, String label) {
        if(view instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view;
            for(int i = 0; i < list.getCount(); i++) {
                // Matches the row text exactly, so case and spacing count. Views nested inside
                // rows are never searched.
                if(rowText(list, i).equals(label))
                    return list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        } else if(view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            // performClick returns false when the view has no click listener, so the parent keeps
            // searching its remaining children.
            return view.performClick();
        } else if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Stops at the first child subtree that handled the tap.
                if(tap(((ViewGroup) view).getChildAt(i), label))
                    return true;
            }
        }
        return false;
    }
}
