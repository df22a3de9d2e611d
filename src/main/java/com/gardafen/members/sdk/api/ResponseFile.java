/*
 * Pairs a file with a MIME type string and maps between MIME types and file extensions through a
 * fixed table of known formats. Every lookup scans the enum in declaration order and returns the
 * first match, or null or false when nothing matches.
 */
package com.gardafen.members.sdk.api;

import java.io.File;

public class ResponseFile {

    public File file;
    public String type;

    public ResponseFile(File file, String type) {
        this.file = file;
        this.type = type;
    }

    /**
     * Helper to return the extension for the MIME type passed in,
     * if known, else null.
     */
    static String fileNameForType(String type) {

        // Delegates to the enum lookup, so "image/jpeg" yields "jpg" because JPG is declared
        // before JPEG, and an unknown type yields null.
        String fileExt = Extensions.extensionForType(type);

        return fileExt;
    }

    @Override
    public String toString() {
        return "file type: " + type;
    }

    public enum Extensions {

        /**
         * image/jpeg appears under both jpg and jpeg, and audio/mp4 under both mp4 and m4a, so
         * looking up a type gives the first listed extension while looking up an extension always
         * gives one type.
         */
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        GIF("gif", "image/gif"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        PDF("pdf", "application/pdf"),
        MP3("mp3", "audio/mpeg"),
        MP4("mp4", "audio/mp4"),
        M4A("m4a", "audio/mp4"),
        AAC("aac", "audio/aac"),
        WAV("wav", "audio/wav");

        String ext, mimeType;

        Extensions(String ext, String mimeType) {
            this.ext = ext;
            this.mimeType = mimeType;
        }

        public String getExt() {
            return this.ext;
        }

        public String getContentType() {
            return this.mimeType;
        }

        public static boolean containsType(String type) {

            for (Extensions e : Extensions.values()) {
                // The table's value is the receiver of equals, so a null argument gives false
                // rather than an exception, and matching is exact and case-sensitive.
                if (e.mimeType.equals(type)) {
                    return true;
                }
            }

            return false;
        }

        public static String extensionForType(String type) {

            for (Extensions e : Extensions.values()) {

                if (e.mimeType.equals(type)) {
                    return e.ext;
                }
            }

            return null;
        }

        public static String typeForExtension(String ext) {

            for (Extensions e : Extensions.values()) {

                // Matching is exact, so "JPG" or ".jpg" find nothing and the method returns null.
                if (e.ext.equals(ext)) {
                    return e.mimeType;
                }
            }

            return null;
        }

        /**
         * Runs the same scan as typeForExtension but returns the constant itself, giving the
         * caller both the extension and the content type.
         */
        public static Extensions findByExtension(String ext) {

            for (Extensions e : Extensions.values()) {

                if (e.ext.equals(ext)) {
                    return e;
                }
            }

            return null;
        }
    }
}
