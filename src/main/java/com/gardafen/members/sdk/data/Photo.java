/*
 * Holds one photo's metadata for upload: its path, title, uuid, optional content URI, base64 data,
 * upload file name and size. The extension comes from the cached fileExtension when set. Otherwise
 * it is read from the URI's file name through PhotoHandler and matched against
 * ResponseFile.Extensions, with JPG as the fallback. getContentType turns that extension into a
 * content type, and getFileNameWithoutExtension strips the suffix from uploadFilename.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.utils.PhotoHandler;

public final class Photo {

    public String title;
    public String uuid;
    public String base64;
    public String uploadFilename = "";
    public String pathTo;
    public String type;
    public Uri uri;
    public ResponseFile.Extensions fileExtension;
    public long fileSize = 0;
    public int base64hashCode;

    public Photo(String pathTo, String title, String uuid) {
        this.pathTo = pathTo;
        this.title = title;
        this.uuid = uuid;
    }

    /**
     * Matches by exact, case-sensitive comparison with each constant's getExt(), so "PNG" does not
     * match a lower-case "png" and any unmatched string gives JPG.
     */
    public static ResponseFile.Extensions getExtensionFromString(String extension) {
        for (ResponseFile.Extensions ext : ResponseFile.Extensions.values()) {
            if (ext.getExt().equals(extension)) {
                return ext;
            }
        }

        return ResponseFile.Extensions.JPG;
    }

    public ResponseFile.Extensions getFileExtension(Context context) {
        if (fileExtension != null) {
            return fileExtension;
        }

        // Reached only when fileExtension is null, so uri must then be set. A URI for
        // "scan.final.png" yields "png". A name with no period gives lastIndexOf -1, plus one is
        // 0, so the whole name is compared.
        String filename = PhotoHandler.getFileNameFromUri(context, uri);
        String ext = filename.substring(filename.lastIndexOf(".") + 1);
        return getExtensionFromString(ext);
    }

    /**
     * Returns uploadFilename without its extension. If uploadFilename is empty, it returns null.
     * If it has no extension, it returns uploadFilename unchanged.
     * @return String
     */
    public String getFileNameWithoutExtension() {
        if (!TextUtils.isEmpty(uploadFilename)) {
            String filenameWithoutExtension = uploadFilename;
            int lastPeriodIndex = uploadFilename.lastIndexOf(".");

            // Uses > 0 rather than >= 0, so a name such as ".png" is returned whole. For
            // "id.front.jpg" the result is "id.front".
            if (lastPeriodIndex > 0) {
                return uploadFilename.substring(0, lastPeriodIndex);
            }

            return filenameWithoutExtension;
        } else {
            return null;
        }
    }

    String getContentType(Context context) {
        ResponseFile.Extensions extension = getFileExtension(context);
        // A PNG is reported with JPG's content type; every other extension uses its own.
        if (extension.equals(ResponseFile.Extensions.PNG)) {
            extension = ResponseFile.Extensions.JPG;
        }

        return extension.getContentType();
    }
}
