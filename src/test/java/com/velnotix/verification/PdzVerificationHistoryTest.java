/*
 * Checks that PdzVerificationHistory.resolve keeps the loaded URL only when its host, its exact
 * query, the page's marker and a bare text/html type all match. In every other case it falls back
 * to the URL given as its last argument.
 */
package com.velnotix.verification;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PdzVerificationHistoryTest {
  private static final String SAFE = "https://verify.example/security-verification?previous";
  private static final String PAGE = "<html><head>" + PdzVerificationHistory.DOCUMENT_MARKER + "</head></html>";
  private static final String URL = "https://verify.example/security-verification"
      + "?platform=android&purpose=sms_login&nonce=Abc_def-1234567890";

  @Test
  public void onlyAVerificationPageWithItsMarkerIsKept() {
    assertEquals(URL, PdzVerificationHistory.resolve(URL, PAGE, "text/html", SAFE));
    assertEquals(SAFE, PdzVerificationHistory.resolve(
        URL.replace("verify.example", "verify.example.org"), PAGE, "text/html", SAFE));
    // An added parameter is refused, and so is a repeated one, so the query must match exactly.
    assertEquals(SAFE, PdzVerificationHistory.resolve(URL + "&extra=1", PAGE, "text/html", SAFE));
    assertEquals(SAFE, PdzVerificationHistory.resolve(URL + "&platform=android", PAGE, "text/html", SAFE));
    assertEquals(SAFE, PdzVerificationHistory.resolve(URL, "<html></html>", "text/html", SAFE));
    // A charset parameter on the content type is enough to refuse the page.
    assertEquals(SAFE, PdzVerificationHistory.resolve(URL, PAGE, "text/html; charset=utf-8", SAFE));
  }
}
