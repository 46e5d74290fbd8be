package pl.obrerix.budzik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and taps the views that the screens build in code.
 */
public final class Screens {
    private Screens() {
    }

    /** The texts shown on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> result = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) result.add(view.getText().toString());
        }
        return result;
    }

    /** The first shown view of the given type whose text starts with the given text. */
    public static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
        for (T view : views(activity.getWindow().getDecorView(), type)) {
            if (view.isShown() && view.getText().toString().startsWith(text)) return view;
        }
        throw new AssertionError("No \"" + text + "\" in " + texts(activity));
    }

    public static void tap(Activity activity, String text) {
        find(activity, TextView.class, text).performClick();
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) result.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) result.addAll(views(group.getChildAt(i), type));
        }
        return result;
    }
}
