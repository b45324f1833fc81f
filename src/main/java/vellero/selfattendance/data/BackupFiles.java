/*
 * Builds display summaries (subject count, attendance entry count, creation time) of candidate
 * backup files. inspect asks BackupRestore.detect what kind of file it is. For an archive, it
 * opens the zip, reads the manifest under a size cap, checks the format tag and takes the counts
 * listed for the database entry. For a raw database, it validates the file and uses 0 as the
 * creation time. An unrecognised kind or any exception gives null.
 */
package vellero.selfattendance.data;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Summaries of backup files for display: an archive is summarised from its manifest, a raw
 * database by validating it. Anything else gives no summary.
 */
public final class BackupFiles {

    private BackupFiles() {}

    public static final class Summary {
        public final int subjects;
        public final long rows;
        public final long createdMillis;

        Summary(int subjects, long rows, long createdMillis) {
            this.subjects = subjects;
            this.rows = rows;
            this.createdMillis = createdMillis;
        }

        /** Subject and attendance entry counts, for display. */
        public String describe() {
            // Pluralises on exact counts, e.g. 1 subject and 3 rows gives "1 subject · 3
            // attendance entries".
            return subjects + (subjects == 1 ? " subject" : " subjects")
                    + " · " + rows + (rows == 1 ? " attendance entry" : " attendance entries");
        }
    }

    /**
     * A summary of a backup file, or null if it isn't a readable backup.
     */
    public static Summary inspect(File f) {
        try {
            switch (BackupRestore.detect(f)) {
                case ARCHIVE: {
                    return fromManifest(f);
                }
                case RAW_DATABASE: {
                    LegacyDbRestore.Check check = LegacyDbRestore.validate(f, -1);
                    // A raw database carries no creation time, so 0 is stored.
                    return check.ok() ? new Summary(check.subjects, check.rows, 0) : null;
                }
                default:
                    return null;
            }
        } catch (Exception undecodable) {
            return null;
        }
    }

    private static Summary fromManifest(File archive) throws Exception {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive)) {
            java.util.zip.ZipEntry entry = zip.getEntry(BackupArchive.MANIFEST);
            // getSize returns -1 when the size is unknown, which passes this check; readSmall then
            // enforces the cap while reading.
            if (entry == null || entry.getSize() > BackupArchive.MAX_SMALL_BYTES) {
                return null;
            }
            org.json.JSONObject json;
            try (java.io.InputStream in = zip.getInputStream(entry)) {
                json = new org.json.JSONObject(readSmall(in));
            }
            if (!BackupArchive.FORMAT.equals(json.optString("format"))) {
                return null;
            }
            org.json.JSONObject database = json.optJSONObject("files") == null ? null
                    : json.getJSONObject("files").optJSONObject(BackupArchive.DATABASE);
            // Counts are trusted as listed, not recomputed; a missing key reads as 0 through
            // optInt and optLong.
            return database == null ? null : new Summary(
                    database.optInt("subjects"), database.optLong("rows"), json.optLong("createdAtMillis"));
        }
    }

    /**
     * Stops at the first chunk that pushes the total past the cap; the exception reaches inspect,
     * which returns null.
     */
    private static String readSmall(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            total += read;
            // Backstop for a manifest whose listed entry size is unknown or wrong.
            if (total > BackupArchive.MAX_SMALL_BYTES) {
                throw new IllegalStateException("manifest over " + BackupArchive.MAX_SMALL_BYTES + " bytes");
            }
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
