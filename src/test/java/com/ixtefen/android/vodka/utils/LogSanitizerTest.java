/*
 * Checks LogSanitizer's masking. redact keeps more of the ends as a value gets longer: nothing at
 * 4 characters, 1 each side at 6, 3 each side at 12. redactSensitiveLog masks values under known
 * keys and replaces IP addresses while keeping a port, and it returns the very same String when
 * nothing matched.
 */
package com.ixtefen.android.vodka.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LogSanitizerTest {

  @Test
  public void secretsAndAddressesAreMaskedKeepingTheirEnds() {
    assertEquals("***", LogSanitizer.redact("abcd"));
    assertEquals("a***f", LogSanitizer.redact("abcdef"));
    assertEquals("abc***jkl", LogSanitizer.redact("abcdefghijkl"));

    assertEquals("{\"token\":\"abc***jkl\",\"server\":\"***:39001\"}",
        LogSanitizer.redactSensitiveLog("{\"token\":\"abcdefghijkl\",\"server\":\"10.1.2.3:39001\"}"));
    // An address without a port is replaced entirely.
    assertEquals("server:***", LogSanitizer.redactSensitiveLog("server:10.1.2.3"));
    // The whole value after the header name, "Bearer abc123", is redacted, keeping 3 characters at
    // each end.
    assertEquals("Authorization: Bea***123", LogSanitizer.redactSensitiveLog("Authorization: Bearer abc123"));
    // Only whole keys count, and text without secrets comes back as the same instance.
    String plain = "access_token=abcdef tokenId=abcdef Token=abcdef";
    // Keys that only contain or vary "token" leave the text untouched, and assertSame proves no
    // new String was built.
    assertSame(plain, LogSanitizer.redactSensitiveLog(plain));
  }
}
