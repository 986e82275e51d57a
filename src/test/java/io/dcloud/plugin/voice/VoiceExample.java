/*
 * Transcodes the file named by the input system property into the output one under Robolectric,
 * then prints whether that worked and, if so, the output's size in bytes.
 */
package io.dcloud.plugin.voice;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transcodes -Dinput to -Doutput and prints the result. */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {
  @Test
  public void run() {
    String output = System.getProperty("output");
    boolean ok = VoiceTranscoder.transcodeWebmToM4a(System.getProperty("input"), output);
    System.out.println("transcodeWebmToM4a: " + ok
        + (ok ? ", output bytes: " + new File(output).length() : ""));
  }
}
