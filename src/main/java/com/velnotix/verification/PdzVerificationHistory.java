/*
 * Decides which URL a verification screen may keep in its history. It returns the given URL when
 * both the page and the address pass every check, and otherwise the caller's last safe URL. Any
 * failed check or parse error falls back the same way.
 */
package com.velnotix.verification;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PdzVerificationHistory {
  public static final String DOCUMENT_MARKER =
    "<meta name=\"pdz-verification-document\" content=\"v1\" />";
  private static final Set<String> PARAMETER_KEYS = new HashSet<>(
    Arrays.asList("platform", "purpose", "nonce")
  );
  private static final Set<String> PURPOSES = new HashSet<>(
    Arrays.asList(
      "sms_login",
      "passport_password_login",
      "password_recovery"
    )
  );

  private PdzVerificationHistory() {}

  public static String resolve(
    String url,
    String html,
    String contentType,
    String lastSafeUrl
  ) {
    // The page must carry the exact marker and be served as exactly text/html, and URLs with
    // surrounding whitespace or a backslash are refused before parsing.
    if (
      html == null ||
      !html.contains(DOCUMENT_MARKER) ||
      !"text/html".equals(contentType) ||
      url == null ||
      !url.equals(url.trim()) ||
      url.contains("\\")
    ) return lastSafeUrl;
    try {
      var parsed = new URI(url);
      // Only https on one fixed host and path is accepted, on the default port or 443, with no
      // user info or fragment, and a query is required.
      if (
        !"https".equals(parsed.getScheme()) ||
        !"verify.example".equals(parsed.getHost()) ||
        parsed.getRawUserInfo() != null ||
        parsed.getRawAuthority().contains("@") ||
        (parsed.getPort() != -1 && parsed.getPort() != 443) ||
        parsed.getRawFragment() != null ||
        !"/security-verification".equals(parsed.getRawPath()) ||
        parsed.getRawQuery() == null
      ) return lastSafeUrl;
      var values = new HashMap<String, String>();
      for (var item : parsed.getRawQuery().split("&", -1)) {
        var pair = item.split("=", -1);
        // Each item needs exactly one '='; a repeated key makes put return the earlier value,
        // which rejects the URL.
        if (pair.length != 2 || values.put(pair[0], pair[1]) != null) return lastSafeUrl;
      }
      // The keys must be exactly these three, and the values are compared raw, without
      // percent-decoding.
      if (
        !values.keySet().equals(PARAMETER_KEYS) ||
        !"android".equals(values.get("platform")) ||
        !PURPOSES.contains(values.get("purpose")) ||
        !values.get("nonce").matches("[A-Za-z0-9_-]{16,128}")
      ) return lastSafeUrl;
      return url;
    } catch (Exception error) {
      return lastSafeUrl;
    }
  }
}
