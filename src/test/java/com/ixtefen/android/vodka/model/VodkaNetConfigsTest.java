/*
 * Checks how VodkaNetConfigs turns a login response's name and value pairs into settings. One
 * response carries out-of-range, inconsistent and badly padded values, and the test reads back the
 * results. It then checks that a copy with a COMPLEX channel type takes the COMPLEX_ override
 * while the original keeps its value. Last, a login with no values resets everything to defaults.
 */
package com.ixtefen.android.vodka.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import protocommon.Common;
import protohttp.Http;

@RunWith(RobolectricTestRunner.class)
public class VodkaNetConfigsTest {

  /**
   * Arguments are read as name, value pairs, so an odd count throws when the last name has no
   * value.
   */
  private static Http.CSMajorLoginResp resp(String... nameValues) {
    Http.CSMajorLoginResp.Builder b = Http.CSMajorLoginResp.newBuilder();
    for (int i = 0; i < nameValues.length; i += 2) {
      b.addValues(Common.SDK.Value.newBuilder().setName(nameValues[i]).setValue(nameValues[i + 1]));
    }
    return b.build();
  }

  @Test
  public void serverValuesAreParsedSanitizedAndResetOnEachLogin() {
    VodkaNetConfigs configs = new VodkaNetConfigs();
    configs.updateData(resp(
        "TCP_RETRY_DELAY_MS", "5000", "TCP_MAX_RETRY_DELAY_MS", "2000",
        "TCP_TIMEOUT", "1000", "TCP_HEARTBEAT_INTERNAL", "9000",
        "LOG_LEVEL", "99", "LOG_MAX_FILE_MB", " 5",
        "REPORT_ENABLE", "1", "REPORT_ADDRESS", " a, ,b,",
        "AUDIO_FIXED_GAIN", "-3", "COMPLEX_AUDIO_FIXED_GAIN", "300"));

    assertEquals(5000, configs.getTcpMaxRetryDelayMs());        // cap never below the base delay
    assertEquals(5000, configs.getTcpTimeout());                // out of range: default
    assertEquals(3000, configs.getTcpHeartbeatInterval());      // kept below the timeout
    // A LOG_LEVEL of 99 comes back as the Warning level.
    assertEquals(VodkaLogLevel.Warning.getValue(), configs.getLogLevel());
    assertEquals(20, configs.getLogMaxFileMb());                // unparsable int keeps the default
    assertTrue(configs.isReportEnable());
    // Addresses are trimmed and empty entries dropped, so " a, ,b," gives [a, b].
    assertEquals(Arrays.asList("a", "b"), configs.getReportAddresses());
    // A gain of -3 comes out as 100, not the 200 that the reset below gives.
    assertEquals(100, configs.getAudioFixedGain());

    // COMPLEX_ overrides apply only to a COMPLEX channel's copy.
    VodkaNetConfigs complex = configs.copy();
    complex.applyChannelEnvType(ChannelEnvType.COMPLEX);
    assertEquals(300, complex.getAudioFixedGain());
    assertEquals(100, configs.getAudioFixedGain());

    // A login without values brings every key back to its default.
    configs.updateData(resp());
    assertFalse(configs.isReportEnable());
    // The retry delay set to 5000 before is back at 1000, so earlier values do not survive a new
    // login.
    assertEquals(1000, configs.getTcpRetryDelayMs());
    assertEquals(200, configs.getAudioFixedGain());
  }
}
