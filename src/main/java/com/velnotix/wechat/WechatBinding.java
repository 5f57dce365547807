/*
 * Reads settings from the app's manifest meta-data under keys prefixed pdz.wechat. and decides
 * whether two feature sets are configured for this build, one needing a merchant id and one for
 * sharing. Both checks compare config strings against fixed formats and the running package name.
 * They then require the APK's single signing certificate to hash to the configured SHA-256 and MD5
 * values.
 */
package com.velnotix.wechat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.Locale;

public final class WechatBinding {
  private WechatBinding() {}

  /**
   * Missing meta-data or a missing key yields an empty string, which fails every check below;
   * non-string values are stringified, so a boolean true becomes "true".
   */
  public static String value(Context context, String suffix) throws Exception {
    Bundle metaData = context.getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
        .metaData;
    Object value = metaData == null ? null : metaData.get("pdz.wechat." + suffix);
    return value == null ? "" : String.valueOf(value);
  }

  public static boolean ready(Context context) throws Exception {
    if (!"true".equals(value(context, "enabled"))) return false;
    // appId must be wx plus 16 lowercase hex digits, merchantId 6 to 15 digits.
    if (!value(context, "appId").matches("wx[0-9a-f]{16}")) return false;
    if (!value(context, "merchantId").matches("[0-9]{6,15}")) return false;
    if (!context.getPackageName().equals(value(context, "packageName"))) return false;
    return signatureMatches(context);
  }

  public static boolean shareReady(Context context) throws Exception {
    if (!"true".equals(value(context, "shareEnabled"))) return false;
    if (!"true".equals(value(context, "shareCallbackVerified"))) return false;
    // Sharing additionally requires a fixed package name and the shareCallbackVerified flag, but
    // no merchant id.
    if (!"com.velnotix.community".equals(context.getPackageName())) return false;
    if (!context.getPackageName().equals(value(context, "packageName"))) return false;
    if (!value(context, "appId").matches("wx[0-9a-f]{16}")) return false;
    return signatureMatches(context);
  }

  private static boolean signatureMatches(Context context) throws Exception {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    } else {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      signatures = info.signatures;
    }
    // Zero or several signers both fail, so only a single-certificate APK can match.
    if (signatures == null || signatures.length != 1) return false;
    byte[] certificate = signatures[0].toByteArray();
    // Configured hashes are upper-cased to match digest output, so their case does not matter;
    // both hashes must match.
    return digest(certificate, "SHA-256").equals(value(context, "certificateSha256").toUpperCase(Locale.ROOT))
        && digest(certificate, "MD5").equals(value(context, "wechatSignatureMd5").toUpperCase(Locale.ROOT));
  }

  private static String digest(byte[] bytes, String algorithm) throws Exception {
    byte[] hash = MessageDigest.getInstance(algorithm).digest(bytes);
    StringBuilder out = new StringBuilder(hash.length * 2);
    // Masking with 0xFF and %02X gives two uppercase hex digits per byte, e.g. 10 becomes 0A and
    // -1 becomes FF, so SHA-256 yields 64 characters and MD5 32.
    for (byte item : hash) out.append(String.format(Locale.ROOT, "%02X", item & 0xFF));
    return out.toString();
  }
}
