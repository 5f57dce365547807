/*
 * Brute-forces a proof-of-work nonce by hashing the challenge followed by each candidate nonce in
 * decimal and comparing hex digits of the digest with a target prefix, all under a wall-clock
 * budget. Inputs are checked first, and the search ends with an exception on interruption, on
 * timeout, or when the nonce range runs out.
 */
package com.velnotix.verification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

public final class PdzCapSolver {

  private PdzCapSolver() {}

  // Finds the first nonce whose SHA-256(challenge + decimal nonce) starts with the target hex digits.
  public static long solve(String challenge, String targetHex, long budgetMs)
      throws Exception {
    if (
      challenge == null ||
      challenge.isEmpty() ||
      challenge.length() > 512 ||
      targetHex == null ||
      !targetHex.matches("[0-9a-f]{1,64}") ||
      budgetMs < 1 ||
      budgetMs > 10_000
    ) throw new IllegalArgumentException("Invalid challenge");
    byte[] key = challenge.getBytes(StandardCharsets.UTF_8);
    // Up to 512 chars can still exceed 1024 bytes in UTF-8, so the byte length is checked on its
    // own.
    if (key.length > 1024) throw new IllegalArgumentException("Invalid challenge");
    // Each target digit becomes one nibble, e.g. "a3" turns into {10, 3}.
    byte[] expected = new byte[targetHex.length()];
    for (int i = 0; i < expected.length; i += 1) {
      expected[i] = (byte) Character.digit(targetHex.charAt(i), 16);
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Twenty bytes hold every nonce in range, and the digits fill the array from its right end.
    byte[] decimal = new byte[20];
    byte[] output = new byte[32];
    long deadline = System.nanoTime() + budgetMs * 1_000_000L;
    // The upper bound is 2^53-1, the largest integer a double holds exactly.
    for (long nonce = 0; nonce <= 9_007_199_254_740_991L; nonce += 1) {
      // Interruption and the deadline are checked only once every 1024 nonces.
      if ((nonce & 1023) == 0) {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
        if (System.nanoTime() >= deadline) throw new TimeoutException();
      }
      int index = decimal.length;
      long remaining = nonce;
      do {
        decimal[--index] = (byte) ('0' + remaining % 10);
        remaining /= 10;
      } while (remaining != 0);
      digest.update(key);
      digest.update(decimal, index, decimal.length - index);
      digest.digest(output, 0, output.length);
      boolean matches = true;
      for (int i = 0; i < expected.length; i += 1) {
        // An even digit i is the high nibble of byte i/2 and an odd digit is the low nibble, so
        // i=3 reads output[1] & 0xf.
        int actual = i % 2 == 0 ? (output[i / 2] >>> 4) & 0xf : output[i / 2] & 0xf;
        if (actual != expected[i]) {
          matches = false;
          break;
        }
      }
      if (matches) return nonce;
    }
    throw new TimeoutException();
  }
}
