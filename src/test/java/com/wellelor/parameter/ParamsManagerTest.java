/*
 * Robolectric tests that run ParamsManager's update and configuration checks against a separate
 * server process, launched from stubs/paramserver and reached as the HTTPS proxy named by the
 * https.proxyPort system property. Each test copies params.properties to a temp file that the
 * server is given, then rewrites it between checks to change the answers. Listener calls are
 * collected in updates and configs, and checkAndWait lets every assert see a finished check. Two
 * tests use instead a one-shot TLS proxy or no server at all.
 */
package com.wellelor.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** ParamsManager against the parameter server's replacement (stubs/paramserver), reached as the HTTPS proxy. */
@RunWith(RobolectricTestRunner.class)
public class ParamsManagerTest {

    /**
     * Server data with version code 1 and config timestamp 100, which versionNotNewerIsNotOffered
     * expects to be reported as no update.
     */
    private static final String NOT_NEWER = "recorder.version.code=1\nrecorder.version.url=http://download.example/r.apk\n"
            + "recorder.version.app_name=r\nrecorder.version.log=l\nrecorder.config.timestamp=100\n";

    /**
     * JUnit makes a new instance per test, so the manager and both lists start fresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ParamsManager manager = new ParamsManager(app);
    private final List<Boolean> updates = new ArrayList<>();
    private final List<HashMap<String, Object>> configs = new ArrayList<>();
    private Process server;
    private Path data;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each callback's argument is appended in order, so List.of(true) asserts exactly one
        // call.
        manager.setOnUpdateListener(updates::add);
        manager.setOnConfigChangeListener(configs::add);
        data = Files.createTempFile("params", ".properties");
        // REPLACE_EXISTING is needed because createTempFile already made the file; later edits
        // touch only the copy.
        Files.copy(Path.of("stubs/paramserver/params.properties"), data, StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (server != null) {
            // Waiting for exit frees the proxy port before the next test binds it again.
            server.destroy();
            server.waitFor();
        }
    }

    private void startServer() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Runs the server as a single-file Java source with the port, the data file and the
        // truststore path; inheritIO puts its output in the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/paramserver/ParamServer.java",
                port, data.toString(), System.getProperty("javax.net.ssl.trustStore")).inheritIO().start();
        // Polls up to 200 times, 100 ms apart (about 20 seconds), until a connect succeeds; the
        // probe socket is closed at once.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("parameter server did not start");
    }

    /** Runs a check and waits for the request thread that it starts to end. */
    private static void checkAndWait(Runnable check) throws InterruptedException {
        // Threads alive before the check are ignored, so only threads it starts are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        check.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Thread- begins the default name of an unnamed Thread, such as the one doGetAsyn
            // creates; each is given up to 10 seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        // Runs whatever the check posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(Intent update) {
        // setup drives the activity through create, start and resume, so its dialog is showing.
        Robolectric.buildActivity(UpdateDialogActivity.class, update).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("保益随心录", text(dialog, "dialog_base_title_name"));
        // The log text sits in the first child of a ScrollView, which is itself the first child of
        // the content container.
        ScrollView content = (ScrollView) ((ViewGroup) dialog.findViewById(id("dialog_base_content"))).getChildAt(0);
        assertEquals("1. 修复了已知问题\n2. 录音更稳定", ((TextView) content.getChildAt(0)).getText().toString());
        dialog.findViewById(id("dialog_base_confirm")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(String name) {
        // Ids are looked up by name in the app package at run time, as ResourceUtils does.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.wellelor.recorder");
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    @Test
    public void newerVersionIsOfferedThenDownloadedOrInstalled() throws Exception {
        startServer();

        // The check's thread must end before the first assert, or updates may still be empty.
        checkAndWait(manager::checkUpdate);

        assertEquals(List.of(true), updates);
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateDialogActivity.class.getName(), update.getComponent().getClassName());
        confirm(update);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // download_id in PARAMS_FILE names the DownloadManager request; -1 means none was stored.
        long id = app.getSharedPreferences(ParamsManager.PARAMS_FILE, 0).getLong("download_id", -1);
        assertEquals("http://download.example/recorder-2.apk", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        // Once the APK is downloaded, confirming installs it instead.
        File downloaded = downloadedApk();
        // Both the file and a successful status are set; the next test shows that the file alone
        // is not enough.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        confirm(update);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded.getPath(), install.getData().getPath());
    }

    /** The file of the last download, as DownloadManager leaves it in the BaoYi folder. */
    private File downloadedApk() throws IOException {
        // Reads the apk_name saved by the earlier confirm and creates that file empty, since the
        // tests need it to exist but not to hold an APK.
        String apk = app.getSharedPreferences(ParamsManager.PARAMS_FILE, 0).getString("apk_name", "");
        File downloaded = new File(Environment.getExternalStorageDirectory(), "BaoYi/" + apk);
        downloaded.getParentFile().mkdirs();
        // createNewFile leaves an existing file alone, so calling this twice keeps one file.
        downloaded.createNewFile();
        return downloaded;
    }

    @Test
    public void unfinishedOrEarlierDownloadIsNotInstalled() throws Exception {
        startServer();
        checkAndWait(manager::checkUpdate);
        Intent update = shadowOf(app).getNextStartedActivity();
        confirm(update);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // The file is there while the download still runs: it is downloaded again, not installed.
        downloadedApk();
        // Each confirm without a finished download adds a request, taking the count from 1 to 2.
        confirm(update);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // Version 2 is downloaded whole, but the server now offers version 3.
        downloadedApk();
        // The id now names the latest request, the second download.
        long id = app.getSharedPreferences(ParamsManager.PARAMS_FILE, 0).getLong("download_id", -1);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A plain string replace over the whole file, so the data must contain code=2 for the
        // offer to change.
        String newer = new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("code=2", "code=3");
        Files.write(data, newer.getBytes(StandardCharsets.UTF_8));
        checkAndWait(manager::checkUpdate);
        confirm(shadowOf(app).getNextStartedActivity());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // A finished download of the earlier offer is not installed; confirming starts a third
        // request.
        assertEquals(3, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void versionNotNewerIsNotOffered() throws Exception {
        // Written before startServer, so the server starts with this data.
        Files.write(data, NOT_NEWER.getBytes(StandardCharsets.UTF_8));
        startServer();

        checkAndWait(manager::checkUpdate);

        assertEquals(List.of(false), updates);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void configurationIsSavedAndReadBackOnlyWhenNewer() throws Exception {
        startServer();

        // checkAllParameter covers the config check too; exactly one config callback is expected.
        checkAndWait(manager::checkAllParameter);

        assertEquals(1, configs.size());
        assertEquals("欢迎使用保益随心录", configs.get(0).get("notice"));
        // A new ParamsManager reads the same value, so it was saved and not only held in memory.
        assertEquals("欢迎使用保益随心录", new ParamsManager(app).getLocalConfig("notice"));
        // An unknown name reads as the empty string, not null.
        assertEquals("", manager.getLocalConfig("unknown"));

        // Changed on the server under the same timestamp: not sent again.
        String changed = new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("欢迎使用保益随心录", "新通知");
        Files.write(data, changed.getBytes(StandardCharsets.UTF_8));
        checkAndWait(manager::checkConfigInfo);
        assertEquals(1, configs.size());
        assertEquals("欢迎使用保益随心录", manager.getLocalConfig("notice"));

        // Raising the timestamp by one makes the same change count as newer, so it is saved.
        Files.write(data, changed.replace("timestamp=1700000000", "timestamp=1700000001").getBytes(StandardCharsets.UTF_8));
        checkAndWait(manager::checkConfigInfo);
        assertEquals("新通知", manager.getLocalConfig("notice"));
    }

    /** Answers the next request through the proxy port, over TLS, with a reply that is no JSON. */
    private static Thread answerOnceWith(String reply) throws Exception {
        // The truststore file is also loaded as a key store with the same password, so it must
        // hold the private key that the fake server presents and the client trusts.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Bound before the thread starts, on loopback with a backlog of 1, so the port is already
        // listening when the check connects.
        ServerSocket proxy = new ServerSocket(Integer.parseInt(System.getProperty("https.proxyPort")), 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (proxy; Socket tunnel = proxy.accept()) {
                // First consumes the proxy CONNECT head, then accepts the tunnel.
                readHead(tunnel.getInputStream());
                tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Starts server-side TLS over the existing tunnel socket; passing true closes the
                // tunnel along with it.
                SSLSocket https = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), true);
                https.setUseClientMode(false);
                readHead(https.getInputStream());
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                // Content-Length and Connection: close let the client read exactly the body and
                // then stop.
                https.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                https.getOutputStream().write(body);
                https.close();
            } catch (Exception e) {
                // Any failure escapes the thread, so the crash collector in the test sees it.
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    /** Reads a request's head, up to its empty line. */
    private static void readHead(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        // The client sends nothing more until it is answered, so text the reader buffers beyond
        // the head is never needed.
        while (!reader.readLine().isEmpty()) {
            // The head carries nothing that the answer needs.
        }
    }

    @Test
    public void replyThatIsNoJsonChangesNothing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that escape any thread, including the request thread and the fake
        // proxy, instead of printing them; the handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // One fake answer per check, each on a fresh proxy socket; joining the server thread
            // frees the port for the next.
            for (Runnable check : List.<Runnable>of(manager::checkConfigInfo, manager::checkUpdate)) {
                Thread server = answerOnceWith("<html>服务器维护中</html>");
                checkAndWait(check);
                server.join(10000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        // No thread crashed and neither listener ran, so a reply that is no JSON is dropped.
        assertEquals(List.of(), crashes);
        assertTrue(updates.isEmpty());
        assertTrue(configs.isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverDownLeavesEverythingAsItWas() throws Exception {
        // No server is started, so nothing listens on the proxy port and every request fails.
        checkAndWait(manager::checkAllParameter);
        checkAndWait(manager::checkUpdate);

        assertTrue(updates.isEmpty());
        assertTrue(configs.isEmpty());
        assertTrue(manager.getLocalConfig().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
