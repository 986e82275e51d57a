/*
 * Calls HotUpdateNative.run with the url and filePath system properties, each in its own JSON
 * object. Meanwhile a watcher thread prints the phase code and progress every 200 ms. The test
 * then prints the final state and the answer.
 */
package io.dcloud.plugin.hotupdate;

import org.json.JSONObject;
import org.junit.Test;

/** Downloads -Durl to -DfilePath, printing phase and progress while it runs. */
public class HotUpdateExample {
  @Test
  public void run() throws Exception {
    System.out.println("probe: " + HotUpdateNative.probe());
    Thread watcher = new Thread(() -> {
      try {
        while (true) {
          System.out.println("phase " + HotUpdateNative.getPhaseCode()
              + ", progress " + HotUpdateNative.getProgress());
          Thread.sleep(200);
        }
      } catch (InterruptedException done) {
        // run has answered.
      }
    });
    watcher.start();
    String answer = HotUpdateNative.run(
        new JSONObject().put("url", System.getProperty("url")).toString(),
        new JSONObject().put("filePath", System.getProperty("filePath")).toString());
    // Interrupting breaks the watcher out of its sleep and loop; joining first keeps its prints
    // ahead of the final ones.
    watcher.interrupt();
    watcher.join();
    System.out.println("phase " + HotUpdateNative.getPhaseCode()
        + ", progress " + HotUpdateNative.getProgress());
    System.out.println("run: " + answer);
  }
}
