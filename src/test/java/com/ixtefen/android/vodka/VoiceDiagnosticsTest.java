/*
 * Checks two groups of SDK diagnostics through the game-facing VodkaUnity statics, with the base
 * class supplying the activity, the in-process voice server and the message queue. The PCM test
 * records a dump while the mic is open and deletes it before and after. In between it uploads the
 * dump twice, cancelling the first upload, and reads the OnPcmDumpUploadStatus messages in the
 * order they arrive. The second test reads version, server and algorithm details, then waits for
 * send traffic and for the SDK's own log file to fill.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.TrafficStats;

import org.junit.Test;

import java.util.Map;

import timber.log.Timber;

/** V14 (PCM dump) and V15 (the SDK's information and diagnostics). */
public class VoiceDiagnosticsTest extends VoiceTestBase {
  /**
   * The login values turn PCM dumping on, so the first test has a dump to work with.
   */
  @Override
  protected Map<String, String> serverValues() {
    return Map.of("AUDIO_PCM_DUMP_ENABLE", "true", "EVENT_REPORT_INTERNAL", "200", "STATS_SKIP_MEMBER_THRESHOLD", "8");
  }

  @Test
  public void pcmDumpIsWrittenUploadedCancelledAndDeleted() {
    configureAndJoin("alice", "lobby");
    assertTrue(VodkaUnity.isPcmDumpEnabled());
    assertTrue(VodkaUnity.deletePcmDumpFiles());
    assertFalse(VodkaUnity.isPcmDumpFilesExist());
    // The dump files only appear once audio is captured, so the mic stays open until they exist.
    VodkaUnity.MicControl(true);
    await(VodkaUnity::isPcmDumpFilesExist);
    VodkaUnity.MicControl(false);

    // Cancelling right after the upload starts still yields STARTED and UPLOADING before
    // CANCELLED, and awaitMessage takes each status in turn.
    assertTrue(VodkaUnity.uploadPcmDumpFiles());
    assertTrue(VodkaUnity.cancelPcmDumpUploadFiles());
    assertEquals("{\"status\":\"STARTED\",\"message\":\"1 file(s)\"}", awaitMessage("OnPcmDumpUploadStatus"));
    assertTrue(awaitMessage("OnPcmDumpUploadStatus").startsWith("{\"status\":\"UPLOADING\""));
    assertTrue(awaitMessage("OnPcmDumpUploadStatus").startsWith("{\"status\":\"CANCELLED\""));

    assertTrue(VodkaUnity.uploadPcmDumpFiles());
    // The STARTED and UPLOADING statuses of the second upload are taken and ignored so the next
    // one read is the final status.
    awaitMessage("OnPcmDumpUploadStatus");
    awaitMessage("OnPcmDumpUploadStatus");
    assertTrue(awaitMessage("OnPcmDumpUploadStatus").startsWith("{\"status\":\"SUCCESS\""));
    // With the upload finished there is nothing left to cancel, so cancel reports false.
    assertFalse(VodkaUnity.cancelPcmDumpUploadFiles());
    assertTrue(server.uploads.stream().anyMatch(upload ->
        upload.name.equals("alice_apm_13_send_fixed_gain.pcm") && upload.body.length > 0));

    assertTrue(VodkaUnity.deletePcmDumpFiles());
    assertFalse(VodkaUnity.isPcmDumpFilesExist());
    // Once the files are deleted an upload is refused at once and still posts a FAILED status to
    // the game.
    assertFalse(VodkaUnity.uploadPcmDumpFiles());
    assertEquals("{\"status\":\"FAILED\",\"message\":\"No PCM dump files\"}", awaitMessage("OnPcmDumpUploadStatus"));
  }

  @Test
  public void sdkInformationAndDiagnostics() {
    // With no log tree planted, Configure plants the SDK's file log in this app's folders.
    Timber.uprootAll();
    configureAndJoin("alice", "lobby");
    assertEquals("0.3.72", VodkaUnity.GetSdkVersion());
    assertEquals("127.0.0.1", VodkaUnity.GetVoiceServerIp());
    assertTrue(VodkaUnity.GetVoiceServerPort() > 0);
    String info = VodkaUnity.GetAlgorithmInfo();
    assertTrue(info, info.contains("Channel ID: lobby\n") && info.contains("Voice Server IP: 127.0.0.1\n")
        && info.contains("Audio Processing Pipeline"));

    VodkaUnity.SetReleaseMicWhenMute(true);
    VodkaUnity.MicControl(true);
    // Polls the averaged traffic until some bytes per second have been sent, which needs the open
    // mic to be capturing.
    await(() -> ((TrafficStats) VodkaUnity.getAverageTrafficStats()).getAvgSendBytesPerSecond() > 0);
    // The log content begins with the log file's name once the planted file log has written
    // something.
    await(() -> VodkaUnity.GetSdkLogContent(20).startsWith("vodka_sdk.log ("));
    // This build links no native diagnostics library.
    assertFalse(VodkaUnity.dumpThreadStates("test"));
  }
}
