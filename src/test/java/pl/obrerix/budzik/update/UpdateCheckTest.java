/*
 * Runs the update check from MainActivity's version link through the announcement, the download
 * and the start of the installer. start copies the packaged app to a temp file, serves it under a
 * chosen version code and points the app at the server through a system property before the
 * activity starts; tearDown undoes all three. Results arrive from other threads, so await polls a
 * condition while idling the main looper. The tests cover a newer version reaching
 * ACTION_INSTALL_PACKAGE, a corrupted download ending in an error toast, and the same version
 * giving the up-to-date toast.
 */
package pl.obrerix.budzik.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.ui.MainActivity;
import update.UpdateServer;

/** Through MainActivity's version link, with the update server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private UpdateServer server;
    private Path apk;
    private MainActivity activity;

    /** Serves a copy of the packaged app as the given version and starts the app. */
    private void start(int versionCode) throws Exception {
        // Each test serves its own temp copy, so it can change the bytes without touching the
        // build output; tearDown deletes the copy.
        apk = Files.createTempFile("budzik", ".apk");
        Files.copy(Path.of("target/budzik.ap_"), apk, StandardCopyOption.REPLACE_EXISTING);
        server = UpdateServer.start(apk, versionCode, "1.9", 0);
        // The property is set before the activity is built, so even the check that runs on start
        // goes to this server.
        System.setProperty("budzik.update.url", server.versionUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Each step is guarded so that a failure partway through start still leaves no property,
        // server or file behind.
        System.clearProperty("budzik.update.url");
        if (server != null) server.stop();
        if (apk != null) Files.delete(apk);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times, 20 ms apart, about 10 s in all. Idling between tries lets results
        // posted from background threads run on the main thread. The final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the version link and waits for the dialog that follows the given one. */
    private AlertDialog checkByLink(AlertDialog previous) throws InterruptedException {
        Screens.tap(activity, "v1.8");
        assertEquals("Sprawdzanie aktualizacji…", ShadowToast.getTextOfLatestToast());
        // Compares by reference with the earlier dialog, so a new dialog is detected even when its
        // text repeats.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOpensTheDialogAndUpdateEndsInTheInstaller() throws Exception {
        start(11);
        // A dialog appears after start with no tap, from the check the activity runs on its own.
        // It is kept so the linked check can wait for the next dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog silent = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog dialog = checkByLink(silent);
        assertEquals("Nowa wersja Budzika jest gotowa do instalacji.\n\nNowa wersja: 1.9",
                shadowOf(dialog).getMessage().toString());

        // With installs from unknown sources refused, the update button leads to a permission
        // dialog, and its positive button opens the system page for that setting.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zezwól na instalowanie aktualizacji", shadowOf(permission).getTitle().toString());
        permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With installs allowed, the same dialog's button downloads the file into the cache and
        // starts the installer on a FileProvider content URI named after version code 11.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://pl.obrerix.budzik.fileprovider/updates/budzik-update-11.apk", install.getDataString());
        // The cached file must match the served bytes exactly.
        assertArrayEquals(Files.readAllBytes(apk),
                Files.readAllBytes(new File(activity.getCacheDir(), "budzik-update-11.apk").toPath()));
    }

    @Test
    public void fileThatDoesNotMatchTheAnnouncedChecksumEndsInTheErrorToast() throws Exception {
        start(11);
        byte[] changed = Files.readAllBytes(apk);
        // One bit in the middle is flipped after the server was started with the file, so the
        // bytes served no longer match the checksum the app checks against. The expected toast
        // reports exactly that mismatch.
        changed[changed.length / 2] ^= 1;
        Files.write(apk, changed);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = checkByLink(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String error = "Nie udało się pobrać aktualizacji: Suma kontrolna pobranego APK jest niezgodna.";
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // No installer is started, and the rejected download is not left in the cache.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getCacheDir(), "budzik-update-11.apk").exists());
    }

    @Test
    public void sameVersionSaysItIsTheNewest() throws Exception {
        // Serving code 10 gives the up-to-date toast, where 11 gave the dialog.
        // getLatestAlertDialog stays null, so the check on start showed no dialog either.
        start(10);
        Screens.tap(activity, "v1.8");
        await(() -> "Masz najnowszą wersję aplikacji.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
