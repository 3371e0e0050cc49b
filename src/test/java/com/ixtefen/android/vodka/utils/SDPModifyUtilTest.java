/*
 * Checks the SDP rewrites used for the audio section. The sample offer carries two payload types,
 * their fmtp lines, and two header extensions, one of which has a matching transport-cc feedback
 * line. modifyFMTP merges values into one payload type's fmtp line and emits LF line endings.
 * stripDisabledRtpHeaderExtensions removes extensions that the login config turns off, along with
 * their feedback line, and leaves CRLF intact.
 */
package com.ixtefen.android.vodka.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import protocommon.Common;
import protohttp.Http;

@RunWith(RobolectricTestRunner.class)
public class SDPModifyUtilTest {

  private static final String SDP = "v=0\r\n"
      + "m=audio 9 UDP/TLS/RTP/SAVPF 111 110\r\n"
      + "a=rtpmap:111 opus/48000/2\r\n"
      + "a=rtcp-fb:111 transport-cc\r\n"
      + "a=fmtp:111 minptime=10;useinbandfec=1;sprop-stereo=1\r\n"
      + "a=fmtp:110 useinbandfec=1\r\n"
      + "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"
      + "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\r\n";

  @Test
  public void fmtpOfThePayloadTypeIsMergedInPlace() {
    Map<String, String> values = new LinkedHashMap<>();
    // A LinkedHashMap keeps insertion order, so the appended stereo parameter lands at a
    // predictable place.
    values.put("useinbandfec", "0");
    values.put("stereo", "1");
    String out = SDPModifyUtil.modifyFMTP(SDP, 111, values);

    // An existing key keeps its position with the new value, and a new key is appended after the
    // existing parameters.
    assertTrue(out.contains("a=fmtp:111 minptime=10;useinbandfec=0;sprop-stereo=1;stereo=1\n"));
    assertTrue(out.contains("a=fmtp:110 useinbandfec=1\n"));
    assertFalse(out.contains("\r"));
  }

  @Test
  public void disabledHeaderExtensionsAreStrippedWithTheirFeedback() {
    VodkaNetConfigs configs = new VodkaNetConfigs();
    configs.updateData(Http.CSMajorLoginResp.newBuilder().addValues(Common.SDK.Value.newBuilder()
        .setName("AUDIO_RTP_HEADER_EXTENSIONS").setValue("1#1#0")).build());
    String out = SDPModifyUtil.stripDisabledRtpHeaderExtensions(SDP, configs);

    assertFalse(out.contains("transport-wide-cc"));
    assertFalse(out.contains("a=rtcp-fb:111 transport-cc"));
    assertTrue(out.contains("a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"));
    assertEquals("[1 urn:ietf:params:rtp-hdrext:ssrc-audio-level]", SDPModifyUtil.summarizeAudioExtmap(out));
    // Default configs strip nothing and return the SDP unchanged.
    assertEquals(SDP, SDPModifyUtil.stripDisabledRtpHeaderExtensions(SDP, new VodkaNetConfigs()));
  }
}
