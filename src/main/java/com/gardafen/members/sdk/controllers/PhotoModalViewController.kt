/*
 * Shows a modal that previews one photo or file, lets the user name and type it, and then either
 * uploads it or hands it back through an action object. setupScreenWithData takes the Photo from
 * the screen data and edits the name and preview field models before the base class builds the
 * views, then looks up those views. setImage handles both the first photo and any replacement
 * picked through PhotoHandler, and closes the modal when the photo has no usable file. The
 * "/photo_uploads" action and the "addPhotoToConsult" selector both run addPhotoToConsult, which
 * starts FileUploadTask or calls PhotoModalViewControllerAction and goes back.
 */
package com.gardafen.members.sdk.controllers

import android.os.Build
import android.view.inputmethod.EditorInfo
import com.gardafen.members.sdk.api.ResponseFile
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FileUploadTask
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormImagePreview
import com.gardafen.members.sdk.views.FormPhotoPicker
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * ViewController that previews a photo or file and uploads it or adds it to a consult.
 */
class PhotoModalViewController : BaseViewController() {

    companion object {
        const val NAME = "PhotoModalViewController"

        @JvmField
        val PHOTO_UPLOAD_ERROR = StringUtils.localizedOrEmpty("Upload Error")
    }

    /**
     * Set from the screen data in setupScreenWithData and replaced by setImage; reading it before
     * then throws UninitializedPropertyAccessException.
     */
    lateinit var photo: Photo
    /**
     * When set, the submit button reads "Save changes", and addPhotoToConsult skips the upload
     * only while the current photo still has this uuid.
     */
    var photoUuid: String? = null
    private var nameField: Field? = null
    private var typeField: Field? = null
    private var imagePreviewField: Field? = null
    private var imagePreview: FormImagePreview? = null
    /**
     * With no photoUuid, true skips the upload; the flag is also passed to
     * photoModalDidFinishWithImage.
     */
    var dontUpload = false
    /**
     * This flag and shouldSuppressPhotoOption go to PhotoHandler.updateUploadOptions when
     * changePhoto runs.
     */
    var shouldShowFilePicker = false
    var shouldSuppressPhotoOption = false

    @JvmField
    var submitButton: CallToActionButton? = null

    @JvmField
    var callingController: BaseViewController? = null

    /**
     * Null until the base setup has built the views, or when the field's view is not a
     * FormTextFieldContainer.
     */
    val nameFieldView: FormTextFieldContainer?
        get() = nameField?.view as? FormTextFieldContainer

    /**
     * The "photo_data" entry must be a Photo, because the cast throws otherwise.
     */
    override fun setupScreenWithData(screen: Screen) {
        // Get the photo to show
        photo = screen.data["photo_data"] as Photo

        nameField = Field.getFieldByName(screen.fields, "photoName")
        typeField = Field.getFieldByName(screen.fields, "ref_attachment_type_cd")
        imagePreviewField = Field.getFieldByName(screen.fields, "photoPreview")

        // Set our name
        if (nameField != null) {
            nameField!!.text = photo.title
            nameField!!.color = screen.barColor
        }

        // Set up our image preview
        val photoExtension = photo.getFileExtension(mainAct)
        if (imagePreviewField != null) {
            imagePreviewField!!.accessibilityLabel =
                if (photo.getFileNameWithoutExtension() != null) photo.getFileNameWithoutExtension() else StringUtils.localizedOrEmpty("Preview")
            // For any extension other than PNG, GIF, JPG or JPEG, the preview field becomes a web
            // image showing an icon whose path is built from the extension's ext value.
            if (isNonPhoto(photoExtension)) {
                imagePreviewField!!.type = "webImage"
                imagePreviewField!!.params.add("TDFieldOptionTextAlignCenter")
                imagePreviewField!!.image =
                    "/api/v2/images/" + photoExtension.ext + "_icon.png"
                imagePreviewField!!.text = "{400,400}"
            }
        }

        // The field models are changed before this call so the views built here reflect them, and
        // the views are read only after it.
        super.setupScreenWithData(screen)

        imagePreview = imagePreviewField?.view as? FormImagePreview
        val addToConsultButtonField: Field = Field.getFieldByName(screen.fields, "addToConsultButton")
        submitButton = addToConsultButtonField.view as? CallToActionButton
        if (photoUuid != null && submitButton != null) {
            submitButton!!.setText(StringUtils.localizedOrEmpty("Save changes"))
        }
        setImage(photo)
        // Photos picked later through the handler go through setImage as well; a null result
        // leaves the current photo in place.
        photoHandler = PhotoHandler(mainAct) { photo -> if (photo != null) setImage(photo) }
    }

    private fun setImage(photo: Photo) {
        this.photo = photo
        val photoExtension = photo.getFileExtension(mainAct)
        var preview = imagePreview
        if (preview != null) {
            // Non-image files are not passed to the preview view, which keeps the icon set up in
            // setupScreenWithData.
            if (isNonPhoto(photoExtension)) preview = null
            preview?.setPhoto(photo)
        }

        // Close the modal and show an error if the photo has no usable file
        if (!isValidFile(photo)) {
            val handler = activity.getHandler()
            // After 300 ms on the activity's handler, the modal is hidden and then a download
            // error is shown.
            handler.postDelayed({
                activity.navigationController.hideModalScreen()
                activity.showError(StringUtils.localizedOrEmpty("Download Error"))
            }, 300)
        }
    }

    private fun isNonPhoto(photoExtension: ResponseFile.Extensions): Boolean {
        return photoExtension != ResponseFile.Extensions.PNG && photoExtension != ResponseFile.Extensions.GIF && photoExtension != ResponseFile.Extensions.JPG
            && photoExtension != ResponseFile.Extensions.JPEG
    }

    private val typeFieldView: FormTextFieldContainer?
        get() = typeField?.view as? FormTextFieldContainer

    override fun handleAction(action: Action?, field: Field?) {
        if (action?.value == "/photo_uploads") {
            addPhotoToConsult()
        } else {
            super.handleAction(action, field)
        }
    }

    override fun invokeSelector(name: String) {
        if (name == "addPhotoToConsult") {
            addPhotoToConsult()
        } else if (name == "changePhoto") {
            changePhoto()
        } else {
            super.invokeSelector(name)
        }
    }

    /**
     * Uploads when there is no photoUuid and dontUpload is false, when photoUuid differs from the
     * photo's uuid, or when the action data is not a FormPhotoPicker. Example: photoUuid "a",
     * photo.uuid "a" and a FormPhotoPicker as the action data skip the upload, and the photo goes
     * back through the callback instead.
     */
    private fun addPhotoToConsult() {
        // Always update our photo from the field
        val typeFieldView = typeFieldView
        if (typeFieldView != null) {
            photo.type = typeFieldView.fieldValue
        }

        // If we don't dontUpload, and we don't have the same exact data, bail and upload
        if ((photoUuid == null && !dontUpload) || (photoUuid != null && photoUuid != this.photo.uuid) || screenData.data["photo_modal_action_data"] !is FormPhotoPicker) {
            // Only the PhotoModal screen adds its params to the request
            if (screenData.name == "PhotoModal") {
                addParamsToUrlRequest(urlRequest)
            }
            // On the upload path the method returns here, without calling the action or going
            // back.
            FileUploadTask(this).execute()
            return
        }

        // Get our action object and send back the data
        val action =
            screenData.data["photo_modal_action_data"] as PhotoModalViewControllerAction
        // The returned photo carries photoUuid, the name field's text as its title, and the type
        // read at the start of this method.
        photo.uuid = photoUuid
        if (nameFieldView != null) {
            photo.title = nameFieldView!!.fieldValue
        }

        action.photoModalDidFinishWithImage(photo, dontUpload)
        activity.onBackPressed()
    }

    /**
     * photoHandler is created in setupScreenWithData, so this must run after it.
     */
    private fun changePhoto() {
        // Pass along all of our information to the PhotoHandler
        photoHandler!!.updateUploadOptions(shouldShowFilePicker, shouldSuppressPhotoOption)
    }

    /**
     * From Android 10 (Q) on, only a uri counts; below that, a non-empty pathTo or a uri does.
     * Example: on API 28 with an empty pathTo and no uri, the result is false.
     */
    fun isValidFile(photo: Photo?): Boolean {
        // We'll need a valid photo
        if (photo == null) return false

        // Not in legacy mode? Return if we have a uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return photo.uri != null
        }

        // We'll have a valid file if our photo has a file path
        return if (!photo.pathTo.isNullOrEmpty()) {
            true
        } else photo.uri != null
    }

    /**
     * Only the name field's keyboard gets the Done action.
     */
    override fun setLastFieldActionGo() {
        val nfv = nameFieldView
        nfv?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }
}
