/*
 * Robolectric tests for MainActivity and Res. They drive MainActivity through its lifecycle and
 * click its buttons, then check the shown picture, the saved file, the wallpaper, toasts, stored
 * preferences and started activities. Before each test, the JVM's https proxy points at a local
 * MockWebServer that holds a freshly made certificate for content.example, so the activity's
 * content check reaches that server. Each test does one of these: passes the "pl" extra before
 * using the gallery buttons, removes the network, pre-stores a "content" page, or queues server
 * replies and waits for the loading dialog to close.
 */
package com.sydarex.winners;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Expected top-left pixels of the first, second and third picture, in the order the right
     * button steps through them; the start screen shows the first.
     */
    private static final int E1 = 0xFFC62828, E2 = 0xFF2E7D32, E3 = 0xFF1565C0;

    // The content server, behind the JVM's https proxy setting and trusted by its trust store.
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file where the tests expect the "open_app" flag and the kept "content" page.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

    @Before
    public void pointProxyAtServer() throws Exception {
        // The subject alternative name must match content.example, the host the activity tunnels
        // to, or hostname verification fails.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("content.example").build();
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry("content", certificate.certificate());
        // javax.net.ssl.trustStore takes a path, so the one-certificate store is written to a
        // temporary file.
        File file = File.createTempFile("trusted", ".jks");
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, new char[0]);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        // Passing true makes the server act as a tunnelling proxy: it answers CONNECT in plain
        // text, and the next request arrives over TLS.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        // HttpURLConnection reads these properties for https URLs, so requests for content.example
        // go to the local server instead of the network.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    /**
     * Starts MainActivity with "pl" set to 1 and brings it to resumed with setup; the tests that
     * use the gallery buttons start it this way.
     */
    private MainActivity gallery() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("pl", 1))
                .setup().get();
    }

    /**
     * The photo view's background must be a BitmapDrawable, or the cast throws.
     */
    private static int shown(Activity activity) {
        BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.photo).getBackground();
        return background.getBitmap().getPixel(0, 0);
    }

    /**
     * Without the "pl" extra, the activity must show "Loading..."; the loop then drains the main
     * looper every 100 ms for at most 100 rounds (about 10 seconds) until the dialog closes.
     */
    private MainActivity startAndWaitForReply() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading...", shadowOf(dialog).getMessage());
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        return activity;
    }

    /**
     * The caller must finish itself after starting Res with the page in the "res" extra.
     */
    private static void assertOpensRes(Activity activity, String page) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Res.class.getName(), started.getComponent().getClassName());
        assertEquals(page, started.getStringExtra("res"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithoutNetworkShowsGalleryAndAsksNothing() {
        // A null active network must lead straight to the gallery, with no request to the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int id : new int[]{R.id.left, R.id.right, R.id.save, R.id.fon, R.id.photo}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(E1, shown(activity));
        // The default is true, so reading false shows the activity wrote the flag.
        assertFalse(prefs.getBoolean("open_app", true));
        // Running the rest of the lifecycle must still start no activity.
        controller.pause().stop().destroy();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void browseWrapsAroundThePictures() {
        MainActivity activity = gallery();
        View left = activity.findViewById(R.id.left), right = activity.findViewById(R.id.right);
        int[] seen = new int[4];
        // Trace: from E1, three right clicks give E2, E3, then E1 again past the end; one left
        // click then wraps back from the first picture to E3.
        for (int i = 0; i < 3; i++) {
            right.performClick();
            seen[i] = shown(activity);
        }
        left.performClick();
        seen[3] = shown(activity);
        assertArrayEquals(new int[]{E2, E3, E1, E3}, seen);
    }

    @Test
    public void saveWritesTheCurrentPicture() throws IOException {
        MainActivity activity = gallery();
        // One right click makes the second picture, E2, current before saving.
        activity.findViewById(R.id.right).performClick();
        activity.findViewById(R.id.save).performClick();
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, files.length);
        byte[] png = Files.readAllBytes(files[0].toPath());
        assertEquals(E2, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0));
        assertEquals("Image saved in external storage.", ShadowToast.getTextOfLatestToast());
        // Saving is also expected to request SET_WALLPAPER, read as the first permission of the
        // last request.
        assertEquals(Manifest.permission.SET_WALLPAPER,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void saveWithoutExternalStorageSaysNotSaved() {
        File root = Environment.getExternalStorageDirectory();
        // File.delete fails on a non-empty directory, so this needs an empty storage root; the
        // save must not recreate it.
        assertTrue(root.delete());
        gallery().findViewById(R.id.save).performClick();
        assertEquals("Image not saved in external storage.", ShadowToast.getTextOfLatestToast());
        assertFalse(root.exists());
    }

    @Test
    public void wallpaperSetsTheCurrentPicture() {
        MainActivity activity = gallery();
        activity.findViewById(R.id.right).performClick();
        // The shadow keeps the bitmap set for each flag, read back here for the system wallpaper.
        activity.findViewById(R.id.fon).performClick();
        WallpaperManager manager = WallpaperManager.getInstance(app);
        assertEquals(E2, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        assertEquals("The picture is set wallpaper.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentCheckKeepsAndOpensThePage() throws Exception {
        // The first reply answers CONNECT and upgrades the socket to TLS; the second reply is
        // served to the GET inside the tunnel.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        // The surrounding spaces and newline are expected to be trimmed before the page is opened
        // and kept.
        server.enqueue(new MockResponse().setBody("  http://page.example/winners\n"));
        MainActivity activity = startAndWaitForReply();
        assertOpensRes(activity, "http://page.example/winners");
        // Requests come out in order: first the tunnel set-up, then the query on the content host.
        assertEquals("CONNECT content.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("GET /res.php?id=img HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("http://page.example/winners", prefs.getString("content", ""));
    }

    @Test
    public void contentCheckWithErrorStatusOrServerUnreachableKeepsGallery() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        // A 500 reply with a body must not count as a page.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("server error"));
        assertNull(shadowOf(startAndWaitForReply()).getNextStartedActivity());
        // After shutdown the proxy port refuses connections, which covers the unreachable case,
        // and the dialog must still close.
        server.shutdown();
        MainActivity activity = startAndWaitForReply();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.contains("content"));
    }

    @Test
    public void keptContentOpensResAtOnce() {
        // commit writes synchronously, so the activity sees the kept page as soon as it starts.
        prefs.edit().putString("content", "http://page.example/kept").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpensRes(activity, "http://page.example/kept");
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void resShowsItsPage() {
        Res res = Robolectric.buildActivity(Res.class, new Intent(app, Res.class).putExtra("res", "http://page.example/winners"))
                .setup().get();
        // Res sets its WebView as the content view, so the WebView is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) res.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://page.example/winners", shadowOf(webView).getLastLoadedUrl());
    }
}
