/*
 * Checks a remote JSON manifest for a newer build and, if the user accepts, downloads, verifies
 * and hands the APK to the system package installer. check runs fetchVersion on a background
 * thread, then returns to the UI thread to compare versionCode with BuildConfig.VERSION_CODE and
 * show showUpdateDialog. The dialog's positive button calls downloadAndInstall. That method reuses
 * a cached APK if it already passes verifyDownloadedApk; otherwise it downloads to a .tmp file,
 * verifies it, moves it into place and clears older cached updates before install runs. Both
 * network tasks share EXECUTOR, so a download waits behind any pending check.
 */
package pl.obrerix.budzik.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import pl.obrerix.budzik.BuildConfig;

public final class UpdateManager {

    private static final String VERSION_URL =
            "https://updates.example/downloads/budzik-wersja.json";
    /**
     * A single thread runs every check and download, one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private UpdateManager() {
    }

    /**
     * Turns the version label into an underlined, tappable link that starts an interactive check.
     * The label text is fixed here rather than read from BuildConfig.
     */
    public static void configureVersionLink(Activity activity, TextView version) {
        version.setText("v1.8");
        version.setPaintFlags(version.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        version.setContentDescription(
                "Wersja 1.8. Sprawdź aktualizacje");
        version.setOnClickListener(view -> check(activity, true));
    }

    /**
     * interactive decides whether the user sees the progress, up-to-date and failure toasts. A
     * non-interactive check stays silent unless a newer version exists, in which case the dialog
     * appears either way.
     */
    public static void check(Activity activity, boolean interactive) {
        if (interactive) {
            Toast.makeText(activity, "Sprawdzanie aktualizacji…", Toast.LENGTH_SHORT).show();
        }

        EXECUTOR.execute(() -> {
            try {
                VersionInfo info = fetchVersion();
                // Dialogs and toasts must run on the main thread, and the finishing check drops
                // the result so no dialog is attached to an activity that is closing.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) {
                        return;
                    }
                    // Only a strictly larger code counts as newer. For example, a manifest
                    // versionCode equal to the installed one falls through to the up-to-date
                    // branch.
                    if (info.versionCode() > BuildConfig.VERSION_CODE) {
                        showUpdateDialog(activity, info);
                    } else if (interactive) {
                        Toast.makeText(activity,
                                "Masz najnowszą wersję aplikacji.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception exception) {
                // Any failure, whether network, HTTP status or JSON parsing, is reported only to
                // interactive callers.
                if (interactive) {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Nie udało się sprawdzić aktualizacji.",
                            Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /**
     * versionCode and url are required, because getInt and getString throw when they are missing.
     * The other keys fall back to the defaults given here, so a missing sha256 becomes an empty
     * string and a missing rozmiar becomes 0, and verifyDownloadedApk treats both as no check.
     */
    private static VersionInfo fetchVersion() throws Exception {
        // The timestamp parameter bypasses intermediate caches. The budzik.update.url property,
        // when set, points the check at another server, such as the stand-in in stubs/.
        HttpURLConnection connection = openConnection(
                System.getProperty("budzik.update.url", VERSION_URL) + "?t=" + System.currentTimeMillis(),
                "application/json");
        try {
            // Any status other than 200 becomes an exception, which check turns into the failure
            // toast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            String body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                copy(input, bytes);
                // Decoding explicitly as UTF-8 keeps non-ASCII manifest text intact, whatever the
                // platform's default charset is.
                body = bytes.toString(StandardCharsets.UTF_8.name());
            }
            JSONObject json = new JSONObject(body);
            return new VersionInfo(
                    json.getInt("versionCode"),
                    json.optString("versionName", ""),
                    absoluteUrl(json.getString("url")),
                    json.optString("sha256", ""),
                    json.optLong("rozmiar", 0L),
                    json.optString("tytulAktualizacji", "Dostępna aktualizacja"),
                    json.optString("opisAktualizacji", "Dostępna jest nowa wersja aplikacji Budzik."),
                    json.optString("przyciskAktualizacji", "Aktualizuj"));
        } finally {
            // Runs even when the status check or JSON parsing throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Only configures the connection; the request is sent on the first getResponseCode call. The
     * timeouts are in milliseconds and the read timeout limits each wait for data, not the whole
     * transfer.
     */
    private static HttpURLConnection openConnection(String address, String accept) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Budzik33-Android/1.8");
        return connection;
    }

    private static String absoluteUrl(String value) {
        if (value.startsWith("https://") || value.startsWith("http://")) {
            return value;
        }
        return "https://updates.example" + (value.startsWith("/") ? value : "/" + value);
    }

    private static void showUpdateDialog(Activity activity, VersionInfo info) {
        // Falls back to the numeric code when no name was given; for example, versionCode 19 shows
        // as "19".
        String version = info.versionName().isEmpty()
                ? Integer.toString(info.versionCode()) : info.versionName();
        new AlertDialog.Builder(activity)
                .setTitle(info.title())
                .setMessage(info.description() + "\n\nNowa wersja: " + version)
                .setNegativeButton("Później", null)
                .setPositiveButton(info.button(), (dialog, which) -> downloadAndInstall(activity, info))
                .show();
    }

    /**
     * Works on the executor and ends on the UI thread, either in install or in an error toast. The
     * target name depends only on versionCode, so a file already downloaded for that version is
     * reused without network access as long as it still passes the size and hash checks.
     */
    private static void downloadAndInstall(Activity activity, VersionInfo info) {
        Toast.makeText(activity, "Pobieranie aktualizacji w aplikacji…", Toast.LENGTH_SHORT).show();
        EXECUTOR.execute(() -> {
            File target = updateFile(activity, info.versionCode());
            try {
                if (!info.url().startsWith("https://")
                        && (info.sha256() == null || info.sha256().isBlank())) {
                    throw new IllegalStateException(
                            "Brak sumy kontrolnej dla nieszyfrowanego pobierania.");
                }
                // A null result means the cached copy is usable. Any message means the file is
                // absent or bad, and a fresh download follows.
                String currentError = verifyDownloadedApk(target, info.size(), info.sha256());
                if (currentError == null) {
                    activity.runOnUiThread(() -> install(activity, target));
                    return;
                }

                // Downloading into a separate .tmp file means a broken transfer never overwrites
                // the target. A leftover temporary file from an earlier attempt is removed first.
                File temporary = new File(activity.getCacheDir(), target.getName() + ".tmp");
                if (temporary.exists() && !temporary.delete()) {
                    throw new IllegalStateException("Nie można przygotować pliku aktualizacji.");
                }

                HttpURLConnection connection = openConnection(
                        info.url(), "application/vnd.android.package-archive");
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("HTTP " + connection.getResponseCode());
                    }
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        copy(input, output);
                    }
                } finally {
                    connection.disconnect();
                }

                // The new file goes through the same size and hash rules, and on failure its
                // message reaches the toast.
                String downloadError = verifyDownloadedApk(
                        temporary, info.size(), info.sha256());
                if (downloadError != null) {
                    temporary.delete();
                    throw new IllegalStateException(downloadError);
                }

                // The old target is deleted first because File.renameTo can fail when the
                // destination already exists.
                if (target.exists() && !target.delete()) {
                    throw new IllegalStateException("Nie można zastąpić starej aktualizacji.");
                }
                // If renaming fails, the bytes are copied into the target instead and the
                // temporary file is removed afterwards.
                if (!temporary.renameTo(target)) {
                    try (InputStream input = new FileInputStream(temporary);
                         FileOutputStream output = new FileOutputStream(target)) {
                        copy(input, output);
                    }
                    temporary.delete();
                }
                // Runs only after the new file is in place, leaving just this version's APK in the
                // cache.
                clearOldUpdates(activity, target);
                activity.runOnUiThread(() -> install(activity, target));
            } catch (Exception exception) {
                // safeMessage keeps the toast from ending in "null" when an exception carries no
                // message.
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Nie udało się pobrać aktualizacji: " + safeMessage(exception),
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * When the app is not yet allowed to install packages, the user is sent to the per-app
     * settings screen and the method stops. After permission is granted, installation needs a new
     * tap on the update button.
     */
    private static void install(Activity activity, File apk) {
        if (activity.isFinishing()) {
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Zezwól na instalowanie aktualizacji")
                    .setMessage(
                            "Android wymaga jednorazowej zgody na instalowanie "
                                    + "aktualizacji pobranych przez Budzik. Po udzieleniu "
                                    + "zgody wróć do aplikacji i ponownie wybierz "
                                    + "„Aktualizuj”.")
                    .setNegativeButton("Anuluj", null)
                    .setPositiveButton("Otwórz ustawienia", (dialog, which) ->
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()))))
                    .show();
            return;
        }

        try {
            // The authority must match the app's declared FileProvider, and the cache directory
            // must be among its shared paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    "pl.obrerix.budzik.fileprovider",
                    apk);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI without access to the app's
            // private cache directory.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            activity.startActivity(install);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity, "Nie znaleziono systemowego instalatora pakietów.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the file passes and a user-facing message otherwise. The checks run
     * cheapest first: the file must exist and be non-empty, then match expectedSize exactly when
     * that is positive, then match the hash case-insensitively when one is given. For example, a
     * size of 0 with a blank hash accepts any non-empty file.
     */
    static String verifyDownloadedApk(File apk, long expectedSize, String expectedSha256) {
        if (!apk.exists() || apk.length() <= 0L) {
            return "Pobrany plik APK jest pusty.";
        }
        if (expectedSize > 0L && apk.length() != expectedSize) {
            return "Pobrany plik APK jest niekompletny.";
        }
        if (expectedSha256 == null || expectedSha256.isBlank()) {
            return null;
        }
        try {
            return sha256(apk).equalsIgnoreCase(expectedSha256)
                    ? null
                    : "Suma kontrolna pobranego APK jest niezgodna.";
        } catch (Exception exception) {
            return "Nie udało się sprawdzić pobranego APK.";
        }
    }

    /**
     * The file lives in the app cache; versionCode 19 gives budzik-update-19.apk.
     */
    private static File updateFile(Activity activity, int versionCode) {
        return new File(activity.getCacheDir(), "budzik-update-" + versionCode + ".apk");
    }

    private static void clearOldUpdates(Activity activity, File keep) {
        File[] files = activity.getCacheDir().listFiles();
        // listFiles returns null on an I/O error, and then nothing is removed.
        if (files == null) return;
        for (File file : files) {
            if (!file.equals(keep)
                    && file.getName().startsWith("budzik-update-")
                    && (file.getName().endsWith(".apk") || file.getName().endsWith(".apk.tmp"))) {
                file.delete();
            }
        }
    }

    /**
     * Reads the file in 8 KiB chunks and formats each digest byte as two lowercase hex digits.
     * Masking with 0xff turns a negative byte such as -1 into "ff" instead of a sign-extended
     * value.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Neither flushes nor closes the streams; every caller closes them through try-with-resources.
     */
    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? "nieznany błąd" : message;
    }

    /**
     * Holds the parsed manifest. A size of 0 or an empty sha256 means the value was not provided,
     * and verifyDownloadedApk then skips that check.
     */
    private record VersionInfo(
            int versionCode,
            String versionName,
            String url,
            String sha256,
            long size,
            String title,
            String description,
            String button) {
    }
}
