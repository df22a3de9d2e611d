/*
 * Shows the "add photo" options dialog for taking a new photo, choosing an existing photo or
 * choosing a file, and provides helpers that prepare photo files and upload streams. Before the
 * dialog is filled, the method checks camera and write-storage permissions. When both are granted
 * it adds the option buttons to the radio group and shows the dialog at once. Otherwise it
 * registers a callback and requests the missing ones, and that callback adds the buttons allowed
 * by the result. While the flow is open, MainActivity's skipAuthPrompt is set true, and it is
 * reset on cancel or when the permission result arrives. The stream helpers recompress JPG, JPEG
 * and PNG photos to JPEG at MAINTAIN_QUALITY_PERCENT before upload.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.ui.Typography;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.extensions.TextViewUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.ui.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

public final class ImageUploader {
    /**
     * One %s slot takes the extension list; the formatted sentence is then used as a localization
     * key, so a custom list produces a key that may have no translation.
     */
    private static final String ACCEPTABLE_FILE_TYPES_TITLE = "Acceptable file types: %s. 15 MB max per file.";
   private static final String DEFAULT_ALLOWED_EXTENSIONS = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
    /**
     * JPEG quality passed to Bitmap.compress; it is package-visible and not final, so other code
     * in the package can change it at runtime.
     */
    static int MAINTAIN_QUALITY_PERCENT = 70;
    private static final String JPEG_FILE_PREFIX = "IMG_";
    static final String JPEG_FILE_SUFFIX = ".JPG";
    public static final String PHOTO_DATA_KEY = "photo_data";
    public static final String PHOTO_MODAL_ACTION_KEY = "photo_modal_action_data";
    public static final int EV_CAPTURE_REQUEST = 33332;
    public static final int EV_GALLERY_REQUEST = 33331;
    public static final int EV_PICKER_REQUEST = 33334;

    /**
     * RADIO builds the options through Misc.createRadioButton; TEXT builds icon-and-label
     * TextViews through createTextButton.
     */
    public enum ButtonType {
        RADIO,
        TEXT
    }

    //onUploadComplete() called after photo upload
    public interface OnPhotoUploadCompleteListener {
        void onUploadComplete(JSONObject response);
    }

    /**
     * Photo-only variant: it has no file option, uses the default extension list and shows radio
     * buttons.
     */
    @SuppressLint("NewApi")
    public static void showAddPhotoOptions(ActivityBase activity, Runnable takePhotoAction, Runnable onExistingPhotoChosenAction) {
        showAddPhotoOptions(activity, takePhotoAction, onExistingPhotoChosenAction, null, null,  ButtonType.RADIO);
    }

    /**
     * Any action left null gets no button in the dialog. A null or empty allowedExtensions falls
     * back to the default list.
     */
    @SuppressLint("NewApi")
    public static void showAddPhotoOptions(ActivityBase activity, Runnable onTakeNewPhotoAction,
                                           Runnable onExistingPhotoChosenAction, Runnable onExistingFileChosenAction,
                                           String allowedExtensions, ButtonType buttonType) {
        // The dialog is only filled here; dialog.show() runs later, once permissions are known to
        // allow it.
        Dialog dialog = activity.createOptionsDialog();

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).skipAuthPrompt = true;
        }

        final TextView header = dialog.findViewById(R.id.dialog_title);
        String type;
        // For example, null gives "Acceptable file types: JPG, JPEG, PNG, GIF, PDF, DOCX, DOC,
        // XLSX, XLS. 15 MB max per file."
        if( allowedExtensions == null || allowedExtensions.isEmpty()){
            type = String.format(ACCEPTABLE_FILE_TYPES_TITLE, DEFAULT_ALLOWED_EXTENSIONS);
        } else {
            type = String.format(ACCEPTABLE_FILE_TYPES_TITLE, allowedExtensions);
        }

        TextView chooseFileTextView = null;
        // With a file action, the super title shows "Upload attachments" and the header lists
        // accepted types. Without one, the header is the title and the types sentence is not
        // shown.
        if (onExistingFileChosenAction != null) {
            chooseFileTextView = dialog.findViewById(R.id.dialog_super_title);
            chooseFileTextView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)chooseFileTextView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            chooseFileTextView.setLayoutParams(layoutParams);
            chooseFileTextView.setText(ApiInstance.activityHelper.getLocalizedString("Upload attachments"));
            header.setVisibility(View.VISIBLE);
            header.setText(ApiInstance.activityHelper.getLocalizedString(type));
            header.setTypeface(TDFonts.mediumFont().inLight().getTypeface());
            header.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            chooseFileTextView = header;
            header.setText(ApiInstance.activityHelper.getLocalizedString("Add Existing Photo or Take New Photo"));
        }
        // Whichever view ended up as the title is reported to accessibility services as a heading.
        ViewCompat.setAccessibilityDelegate(chooseFileTextView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
        // Cancel clears skipAuthPrompt before dismissing, so the flag does not stay set after the
        // user backs out.
        final TDTextView cancel = (TDTextView)dialog.findViewById(R.id.dialog_cancel);
        cancel.setAccessibilityText(ApiInstance.activityHelper.getLocalizedString("Cancel upload attachments"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).skipAuthPrompt = false;
                }
                activity.dismissOptionsDialog();
            }
        });

        final RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);

        final TextView btnTakePhoto, btnChooseExistingPhoto, btnSelectFile;

        // The buttons are created but not attached here; they are added to radioGroup only in the
        // permission branches below.
        if (buttonType == ButtonType.RADIO) {
            btnTakePhoto = Misc.createRadioButton(activity);
            btnChooseExistingPhoto = Misc.createRadioButton(activity);
            btnSelectFile = Misc.createRadioButton(activity);
        } else {
            btnTakePhoto = createTextButton(activity, R.drawable.ic_camera);
            btnChooseExistingPhoto = createTextButton(activity, R.drawable.ic_photo_library);
            btnSelectFile = createTextButton(activity,  R.drawable.ic_file);
        }

        btnTakePhoto.setText(ApiInstance.activityHelper.getLocalizedString("Take Photo"));
        btnChooseExistingPhoto.setText(ApiInstance.activityHelper.getLocalizedString("Choose Existing Photo"));
        // The file button gets a label only when its action exists, and it is added to the group
        // only in that case too.
        if (onExistingFileChosenAction != null) {
            btnSelectFile.setText(ApiInstance.activityHelper.getLocalizedString("Choose File"));
        }

        boolean isTalkbackEnabled = ApiInstance.isTalkbackEnabled();
        // With TalkBack and radio buttons, choosing an option does not act at once. The OK button
        // appears once something is checked, and pressing it runs the action of the checked
        // option. The casts hold only because RADIO created RadioButtons.
        if (isTalkbackEnabled && buttonType == ButtonType.RADIO) {
            RadioButton rbTakePhotoCopy = (RadioButton) btnTakePhoto;
            RadioButton rbChooseExistingCopy = (RadioButton) btnChooseExistingPhoto;
            TextView okTakeNewPhotoCopy = dialog.findViewById(R.id.dialog_ok);

            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // A checkedId of -1 means the group's selection was cleared, so OK is hidden
                // again.
                if (checkedId != -1) {
                    okTakeNewPhotoCopy.setVisibility(View.VISIBLE);
                } else {
                    okTakeNewPhotoCopy.setVisibility(View.GONE);
                }
            });


            okTakeNewPhotoCopy.setOnClickListener(v -> {
                if (rbTakePhotoCopy.isChecked()) {
                    if (onTakeNewPhotoAction != null) {
                        onTakeNewPhotoAction.run();
                    }
                } else if (rbChooseExistingCopy.isChecked()) {
                    if (onExistingPhotoChosenAction != null) {
                        onExistingPhotoChosenAction.run();
                    }
                } else {
                    if (onExistingFileChosenAction != null) {
                        onExistingFileChosenAction.run();
                    }
                }

                activity.dismissOptionsDialog();
            });
        }else {

            // In every other case a tap runs its action and dismisses the dialog, and a button
            // whose action is null gets no listener.
            if (onTakeNewPhotoAction != null) {
                btnTakePhoto.setOnClickListener(v -> {
                    onTakeNewPhotoAction.run();
                    activity.dismissOptionsDialog();
                });
            }
            if (onExistingPhotoChosenAction != null) {
                btnChooseExistingPhoto.setOnClickListener(v -> {
                    onExistingPhotoChosenAction.run();
                    activity.dismissOptionsDialog();
                });
            }

            if (onExistingFileChosenAction != null) {
                btnSelectFile.setOnClickListener(v -> {
                    if (onExistingFileChosenAction != null) {
                        onExistingFileChosenAction.run();
                    }
                    activity.dismissOptionsDialog();
                });
            }
        }


        // Context.checkSelfPermission and Activity.requestPermissions are API 23 methods, covered
        // by the NewApi lint suppression on this method.
        boolean hasWriteStoragePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasCameraPermission = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // Only permissions not yet granted are requested; an empty array means both are granted
        // and no request is made.
        List<String> permissionsToCheck = new ArrayList<>();
        if(hasCameraPermission == false) {
            permissionsToCheck.add(Manifest.permission.CAMERA);
        }
        if( hasWriteStoragePermission == false){
            permissionsToCheck.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String[] permissionArray = permissionsToCheck.toArray(new String[permissionsToCheck.size()]);

        final ViewGroup  parentGroup = radioGroup;
        final TextView btnTakePhotoCopy = btnTakePhoto;
        final TextView btnChooseExistingCopy = btnChooseExistingPhoto;
        final TextView btnSelectFileCopy = btnSelectFile;

        // Handles the result by checking the permissions again rather than reading grantResults.
        // If write access is missing, it shows an error and no dialog. If only the camera is
        // missing, it shows the dialog without the take-photo option. If both are granted, every
        // option that has an action is shown.
        RequestPermissionResultCallback resultCallback = new RequestPermissionResultCallback() {
            @Override
            public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                // The flag is cleared first and set true again only on the branches that go on to
                // show the dialog.
                if( activity instanceof MainActivity){
                    ((MainActivity) activity).skipAuthPrompt = false;
                }
                // 23456 must match the request code passed to requestPermissions below, or this
                // callback ignores the result.
                if (requestCode == 23456) {
                    // Checking whether user granted the permission or not.
                    boolean statusWrite = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    boolean statusCamera = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (statusWrite == false) {
                        activity.showError(ApiInstance.activityHelper.getLocalizedString("Permission denial error"));
                    } else if( statusCamera == false){
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).skipAuthPrompt = true;
                        }
                        // show no camera access
                        if (onExistingPhotoChosenAction != null) {
                            parentGroup.addView(btnChooseExistingCopy);
                        }
                        if (onExistingFileChosenAction != null) {
                            parentGroup.addView(btnSelectFileCopy);
                        }
                        dialog.show();
                    }else{
                        if( activity instanceof MainActivity){
                            ((MainActivity) activity).skipAuthPrompt = true;
                        }

                        if (onTakeNewPhotoAction != null) {
                            parentGroup.addView(btnTakePhotoCopy);
                        }
                        if (onExistingPhotoChosenAction != null) {
                            parentGroup.addView(btnChooseExistingCopy);
                        }
                        if (onExistingFileChosenAction != null) {
                            parentGroup.addView(btnSelectFileCopy);
                        }
                        dialog.show();
                    }
                }
            }
        };



        // Both permissions are already held, so the dialog gets every option that has an action
        // and is shown directly.
        if (permissionArray.length == 0) {
            if( activity instanceof MainActivity){
                ((MainActivity) activity).skipAuthPrompt = true;
            }

            if (onTakeNewPhotoAction != null) {
                parentGroup.addView(btnTakePhotoCopy);
            }
            if (onExistingPhotoChosenAction != null) {
                parentGroup.addView(btnChooseExistingCopy);
            }

            if (onExistingFileChosenAction != null) {
                parentGroup.addView(btnSelectFileCopy);
            }
            dialog.show();
        } else {
            if( activity instanceof MainActivity){
                ((MainActivity) activity).skipAuthPrompt = true;
            }
            // The callback is registered before the request so the activity has it when the result
            // comes back.
            activity.setOnRequestPermissionResultCallback(resultCallback);
            activity.requestPermissions(permissionArray, 23456);
        }
    }


    /**
     * Gives "IMG_" followed by the time as yyyyMMdd_HHmmss, to the second, in the default time
     * zone and locale.
     */
    public static String getPhotoFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "";
        return imageFileName;
    }

    /**
     * File.createTempFile puts random digits between the prefix and ".JPG", so two calls in the
     * same second still get different files. If getAlbumDir returns null, the system temp
     * directory is used.
     */
    public static File setUpPhotoFile(Activity activity) throws IOException {
        File f = File.createTempFile(getPhotoFileName(), JPEG_FILE_SUFFIX, getAlbumDir(activity));
        return f;
    }

    private static File getAlbumDir(Activity activity) {
        // The target is a folder named after the app-name string inside the public Pictures
        // directory.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.gardafen_app_name));
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // mkdirs also returns false when the folder already exists, so exists() separates
            // "already there" from a real failure, and only a real failure returns null. When
            // storage is not mounted, the path is still returned even though it may not exist.
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()) {
                    Logger.TDLogE(ImageUploader.class, "failed to create directory");
                    return null;
                }
            }
        } else {
            Logger.TDLogE(ImageUploader.class, "External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

    /**
     * The size is the stream's available() count, which for the in-memory recompressed stream is
     * its full length. It is stored in photo.fileSize as well as returned. Any exception, such as
     * a missing file, is logged and gives 0.
     */
    public static long getPhotoFileSize(@NonNull Context context, @NonNull Photo photo) {
        try {
            InputStream inputStrFile = getCompressedInputStreamFromPhoto(context, photo);
            photo.fileSize = inputStrFile.available();
            return photo.fileSize;
        } catch (Exception e) {
            String photoUri = String.valueOf(photo.uri);
            Logger.TDLogE(ImageUploader.class, "error getting file size for uri: " + photoUri);
        }
        return 0;
    }


    /**
     * The whole compressed JPEG is held in memory as a byte array before it is wrapped as a
     * stream.
     */
    public static InputStream compressBitmapToInputStream(Bitmap bm) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, MAINTAIN_QUALITY_PERCENT, bos);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bos.toByteArray());
        return inputStream;
    }

    /**
     * The entire image is decoded into a Bitmap before recompression, so memory use grows with
     * pixel count rather than file size.
     */
    public static InputStream compressInputStreamToInputStream(InputStream is) {
        Bitmap bm = BitmapFactory.decodeStream(is);
        return compressBitmapToInputStream(bm);
    }

    public static InputStream getCompressedInputStreamFromPhoto(Context context, Photo photo) throws FileNotFoundException {
        InputStream inputStream;

        // Below Android 10 with a file path, the raw file bytes are sent unchanged. Otherwise the
        // content is read through the ContentResolver by uri. There, JPG, JPEG and PNG are
        // recompressed, so a PNG is sent as JPEG data, and other types are passed through as they
        // are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && photo.pathTo != null) {
            // this will keep EXIF data
            //we still have access to the file
            inputStream = new FileInputStream(new File(photo.pathTo));
        } else {
            // recompressing a photo removes its EXIF data
            ContentResolver cr = context.getContentResolver();
            if (isAPhotoFile(photo)) {
                inputStream = compressInputStreamToInputStream(cr.openInputStream(photo.uri));
            } else {
                inputStream = cr.openInputStream(photo.uri);
            }
        }
        return inputStream;
    }

    /**
     * The check is case-insensitive. GIF and document types return false, so they are never
     * recompressed.
     */
    public static boolean isAPhotoFile(Photo photo) {
        String ext = photo.fileExtension.getExt();
        return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png");
    }

    /**
     * Builds a label with the given icon on its left, tinted to the dialog text colour, that
     * accessibility services report as a Button.
     */
    private static TextView createTextButton(Context context, @DrawableRes int imageResourceId) {
        TextView result = new TextView(context);

        // Layout params
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 14dp top and bottom margins are converted to pixels for the current screen density.
        buttonLayoutParams.topMargin = NumberUtils.dpToPx(14);
        buttonLayoutParams.bottomMargin =NumberUtils.dpToPx(14);
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        result.setLayoutParams(buttonLayoutParams);

        // Text
        int textColor = ContextCompat.getColor(context, R.color.gardafen_dialog_text_color);
        TextViewUtils.setTypography(result, Typography.Input.DEFAULT);
        result.setTextColor(createTextColorList(textColor));

        result.setCompoundDrawablesWithIntrinsicBounds(imageResourceId, 0, 0, 0);
        result.setCompoundDrawablePadding(NumberUtils.dpToPx(10));
        TextViewUtils.setCompoundDrawablesColorFilter(result, textColor);

        // The class name is reported as Button so TalkBack announces the label as a button. The
        // callback is a Kotlin function type, which is why it returns Unit.INSTANCE.
        AccessibilityUtils.onInitializeAccessibilityNodeInfo(result, (v, info) -> { info.setClassName(Button.class.getName()); return Unit.INSTANCE;});

        return result;
    }

    private static ColorStateList createTextColorList(int textColor) {
        // ColorStateList uses the first state spec that matches, and the empty spec matches every
        // state, so the pressed entry must come first or it would never be used.
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_pressed}, //pressed
                new int[]{} //default
        };
        int[] colors = new int[] {
                ColorUtils.getHighlightColor(textColor),
                textColor
        };

        return new ColorStateList(states, colors);
    }
}
