/*
 * Tests HotUpdateNative against a local HTTP server: a complete download, failing runs, and a
 * cancel during a slow download. Each answer is JSON with code 0 on success, plus filePath and
 * size. The tests also read the phase code afterwards: 2 after success, 3 after failure and 4
 * after cancel. No file may be left behind when a run does not succeed.
 */
package io.dcloud.plugin.hotupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HotUpdateNativeTest {
  private static final byte[] PACKAGE = new byte[200_000];

  static {
    for (int i = 0; i < PACKAGE.length; i++) {
      // Casting i * 31 to a byte gives a repeating pattern that is not constant, so a dropped or
      // shifted byte fails the content comparison.
      PACKAGE[i] = (byte) (i * 31);
    }
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system choose a free port, which base reads back once the server is running.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/update.wgt", exchange -> {
      exchange.sendResponseHeaders(200, PACKAGE.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(PACKAGE);
      }
    });
    server.createContext("/slow.wgt", exchange -> {
      // The declared length is the full 200,000 bytes, but the loop sends 100 chunks of 1,000,
      // which is 100,000 bytes over about 10 s, so the download is still running when the
      // canceller acts.
      exchange.sendResponseHeaders(200, PACKAGE.length);
      try (OutputStream body = exchange.getResponseBody()) {
        for (int i = 0; i < 100; i++) {
          body.write(PACKAGE, i * 1000, 1000);
          body.flush();
          Thread.sleep(100);
        }
      } catch (IOException | InterruptedException stopped) {
        // The client went away.
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private JSONObject run(String path, File file) throws Exception {
    return new JSONObject(HotUpdateNative.run(new JSONObject().put("url", base + path).toString(),
        new JSONObject().put("filePath", file.getPath()).toString()));
  }

  @Test
  public void runSavesThePackage() throws Exception {
    File file = new File(folder.getRoot(), "update.wgt");

    assertTrue(HotUpdateNative.probe());
    JSONObject answer = run("/update.wgt", file);

    assertEquals(answer.toString(), 0, answer.getInt("code"));
    assertEquals(file.getPath(), answer.getString("filePath"));
    assertEquals(PACKAGE.length, answer.getInt("size"));
    assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
    assertEquals(100, HotUpdateNative.getProgress());
    assertEquals(2, HotUpdateNative.getPhaseCode());
  }

  @Test
  public void failedRunsAnswerAnErrorAndLeaveNoFile() throws Exception {
    File file = new File(folder.getRoot(), "missing.wgt");

    JSONObject answer = run("/missing.wgt", file);
    // The server has no context for this path, so HttpServer answers 404, and that status appears
    // in the message.
    assertTrue(answer.getInt("code") != 0);
    assertTrue(answer.getString("message"), answer.getString("message").contains("404"));
    assertEquals(3, HotUpdateNative.getPhaseCode());
    assertFalse(file.exists());

    answer = new JSONObject(HotUpdateNative.run("{}", "{\"filePath\":\"" + file + "\"}"));
    assertEquals("missing url", answer.getString("message"));
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    File file = new File(folder.getRoot(), "slow.wgt");
    Thread canceller = new Thread(() -> {
      try {
        // Waits for progress to leave 0 so that cancel lands on a download already under way.
        while (HotUpdateNative.getProgress() == 0) {
          Thread.sleep(20);
        }
      } catch (InterruptedException ignored) {
        return;
      }
      HotUpdateNative.cancel();
    });
    canceller.start();

    JSONObject answer = run("/slow.wgt", file);
    canceller.join();

    assertTrue(answer.getInt("code") != 0);
    assertEquals(4, HotUpdateNative.getPhaseCode());
    assertTrue(HotUpdateNative.getProgress() < 100);
    assertFalse(file.exists());
  }
}
