/*
 * Drives the DfuUtils module through UniHostExample as the uni-app host would, with one
 * PrintingCallback per test recording, as JSON, every value the module hands back. Each test gets
 * a fresh module, builds DFU zip packages in a temporary folder, calls @JSMethod methods by name
 * and checks the returned Result and the callback text. It also checks the service-start intent
 * queued on the application shadow and, after runSystem, the running-services list. Nothing runs a
 * queued service until a test calls runSystem, so right after a call the start intent can still be
 * peeked.
 */
package com.example.dfu_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.example.dfu_tool.util.Result;
import com.example.dfu_tool.util.ResultUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uni.UNIcom.lightness.ruler.UniHostExample;
import uni.UNIcom.lightness.ruler.UniHostExample.PrintingCallback;

@RunWith(RobolectricTestRunner.class)
public class DfuUtilsTest {
    /**
     * Fixed Bluetooth address; the tests check that it reaches the start intent's device-address
     * extra unchanged.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the packages and
     * the nonexistent-file path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new test instance per test, so values always starts empty.
     */
    private final PrintingCallback callback = new PrintingCallback();
    private final Application app = RuntimeEnvironment.getApplication();
    private DfuUtils module;

    @Before
    public void setUp() throws Exception {
        // create clears the running-services map, grants coarse location and enables Bluetooth
        // before every test, which the permission-denial test later undoes for itself.
        module = UniHostExample.create(DfuUtils.class);
    }

    /**
     * UniHostExample casts each argument to its parameter type and appends the callback when the
     * matching method ends in a UniJSCallback.
     */
    private Object call(String name, Object... args) throws Exception {
        return UniHostExample.call(module, name, Arrays.asList(args), callback);
    }

    /**
     * Takes name and content pairs, so the count must be even; zip("a.txt", "x") writes one entry
     * a.txt holding the UTF-8 bytes of "x".
     */
    private File zip(String... namesAndContents) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * A manifest whose application entry names app.bin and app.dat, both of which are written into
     * the same zip.
     */
    private File dfuPackage() throws IOException {
        return zip("manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}",
                "app.bin", "firmware", "app.dat", "init packet");
    }

    /**
     * Reads the list that runSystem last published to the ActivityManager shadow, so it changes
     * only after runSystem runs, and any listed service counts.
     */
    private boolean dfuServiceRunning() {
        return !app.getSystemService(ActivityManager.class).getRunningServices(Integer.MAX_VALUE).isEmpty();
    }

    /**
     * Matches a substring of the whole list's text, so the failure message shows every value
     * received.
     */
    private void assertCalledBack(String text) {
        assertTrue(callback.values + " lacks " + text, callback.values.toString().contains(text));
    }

    /**
     * The 300 ms of runSystem let the started service be created, given its start command and
     * listed, so later calls act on an update in progress.
     */
    private void startWaitingUpdate() throws Exception {
        assertEquals(ResultUtil.SUCCESS, ((Result) call("startUpdateByZip", "Dfu", ADDRESS, dfuPackage().getPath())).getCode());
        UniHostExample.runSystem(300);
        assertTrue(dfuServiceRunning());
    }

    @Test
    public void updatesFromAZipOnTheDevice() throws Exception {
        String path = dfuPackage().getPath();
        Result result = (Result) call("startUpdateByZip", "Dfu", ADDRESS, path);
        // Peeking leaves the intent queued, and no runSystem follows, so no service runs in this
        // test.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(ResultUtil.SUCCESS, result.getCode());
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(path, started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertCalledBack("start update devices name: Dfu, address is: " + ADDRESS + ", zip file path is: " + path);
        assertCalledBack("end dfu progress");
    }

    @Test
    public void reportsTheLibrarysErrorForAZipThatIsNoDfuPackageThenDisposes() throws Exception {
        // A zip with no manifest or firmware; the call only queues the service, and the 1000 ms of
        // runSystem let it run and report.
        call("startUpdateByZip", "Dfu", ADDRESS, zip("readme.txt", "no firmware").getPath());
        UniHostExample.runSystem(1000);
        assertCalledBack("\"type\":\"onError\"");
        assertCalledBack("DFU FILE ERROR");
        // The dispose notice must be the final value, after the error report.
        assertTrue(callback.values.get(callback.values.size() - 1).contains("dispose update"));
    }

    @Test
    public void updatesFromAUrlAfterDownloadingTheZipWhole() throws Exception {
        byte[] bytes = Files.readAllBytes(dfuPackage().toPath());
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw.zip", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // The download is read back right after this call with no runSystem, so the call
            // returns only once the whole file is written.
            Result result = (Result) call("startUpdate", "Dfu", ADDRESS,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.zip");
            File downloaded = new File(Environment.getExternalStorageDirectory(), "data/dfu-update.zip");
            assertEquals(ResultUtil.SUCCESS, result.getCode());
            assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
            assertEquals(downloaded.getPath(),
                    shadowOf(app).peekNextStartedService().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesAMissingFileAFailedDownloadOrAMissingPermission() throws Exception {
        Result missing = (Result) call("startUpdateByZip", "Dfu", ADDRESS, folder.getRoot() + "/none.zip");
        // Port 1 on loopback has no server set up here, so this download is expected to fail.
        Result failedDownload = (Result) call("startUpdate", "Dfu", ADDRESS, "http://127.0.0.1:1/fw.zip");
        assertCalledBack("file download fail");
        // Denied only after the first two calls, so those fail for their own reasons rather than
        // for permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Result denied = (Result) call("startUpdateByZip", "Dfu", ADDRESS, dfuPackage().getPath());

        assertEquals(ResultUtil.ERROR, missing.getCode());
        assertEquals("文件不存在", missing.getMsg());
        assertEquals("文件不存在", failedDownload.getMsg());
        assertEquals("缺少位置权限", denied.getMsg());
        // None of the three refused calls may begin progress or queue a service start.
        assertFalse(callback.values.toString().contains("start dfu progress"));
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void pausesARunningUpdateOnly() throws Exception {
        // With no update started, pausing hands back nothing.
        call("pauseUpdate");
        assertFalse(callback.values.toString().contains("pause update"));
        startWaitingUpdate();
        call("pauseUpdate");
        assertCalledBack("pause update");
    }

    @Test
    public void abortsARunningUpdate() throws Exception {
        startWaitingUpdate();
        call("abortUpdate");
        assertCalledBack("abort update");
    }

    @Test
    public void disposesAnUpdateAndStopsDfuService() throws Exception {
        startWaitingUpdate();
        call("disposeUpdate");
        // A do-while pass runs even for 0 ms, so one pass handles the stop request and republishes
        // the running list.
        UniHostExample.runSystem(0);
        assertCalledBack("dispose update");
        assertFalse(dfuServiceRunning());
    }

    @Test
    public void bridgeCheckHandsTheGreeting() throws Exception {
        call("test");
        // Exactly one value, a JSON string, so the expected text keeps its quotes.
        assertEquals(Arrays.asList("\"进来了！！！！！！！！！！！！！！！！！！！！！\""), callback.values);
    }
}
