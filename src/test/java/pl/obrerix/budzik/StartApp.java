/*
 * Looks up the launcher activity through the package manager instead of naming a class, so it
 * follows whatever the manifest declares. It then runs the main looper until a dialog shows or the
 * wait ends, prints the visible texts and renders the decor view into a PNG. Native graphics mode
 * and the fixed qualifiers give real pixels at a fixed screen size.
 */
package pl.obrerix.budzik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does (README: mvn -q test -Dtest=StartApp): resolves the
 * manifest's MAIN/LAUNCHER activity, starts it, gives the silent update check up to five seconds,
 * prints the texts on screen and of a dialog it shows, and writes target/screens/main.png.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app; get(0) throws if the manifest declares no
        // launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        // At most 100 rounds of 50 ms, about five seconds. Sleeping lets background work progress,
        // idle runs what it posted to the main thread, and the loop ends as soon as a dialog is
        // showing.
        for (int i = 0; i < 100 && !showing(ShadowAlertDialog.getLatestAlertDialog()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Started " + info.activityInfo.name + ":");
        for (String text : Screens.texts(activity)) System.out.println("  " + text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (showing(dialog)) {
            System.out.println("Dialog:");
            for (TextView view : Screens.views(dialog.getWindow().getDecorView(), TextView.class)) {
                // Skips hidden and empty views; the replace indents each extra line of multi-line
                // texts.
                if (!view.isShown() || view.getText().length() == 0) continue;
                System.out.println("  " + view.getText().toString().replace("\n", "\n  "));
            }
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view laid out by setup(); with w411dp at xxhdpi (density
        // 3) it is 1233 px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // Creates target/screens on the first run so the output stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static boolean showing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }
}
