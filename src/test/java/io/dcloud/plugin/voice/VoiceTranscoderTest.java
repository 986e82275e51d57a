/*
 * Tests transcodeWebmToM4a under Robolectric along two decode paths. One is a real WebM Opus clip
 * decoded natively; the other is a four-byte Ogg header that falls back to MediaCodec, with the
 * track supplied by ShadowMediaExtractor. Because the encoder and muxer pass data through, the
 * output file is read as PCM. The failure tests check the false result, codec release, and that no
 * .pcm.tmp file stays behind.
 */
package io.dcloud.plugin.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Under Robolectric the AAC encoder and the MP4 muxer pass their input through, so the output
 * holds the decoded PCM.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTranscoderTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void webmOpusClipIsDecodedNatively() throws Exception {
    File input = folder.newFile("tone-stereo.webm");
    try (InputStream clip = getClass().getResourceAsStream("/voice/tone-stereo.webm")) {
      Files.copy(clip, input.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    File output = new File(folder.getRoot(), "tone.m4a");

    assertTrue(VoiceTranscoder.transcodeWebmToM4a(input.getPath(), output.getPath()));

    // 0.5 s of stereo 16-bit PCM at 48 kHz, in whole 960-sample Opus frames less the OpusHead's
    // pre-skip of 312 samples.
    byte[] pcm = Files.readAllBytes(output.toPath());
    // 0.5 s × 48,000 samples × 2 channels × 2 bytes = 96,000 bytes; the upper bound allows one
    // more 960-sample frame, which is 960 × 4 = 3,840 bytes.
    assertTrue(pcm.length + " bytes", pcm.length >= 96_000 && pcm.length < 96_000 + 3_840);
    // Dividing the byte count by 4 gives samples per channel, and adding back the pre-skip must
    // give whole frames; for example, 98,592 bytes is 24,648 samples, and 24,648 + 312 = 24,960 =
    // 26 × 960.
    assertEquals(0, (pcm.length / 4 + 312) % 960);
    ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    int peak = 0;
    // Reads each little-endian signed 16-bit sample and keeps the largest magnitude.
    while (samples.remaining() >= 2) {
      peak = Math.max(peak, Math.abs(samples.getShort()));
    }
    // The clip's tones peak near 4096 (an eighth of full scale).
    assertTrue("peak " + peak, peak > 2_000);
    assertFalse(new File(input.getPath() + ".pcm.tmp").exists());
  }

  @Test
  public void clipTheNativeDecoderRefusesFallsBackToMediaCodec() throws Exception {
    File input = folder.newFile("voice.ogg");
    // Only the four-byte Ogg signature is written, so the native path refuses the file. MediaCodec
    // then reads the 4,800 bytes that the extractor shadow attaches to this path as a mono 16 kHz
    // Opus track.
    Files.write(input.toPath(), new byte[] {'O', 'g', 'g', 'S'});
    byte[] pcm = new byte[4_800];
    for (int i = 0; i < pcm.length; i++) {
      pcm[i] = (byte) i;
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()),
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16_000, 1), pcm);
    File output = new File(folder.getRoot(), "voice.m4a");

    assertTrue(VoiceTranscoder.transcodeWebmToM4a(input.getPath(), output.getPath()));
    // With every stage passing bytes through here, the output equals the track data byte for byte.
    assertArrayEquals(pcm, Files.readAllBytes(output.toPath()));
  }

  /** Robolectric's own MediaCodec shadow leaves release() a no-op; this one counts the calls. */
  @Implements(MediaCodec.class)
  public static class ReleaseCountingMediaCodec extends ShadowMediaCodec {
    /**
     * Static because Robolectric creates the shadow objects itself; it is reset before the test
     * because it persists across tests.
     */
    static int released;

    @Implementation
    protected void native_release() {
      released++;
    }
  }

  @Test
  @Config(shadows = ReleaseCountingMediaCodec.class)
  public void outputTheMuxerCannotOpenGivesFalseAndReleasesTheEncoder() throws Exception {
    File input = folder.newFile("voice.ogg");
    Files.write(input.toPath(), new byte[] {'O', 'g', 'g', 'S'});
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()),
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16_000, 1), new byte[960]);
    ReleaseCountingMediaCodec.released = 0;

    // The missing folder leaves the output unopenable, so the call returns false; the release
    // count shows that both codecs are still released.
    assertFalse(VoiceTranscoder.transcodeWebmToM4a(input.getPath(),
        folder.getRoot() + "/no-such-folder/voice.m4a"));
    // One decoder in the MediaCodec fallback, one encoder.
    assertEquals(2, ReleaseCountingMediaCodec.released);
  }

  @Test
  public void undecodableInputGivesFalseAndLeavesNoTemporaryFile() throws Exception {
    File missing = new File(folder.getRoot(), "missing.webm");
    File garbage = folder.newFile("garbage.webm");
    Files.write(garbage.toPath(), new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, 0, 1, 2});

    assertFalse(VoiceTranscoder.transcodeWebmToM4a(missing.getPath(), folder.getRoot() + "/a.m4a"));
    assertFalse(VoiceTranscoder.transcodeWebmToM4a(garbage.getPath(), folder.getRoot() + "/b.m4a"));
    // Covers both failed runs; the temporary file is named after the input with .pcm.tmp appended.
    assertEquals(0, folder.getRoot().listFiles((dir, name) -> name.endsWith(".pcm.tmp")).length);
  }
}
