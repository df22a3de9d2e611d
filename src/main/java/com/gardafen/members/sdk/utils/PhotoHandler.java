/*
 * Lets the user add a photo or file from the camera, the gallery or a document picker, and
 * delivers the result as a Photo to the OnPhotoReady callback. updateUploadOptions stores a
 * PhotoHandlerConfiguration and hands ImageUploader.showAddPhotoOptions one runnable for each
 * enabled source. Each runnable starts an activity through MainActivity and registers a result
 * callback there. skipAuthPrompt on the activity is set true before the launch and set false again
 * in that callback. The camera flow first creates its output target: a MediaStore entry on Android
 * 10 and later, or a FileProvider-backed file on older versions. The static helpers get names and
 * extensions from URIs and draw previews into an ImageView.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.data.Photo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoHandler {

    /**
     * Each result callback compares the returned request code with its own constant, so a result
     * for any other request is ignored.
     */
    private static final int REQUEST_CODE_IMAGE_FROM_GALLERY = 33331;
    private static final int REQUEST_CODE_TAKE_PHOTO = 33332;
    private static final int REQUEST_CODE_FILE_FROM_STORAGE = 33334;

    private MainActivity mainAct;
    /**
     * Set only by takePhotoFile. onPhotoIntentResult reads it and then resets it to null.
     */
    private String mCurrentPhotoPath;

    private OnPhotoReady onPhotoReady;
    private OnError onPhotoError;

    /**
     * Receives the Photo built by the gallery, file picker or camera flow, once that activity
     * returns RESULT_OK.
     */
    public interface OnPhotoReady {
        void photoReady(Photo photo);
    }

    /**
     * Only chooseFromAnywhere reports errors, when the picked file's extension is not among the
     * offered ones. When no OnError is given, such picks are dropped without any call.
     */
    public interface OnError {
        enum FileChoosingError {
            UNSUPPORTED_FILE_TYPE
        }

        void onError(FileChoosingError error);
    }

    public interface ConfigurationProvider {

        PhotoHandlerConfiguration getConfiguration();
    }

    public static class PhotoHandlerConfiguration {

        private final boolean showCameraOption, showGalleryOption, showFilePickerOption;

        /**
         * The given list is copied into this one. A null argument leaves it empty, and
         * chooseFromAnywhere then falls back to its default type set.
         */
        private final ArrayList<String> allowedExtensions = new ArrayList<>();

        public PhotoHandlerConfiguration(boolean showCameraOption,
                                         boolean showGalleryOption,
                                         boolean showFilePickerOption,
                                         @Nullable List<String> allowedExtensions) {
            this.showCameraOption = showCameraOption;
            this.showGalleryOption = showGalleryOption;
            this.showFilePickerOption = showFilePickerOption;
            if (allowedExtensions != null) {
                this.allowedExtensions.addAll(allowedExtensions);
            }
        }

        public boolean isShowFilePickerOption() {
            return showFilePickerOption;
        }

        public boolean isShowGalleryOption() {
            return showGalleryOption;
        }

        public boolean isShowCameraOption() {
            return showCameraOption;
        }

        public ArrayList<String> getAllowedExtensions() {
            return allowedExtensions;
        }

        /**
         * Upper-cases and joins with a comma and space, for example ["pdf", "jpg"] gives "PDF,
         * JPG". An empty list gives "".
         */
        public String getAllowedExtensionsAsString() {
            StringBuilder allExtensions = new StringBuilder();
            for (int i = 0; i < allowedExtensions.size(); ++i) {
                allExtensions.append(allowedExtensions.get(i).toUpperCase());
                if (i != allowedExtensions.size() - 1) {
                    allExtensions.append(", ");
                }
            }
            return allExtensions.toString();
        }
    }

    /**
     * onError may be null; the shorter constructor passes null.
     */
    public PhotoHandler(@NonNull MainActivity mainAct, @NonNull OnPhotoReady op, @Nullable OnError onError) {
        this.mainAct = mainAct;
        this.onPhotoReady = op;
        this.onPhotoError = onError;
    }

    public PhotoHandler(@NonNull MainActivity mainAct, @NonNull OnPhotoReady onPhotoReady) {
        this(mainAct, onPhotoReady, null);
    }

    /**
     * Returns the text after the last dot of the resolved name, for example "scan.report.pdf"
     * gives "pdf". With no dot, lastIndexOf returns -1, so the whole name comes back.
     */
    private static String getFileExtFromUri(Context context, Uri uri) {
        String fileName = getFileNameFromUri(context, uri);
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * For content URIs it reads DISPLAY_NAME from the first row of the resolver query, and the
     * cursor is closed by try-with-resources. Otherwise, or when that yields null, it uses the
     * last segment of the URI path, so a path ending "/dir/b.jpg" gives "b.jpg".
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String fileName = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }

        if (fileName == null) {
            fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1);
            }
        }

        return fileName;
    }

    /**
     * Opens the system image picker. The resulting Photo is always tagged JPG, whatever the picked
     * image's real format.
     */
    private void chooseFromGallery() {
        if (mainAct != null) mainAct.skipAuthPrompt = true;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        mainAct.startActivityForResult(intent, REQUEST_CODE_IMAGE_FROM_GALLERY);
        mainAct.setActivityResultCallback((code, resultCode, data) -> {
            if (mainAct != null) mainAct.skipAuthPrompt = false;

            // A null data Intent or a non-OK result code leaves onPhotoReady uncalled, but
            // skipAuthPrompt is still reset above.
            if (REQUEST_CODE_IMAGE_FROM_GALLERY == code && Activity.RESULT_OK == resultCode && data != null) {
                String filePath = Misc.getFilePathFromIntentData(mainAct, data);
                Photo photo = new Photo(filePath, "", null);
                photo.uri = data.getData();
                photo.uploadFilename = PhotoHandler.getFileNameFromUri(mainAct, photo.uri);
                photo.fileExtension = ResponseFile.Extensions.JPG;
                onPhotoReady.photoReady(photo);
            }
        });
    }

    /**
     * Reads the configuration field, so updateUploadOptions must have run first. The chosen
     * extensions decide both the picker's MIME filter and which results are accepted.
     */
    private void chooseFromAnywhere() {
        if (mainAct != null) mainAct.skipAuthPrompt = true;

        List<String> compatibleExtensions = configuration.getAllowedExtensions();
        StringBuilder extensionsList = new StringBuilder();
        List<ResponseFile.Extensions> chooseableExtensions = new ArrayList<>();

        for (int i = 0; i < compatibleExtensions.size(); ++i) {
            // Configured extensions are lower-cased before lookup. Ones that findByExtension does
            // not recognise are skipped.
            ResponseFile.Extensions extension = ResponseFile.Extensions.findByExtension(compatibleExtensions.get(i).toLowerCase());
            if (extension == null) continue;

            // Audio types are left out only when running as the SDK inside the Gardafen app; in
            // every other case each recognised extension is offered.
            if (!Misc.isSdk() || !Misc.isGardafen(mainAct) || !extension.getContentType().contains("audio")) {
                chooseableExtensions.add(extension);
                extensionsList.append(extension.getContentType());
                if (i < chooseableExtensions.size() - 1) {
                    extensionsList.append("|");
                }
            }
        }

        // An empty result means the configuration listed nothing usable, so it falls back to every
        // known type, except audio in the Gardafen app or the SDK.
        if (chooseableExtensions.isEmpty()) {
            if (Misc.isGardafen(mainAct) || Misc.isSdk()) {
                List<ResponseFile.Extensions> supportedExtensions = Arrays.asList(ResponseFile.Extensions.values());
                for (int i = 0; i < supportedExtensions.size(); ++i) {
                    ResponseFile.Extensions extension = supportedExtensions.get(i);
                    if (!extension.getContentType().contains("audio")) {
                        chooseableExtensions.add(extension);
                        extensionsList.append(extension.getContentType());

                        if (i < chooseableExtensions.size() - 1) {
                            extensionsList.append("|");
                        }
                    }
                }
            } else {
                // Outside the Gardafen app and the SDK, no file extensions means all files are allowed
                chooseableExtensions.addAll(Arrays.asList(ResponseFile.Extensions.values()));
                extensionsList.append("*/*");
            }
        }

        // One MIME type per accepted extension, passed as EXTRA_MIME_TYPES so the picker can
        // filter on several types at once.
        String[] extensionMimeTypes = new String[chooseableExtensions.size()];
        for (int i = 0; i < chooseableExtensions.size(); ++i) {
            extensionMimeTypes[i] = chooseableExtensions.get(i).getContentType();
        }

        // CATEGORY_OPENABLE limits results to items that can be opened as a stream through the
        // content resolver.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(extensionsList.toString());
        intent.putExtra(Intent.EXTRA_MIME_TYPES, extensionMimeTypes);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        mainAct.startActivityForResult(intent, REQUEST_CODE_FILE_FROM_STORAGE);
        mainAct.setActivityResultCallback((code, resultCode, data) -> {
            if (mainAct != null) mainAct.skipAuthPrompt = false;

            if (REQUEST_CODE_FILE_FROM_STORAGE == code && Activity.RESULT_OK == resultCode && data != null) {
                String filePath = Misc.getFilePathFromIntentData(mainAct, data);
                Photo photo = new Photo(filePath, "", null);
                photo.uri = data.getData();
                photo.uploadFilename = PhotoHandler.getFileNameFromUri(mainAct, photo.uri);
                // The extension comes from the file name, not from the file's contents.
                photo.fileExtension = Photo.getExtensionFromString(PhotoHandler.getFileExtFromUri(mainAct, photo.uri));

                // chooseableExtensions is captured by the lambda, so the check uses the list
                // offered at launch. For example, with a configuration of ["pdf"], picking "x.png"
                // gives PNG, which is not in the list, so UNSUPPORTED_FILE_TYPE is reported.
                if (!chooseableExtensions.contains(photo.fileExtension)) {
                    if (onPhotoError != null) {
                        onPhotoError.onError(OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE);
                    }
                } else {
                    onPhotoReady.photoReady(photo);
                }
            }
        });
    }

    /**
     * Android 10 (API 29, Q) and later write the capture through a MediaStore URI; older versions
     * use a file exposed by FileProvider.
     */
    private void takePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takePhotoUri();
        } else {
            takePhotoFile();
        }
    }

    /**
     * The authority is built from the package name and must match a FileProvider declared for this
     * app. Any failure is only logged, and the camera is not started.
     */
    private void takePhotoFile() {
        try {
            File mFile = ImageUploader.setUpPhotoFile(mainAct);
            mCurrentPhotoPath = mFile.getAbsolutePath();
            Uri imageUri = FileProvider.getUriForFile(
                    mainAct,
                    mainAct.getPackageName() + ".teladocpicturesprovider",
                    mFile
            );

            takePhotoIntent(imageUri, mFile.getName());
        } catch (Exception e) {
            Logger.TDLogE(this, "error setting temp photo file: " + e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void takePhotoUri() {
        ContentValues values = new ContentValues();
        String fileName = ImageUploader.getPhotoFileName() + ".JPG";
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // While IS_PENDING is 1, MediaStore hides the entry from other apps.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        ContentResolver resolver = mainAct.getContentResolver();
        Uri photoUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        Logger.TDLogI(this, "photoUri: " + photoUri);

        // If the insert fails, nothing is launched and no callback is registered.
        if (photoUri == null) {
            Logger.TDLogE(this, "photoUri null");
            return;
        }

        // Opening the descriptor in "w" mode confirms the entry is writable before the pending
        // flag is cleared. The descriptor is closed when this block ends, right after the camera
        // activity is started.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(photoUri, "w", null)) {
            values.clear();
            values.put(MediaStore.Audio.Media.IS_PENDING, 0);
            resolver.update(photoUri, values, null, null);
            takePhotoIntent(photoUri, fileName);
        } catch (IOException e) {
            Logger.TDLogE(this, "error opening file descriptor: " + e.getMessage());
        }
    }

    private void takePhotoIntent(@NonNull Uri outputUri, String fileName) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mainAct.skipAuthPrompt = true;

        // With no camera activity the method returns early and clears skipAuthPrompt again.
        if (takePhotoIntent.resolveActivity(mainAct.getPackageManager()) == null) {
            Logger.TDLogE(this, "takePictureIntent activity not resolved");
            mainAct.skipAuthPrompt = false;
            return;
        }

        // With EXTRA_OUTPUT set, the camera writes the full image to outputUri, so the result
        // callback does not need the data Intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        mainAct.startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
        mainAct.setActivityResultCallback((code, resultCode, data) -> {
            mainAct.skipAuthPrompt = false;

            Logger.TDLogI(this, "takePhotoIntent, resultCode: " + resultCode);

            // Only RESULT_OK delivers a Photo. A cancelled capture just resets skipAuthPrompt.
            if (REQUEST_CODE_TAKE_PHOTO == code && Activity.RESULT_OK == resultCode) {
                onPhotoIntentResult(outputUri, fileName);
            }
        });
    }

    /**
     * The path is null on the MediaStore flow, since only takePhotoFile sets it. Resetting it
     * afterwards keeps one capture's path out of the next.
     */
    private void onPhotoIntentResult(@NonNull Uri outputUri, String fileName) {
        Photo photo = new Photo(mCurrentPhotoPath, "", null);
        photo.uri = outputUri;
        photo.uploadFilename = fileName;
        photo.fileExtension = ResponseFile.Extensions.JPG;
        onPhotoReady.photoReady(photo);
        mCurrentPhotoPath = null;
    }

    /**
     * A null path counts as missing.
     */
    private static boolean fileExists(String path) {
        return path != null && (new File(path)).exists();
    }

    /**
     * Picks the preview by file-name extension: fixed icons for documents and audio, and a
     * decoded, orientation-adjusted bitmap for JPG, JPEG, PNG and GIF. It returns false only when
     * the stream cannot be opened on the pre-Q fallback. Otherwise it returns true, or the result
     * of setImageWithOrientation for images.
     */
    public static boolean setPreviewImage(Context context, int size, ImageView iv, Uri photoUri, String photoPath) {
        String fileExt = PhotoHandler.getFileExtFromUri(context, photoUri);
        ResponseFile.Extensions extension = Photo.getExtensionFromString(fileExt);

        if (extension == ResponseFile.Extensions.PDF) {
            iv.setImageResource(R.drawable.icn_pdf);
            return true;
        } else if (extension == ResponseFile.Extensions.DOC || extension == ResponseFile.Extensions.DOCX) {
            iv.setImageResource(R.drawable.icn_doc);
            return true;
        } else if (extension == ResponseFile.Extensions.XLS || extension == ResponseFile.Extensions.XLSX) {
            iv.setImageResource(R.drawable.icn_xls);
            return true;
        } else if (extension == ResponseFile.Extensions.MP3
                || extension == ResponseFile.Extensions.MP4
                || extension == ResponseFile.Extensions.WAV
                || extension == ResponseFile.Extensions.M4A
                || extension == ResponseFile.Extensions.AAC) {
            iv.setImageResource(R.drawable.ic_audio);
            return true;
        } else if (extension == ResponseFile.Extensions.JPG || extension == ResponseFile.Extensions.JPEG
                || extension == ResponseFile.Extensions.PNG || extension == ResponseFile.Extensions.GIF){
            Bitmap b;
            ExifInterface e;

            // On Q and later the image is read through the URI. Older versions prefer the file
            // path when that file exists, and otherwise decode a stream from the content resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b = Graphics.getBitmapFromUri(context, photoUri);
                e = Graphics.getExifInterfaceForUri(context, photoUri);
            } else {
                if (fileExists(photoPath)) {
                    b = Graphics.getBitmapFromFilePath(context, photoPath);
                    e = Graphics.getExifInterfaceForFilePath(photoPath);
                } else {
                    try {
                        InputStream is = context.getContentResolver().openInputStream(photoUri);
                        b = BitmapFactory.decodeStream(is);
                    } catch (Exception ex) {
                        return false;
                    }
                    e = Graphics.getExifInterfaceForUri(context, photoUri);
                }
            }

            return Graphics.setImageWithOrientation(size, b, e, iv);
        } else {
            // Any other extension, including unrecognised ones, shows icn_heart.
            iv.setImageResource(R.drawable.icn_heart);
            return true;
        }
    }

    /**
     * When allExtensionsAllowed is true, camera and gallery are hidden. The null extension list
     * makes chooseFromAnywhere use its fallback. For example, (true, false) offers camera, gallery
     * and file picker.
     */
    public void updateUploadOptions(boolean showFilePickerOption, boolean allExtensionsAllowed) {
        updateUploadOptions(new PhotoHandlerConfiguration(!allExtensionsAllowed, !allExtensionsAllowed, showFilePickerOption, null), ImageUploader.ButtonType.RADIO);
    }

    /**
     * Stays null until updateUploadOptions stores one; chooseFromAnywhere depends on it.
     */
    private PhotoHandlerConfiguration configuration = null;

    public void updateUploadOptions(PhotoHandlerConfiguration configuration, ImageUploader.ButtonType buttonType) {
        this.configuration = configuration;
        // A disabled source gets a null runnable, which is passed on to showAddPhotoOptions.
        Runnable runFromStorage = configuration.isShowFilePickerOption() ? this::chooseFromAnywhere : null;
        Runnable runTakePhoto = configuration.isShowCameraOption() ? this::takePhoto : null;
        Runnable runChooseFromGallery = configuration.isShowGalleryOption() ? this::chooseFromGallery : null;
        ImageUploader.showAddPhotoOptions(mainAct, runTakePhoto, runChooseFromGallery, runFromStorage,
                configuration.getAllowedExtensionsAsString(),
                buttonType);
    }

}
