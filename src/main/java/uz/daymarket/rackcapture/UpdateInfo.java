/*
 * Holds a release manifest entry that the constructor has validated, and derives what an update
 * check needs from it. The constructor throws IllegalArgumentException unless every field passes
 * its check, so an instance only exists for a well-formed manifest. newerThan compares the version
 * code with the installed one, and downloadUrl builds the APK address from the API server address.
 */
package uz.daymarket.rackcapture;

import java.net.URI;
import java.net.URISyntaxException;

final class UpdateInfo {
    static final String APPLICATION_ID = BuildConfig.APPLICATION_ID;
    final int versionCode;
    final String versionName;
    final String apk;
    final String sha256;
    final long bytes;
    final String notes;

    /**
     * versionName must be 1 to 64 characters starting with a letter or digit, and apk must equal
     * "rack-capture-" + versionName + ".apk". sha256 must be 64 lowercase hex characters and bytes
     * must fall between 1 and 300 MiB. applicationId must match this build and is not stored.
     */
    UpdateInfo(int versionCode, String versionName, String apk,
               String applicationId, String sha256, long bytes, String notes) {
        if (versionCode <= 0
                || versionName == null
                || !versionName.matches("[0-9A-Za-z][0-9A-Za-z._-]{0,63}")
                || !APPLICATION_ID.equals(applicationId)
                || !("rack-capture-" + versionName + ".apk").equals(apk)
                || sha256 == null
                || !sha256.matches("[0-9a-f]{64}")
                || bytes <= 0
                || bytes > 300L * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid release manifest");
        }
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.sha256 = sha256;
        this.bytes = bytes;
        // Null notes become empty; longer notes are cut to 240 characters.
        this.notes = notes == null ? "" : notes.substring(
                0, Math.min(240, notes.length()));
    }

    boolean newerThan(int installed) {
        return versionCode > installed;
    }

    String downloadUrl(String server) {
        try {
            URI base = new URI(server);
            // Only an https address with a host and no user info, query or fragment is accepted.
            if (!"https".equalsIgnoreCase(base.getScheme())
                    || base.getHost() == null
                    || base.getUserInfo() != null
                    || base.getQuery() != null
                    || base.getFragment() != null) {
                throw new IllegalArgumentException("Invalid API address");
            }
            // An API on port 8940 serves its releases over HTTPS on 8941.
            if (base.getPort() == 8940) {
                return new URI("https", null, base.getHost(), 8941,
                        "/" + apk, null, null).toASCIIString();
            }
            String path = base.getPath() == null
                    ? "" : base.getPath().replaceAll("/+$", "");
            return new URI("https", null, base.getHost(), base.getPort(),
                    path + "/" + apk, null, null).toASCIIString();
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid API address", error);
        }
    }
}
