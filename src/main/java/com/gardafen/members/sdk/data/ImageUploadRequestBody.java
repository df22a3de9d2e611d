/*
 * OkHttp request body that uploads a photo's compressed data from ImageUploader, copying it in
 * 4096-byte chunks. The content type comes from the photo and the length from its recorded file
 * size. writeTo opens a new stream on every call, so a request that is written again sends the
 * full body again.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import com.gardafen.members.sdk.utils.ImageUploader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Upload body for a photo or file: streams the same bytes ImageUploader measures and reports the
 * running count of bytes written to the listener.
 */
public final class ImageUploadRequestBody extends RequestBody {
    private static final int BUFFER_SIZE = 4096;

    public interface ProgressListener {
        void transferred(long bytesWritten);
    }

    private final Context context;
    private final Photo photo;
    private final ProgressListener progressListener;

    public ImageUploadRequestBody(Context context, Photo photo, ProgressListener progressListener) {
        this.context = context;
        this.photo = photo;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        // MediaType.parse gives null for a string it cannot parse, and OkHttp then sends no
        // content type.
        return MediaType.parse(photo.getContentType(context));
    }

    /**
     * photo.fileSize is set by ImageUploader.getPhotoFileSize; before that the length is unknown.
     */
    @Override
    public long contentLength() {
        // -1 tells OkHttp the length is unknown, and the body is then sent with chunked transfer
        // encoding.
        return photo.fileSize > 0 ? photo.fileSize : -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // try-with-resources closes the stream even when a write fails partway through.
        try (InputStream inputStream = ImageUploader.getCompressedInputStreamFromPhoto(context, photo)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long uploaded = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // A null listener is allowed; progress reports are then simply skipped.
                if (progressListener != null) {
                    // The listener gets the running total, not the chunk size: three full reads
                    // report 4096, 8192 and 12288.
                    progressListener.transferred(uploaded);
                }
            }
        }
    }
}
