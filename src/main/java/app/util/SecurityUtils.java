/*
 * Static helpers for permission checks, hex encoding, SHA-1 and SHA-256 hashing, a check on the
 * package's signature, a manufacturer test and a storage-location test. hasValidSignature passes
 * each signing certificate's bytes to sha1Hex, which encodes the digest with toHex, and compares
 * the uppercase result with a hash assembled inside the method. None of the methods keep state
 * between calls.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import app.billing.StorageUtils;

public class SecurityUtils {
    /**
     * True only when the launcher location is not secure, StorageUtils reports an external SD
     * location, and the directory type is the files type. With a secure location StorageUtils is
     * never queried, because && stops at the first false.
     */
    public static boolean isExternalFilesStorage(boolean isLauncherLocationSecure) {
        return !isLauncherLocationSecure && StorageUtils.getStorageLocation().equals(
                StorageUtils.StorageLocation.EXTERNAL_SD) &&
                StorageUtils.getSdDirType().equals(StorageUtils.StorageDirType.FILES);
    }

    /**
     * Encodes each byte as two uppercase hex digits, high nibble first, so the output is twice the
     * input length and an empty array gives an empty string. For example, byte -1 masks to 255 and
     * gives FF, and byte 10 gives 0A.
     */
    public static String toHex (byte[] bytes) {
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Keeps the input order and any duplicates; an empty input gives an empty array.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED
                    != context.checkSelfPermission(permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * Hashes the bytes with SHA-1 from the provider named BC and returns uppercase hex from toHex,
     * or null when that algorithm or provider is not available.
     */
    public static String sha1Hex(byte[] protectionBlock) {
        String hashCode;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA1", "BC");
            crypt.update(protectionBlock);
            hashCode = toHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return null;
        }
        return hashCode;
    }

    /**
     * Returns false at the first permission that is not granted; an empty array gives true.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED
                    != context.checkSelfPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the salted SHA-256 hash of the given data as a hex string.
     */
    public static String sha256Hex(String data, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt bytes go into the digest before the data, so the result is SHA-256 of the
            // salt followed by the data, each encoded with the platform default charset.
            digest.update(salt.getBytes());
            byte[] hash = digest.digest(data.getBytes());
            StringBuilder hexStringBuilder = new StringBuilder();
            for (byte b : hash) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a two-digit pair;
                // byte 10 gives 266, which is 10a, kept as 0a. The output is lowercase, unlike
                // sha1Hex.
                hexStringBuilder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return hexStringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * True only when the package has exactly one signing certificate and that certificate's SHA-1
     * hex equals the hash joined from the parts below. A missing package, a null hash, a mismatch,
     * or any signature count other than one gives false.
     */
    public static boolean hasValidSignature(Context context) {
        boolean hasValidSignature = false;
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            final int signatureCount = signatures.length;
            int signaturesMatched = 0;

            boolean hashMatches;
            for (Signature signature : signatures) {
                String signatureSha1Hex = sha1Hex(signature.toByteArray());
                if (signatureSha1Hex == null) {
                    // Leaving the loop before the increment keeps signaturesMatched below
                    // signatureCount, so the result is false.
                    break;
                } else {
                    // Expected SHA1 hash of the APK signature.
                    String configuredApkHash = "";
                    String[] hashParts = {"B29410", "71C9CD6", "F524E2455", "C85A85909", "41F74B69D"};

                    for (String hashPart : hashParts) {
                        configuredApkHash += hashPart;
                    }

                    // sha1Hex yields uppercase hex, so the joined parts must be uppercase to match
                    // this case-sensitive comparison.
                    hashMatches = configuredApkHash.equals(signatureSha1Hex);
                    if (!hashMatches) {
                        break;
                    }
                }
                signaturesMatched++;
            }
            // With one signature that matched, both counts are 1; with no signatures both are 0,
            // which the second test rejects.
            hasValidSignature = signaturesMatched == signatureCount
                    && signatureCount == 1;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return hasValidSignature;
    }

    public static boolean isAlwaysAllowed() {
        return true;
    }

    /**
     * Returns true at the first permission for which a rationale should be shown, and an empty array gives
     * false.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
