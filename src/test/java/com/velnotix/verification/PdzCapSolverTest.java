/*
 * Checks PdzCapSolver.solve: the nonce it returns, appended in decimal to the challenge and hashed
 * with SHA-256, must give lowercase hex that starts with the target. Bad arguments, or a target it
 * cannot reach within the limit given as its third argument, must throw.
 */
package com.velnotix.verification;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class PdzCapSolverTest {
  @Test
  public void solvedNonceHashesToTheTargetPrefix() throws Exception {
    long nonce = PdzCapSolver.solve("pdz-challenge-7f3a", "a3c", 10_000);
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(("pdz-challenge-7f3a" + nonce).getBytes(StandardCharsets.UTF_8));
    assertTrue(HexFormat.of().formatHex(hash).startsWith("a3c"));
  }

  @Test
  public void badInputAndAnUnreachableTargetThrow() {
    assertThrows(IllegalArgumentException.class, () -> PdzCapSolver.solve("", "00", 100));
    // An uppercase target is refused, so a target has to be lowercase hex, as formatHex writes it.
    assertThrows(IllegalArgumentException.class, () -> PdzCapSolver.solve("c", "A0", 100));
    assertThrows(IllegalArgumentException.class, () -> PdzCapSolver.solve("c", "00", 0));
    // 400 copies of a three-byte UTF-8 character make a 1200-byte challenge, and solve refuses it.
    assertThrows(IllegalArgumentException.class, () -> PdzCapSolver.solve("界".repeat(400), "00", 100));
    // A 64-digit prefix asks for a whole digest of zeros, so the small limit runs out first.
    assertThrows(TimeoutException.class, () -> PdzCapSolver.solve("c", "0".repeat(64), 5));
  }
}
