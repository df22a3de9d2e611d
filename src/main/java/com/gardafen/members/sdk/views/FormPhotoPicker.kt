/*
 * A form field that lets the user attach photos in a grid of picker slots, three per row, and
 * reports them as the field's value. The constructor reads hidden screen fields for the photo
 * limit and the minimum, then builds the title, one row per three slots, the slots and an error
 * line. Tapping an empty slot hands the upload options to photoHandler, whose callback opens the
 * photo modal. The modal's result comes back through photoModalDidFinishWithImage into
 * photosArray. photosArray drives updatePhotos, validation, the error text and getFieldValue, and
 * its order maps one to one onto pickersArray.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.transition.TransitionManager
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.concurrency.NamedThread
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.PhotoModalViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.dialogByName
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.ImageUploader
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction
import com.gardafen.members.sdk.utils.GardafenViewUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.TextViewUtils
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.ui.NumberUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

/**
 * Implements the field value, validation and photo modal callbacks itself. The validation methods
 * it overrides replace those of DefaultFieldValidationHandler.
 */
@SuppressLint("ViewConstructor")
class FormPhotoPicker(private val mainAct: MainActivity, private val controller: BaseViewController, private val field: Field) :  LinearLayout(mainAct), FieldValueHandler, PhotoModalViewControllerAction, IFieldValidationHandler by DefaultFieldValidationHandler(field) {
    private var titleLabel : FormTextLabelTextView? = null

    /**
     * Grid rows, each holding up to three pickers. A row's position times three plus a child's
     * position gives that picker's slot index.
     */
    private val layoutRowsArray = ArrayList<LinearLayout>()
    /**
     * Chosen photos in slot order: photo n is shown in pickersArray[n]. Edits and new picks are
     * appended at the end.
     */
    val photosArray = ArrayList<Photo>()
    private var photoLimit = DEFAULT_PHOTO_LIMIT
    /**
     * All pickers in slot order, across every row.
     */
    private val pickersArray = ArrayList<PhotoPickerImageView>()
    private val errorView : TextView
    /**
     * Minimum photo count, taken from the hidden field photo_minimum_limit. isValid and the error
     * text compare photosArray.size against it.
     */
    private val photoMinLimit : Int
    /**
     * The callback opens the edit modal for a photo the handler produces.
     */
    private val photoHandler = PhotoHandler(mainAct) { photo -> presentPhotoEditScreen(photo) }
    private val layoutsContainer: LinearLayout

    /**
     * Resolved on first use and then cached. It is the nearest ancestor with the screen items
     * container id, or else the direct parent.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        GardafenViewUtils.findParentViewGroupWithId(this, com.gardafen.members.sdk.R.id.gardafen_screen_items_container) ?: parent as? ViewGroup
    }

    /**
     * Works out the tapped slot from the row and child position. A match counts if the tapped view
     * is the row child itself or sits inside it. For example, the third child of the second row
     * gives 3*1+2 = 5.
     */
    private val clickListener = OnClickListener { view ->
        var photoIndexPicked = -1
        for ((layoutIndex, layout) in layoutRowsArray.withIndex()) {
            for (i in 0 until layout.childCount) {
                val childAt = layout.getChildAt(i)
                if (childAt != view && (childAt !is ViewGroup || childAt.indexOfChild(view) == -1)) continue
                photoIndexPicked = 3 * layoutIndex + i
                break
            }
        }

        // A filled slot opens the remove/edit dialog for that slot's index. An empty slot forwards
        // the file picker and suppress options to photoHandler.
        mainAct.hideError()
        val photoPickerView = view as PhotoPickerImageView
        if (photoPickerView.isPreviewImageSet) {
            showEditPhotoOptions(photoIndexPicked)
        } else {
            val showFilePicker = field.params?.contains("TDFieldOptionShowFilePicker") == true
            val suppressPhotoOptions = field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
            photoHandler.updateUploadOptions(showFilePicker, suppressPhotoOptions)
        }
    }

    init {
        field.view = this
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        // The custom limit counts only when the field has TDFieldOptionAllowMoreImages. A missing
        // or non-numeric value falls back to the default of 3.
        val layoutCustomImagesCount = Field.getFieldByName(field.screen.hiddenFields, "photo_upload_limit")?.text?.let { imagesCount ->
            if (field.params?.contains("TDFieldOptionAllowMoreImages") == true) imagesCount else null
        }
        photoLimit = layoutCustomImagesCount?.toIntOrNull() ?: DEFAULT_PHOTO_LIMIT

        photoMinLimit = Misc.parseInt(Field.getFieldByName(field.screen.hiddenFields, "photo_minimum_limit")?.text)

        // A label is added when the field has its own non-blank title, or when the limit is 3. In
        // that second case a blank title is replaced by the localized default text. A blank title
        // with any other limit gives no label.
        var titleStr = field.title?.takeIf { it.isNotBlank() } ?: StringUtils.localized("Share up to %s photos with the doctor", photoLimit).orEmpty()
        if ((titleStr.isNotEmpty() && field.title == titleStr) || photoLimit == 3) {
            val titleLabel = FormTextLabelTextView(mainAct).apply {
                text = titleStr
                TextViewUtils.setTypography(this, Typography.Input.STRONG);
                setTextColor(0xFF565757.toInt())
            }
            this.addView(titleLabel)
            this.titleLabel = titleLabel
        }

        // Rows needed for the limit. A limit of 7 gives ceil(7/3.0) = 3 rows, holding 3, 3 and 1
        // pickers.
        val layoutCount = Math.ceil(photoLimit / 3.0).toInt()

        val layoutsContainer = LinearLayout(mainAct).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            orientation = VERTICAL
            weightSum = layoutCount.toFloat()
        }
        this.addView(layoutsContainer)
        this.layoutsContainer = layoutsContainer

        var remainingCount = photoLimit
        val tintColor = ColorUtils.colorForColorString(mainAct, field.color?.takeIf { it.isNotBlank() } ?: field.screen?.barColor)

        for (i in 0 until layoutCount) {
            val layout = LinearLayout(mainAct).apply {
                val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                layoutParams.topMargin = NumberUtils.dpToPx(10)
                this.weightSum = 3F
                this.layoutParams = layoutParams
            }
            layoutRowsArray.add(layout)
            layoutsContainer.addView(layout)
            // photosArray is still empty here, so every row after the first starts GONE.
            // updatePhotos reveals rows as photos are added.
            if (i > 0 && photosArray.size < 3) {
                layout.visibility = GONE
            }

            // Fills the row up to three pickers until the limit is used up. pickerNumber is the
            // 1-based slot number.
            while (layout.childCount < 3 && remainingCount > 0) {
                val pickerNumber = i * 3 + layout.childCount + 1
                val photoPickerView = addPhotoPickerViewToLayout(layout, tintColor, pickerNumber)
                pickersArray.add(photoPickerView)
                remainingCount--

                if (ApiInstance.isAutomatedTesting) {
                    // Read after the add, so this is the 0-based slot. For the second picker of
                    // row 1: pickerNumber 1*3+1+1 = 5, and index 1*3+2-1 = 4.
                    val index = i * 3 + layout.childCount - 1
                    photoPickerView.setTag(com.gardafen.members.sdk.R.integer.photo_picker_index, index)
                }
            }
        }

        // Error View
        errorView = createErrorView()
        this.addView(errorView)
    }

    override fun getField() = this.field

    private var errorStatus = false
    override fun isErrorStatus() = errorStatus

    /**
     * Animates the change through the scene root, recolors the title, and shows the error line
     * only when there is message text. It then marks just the empty slots.
     */
    override fun setErrorStatus(isErrorStatus: Boolean) {
        errorStatus = isErrorStatus

        beginDelayedTransitionForParent()

        titleLabel?.setTextColor(if (isErrorStatus) 0xFFC9311A.toInt() else 0xFF565757.toInt())
        errorView.apply {
            visibility = if (isErrorStatus && !text.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        // Pickers whose slot index is at or past the photo count. With 1 photo and 3 pickers,
        // slots 1 and 2 get the error state.
        val hiddenPickers = pickersArray.filterIndexed { index, _ -> index > photosArray.size - 1 }
        for (hiddenPicker in hiddenPickers) {
            hiddenPicker.isErrorStatus = isErrorStatus
        }
    }

    /**
     * Starts hidden. setErrorMessage supplies its text, and setErrorStatus decides whether it
     * shows.
     */
    private fun createErrorView() : TextView {
        return AppCompatTextView(context).apply {
            id = View.generateViewId()
            visibility = View.GONE
            compoundDrawablePadding = NumberUtils.dpToPx(8)
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = NumberUtils.dpToPx(4)
                topMargin = NumberUtils.dpToPx(8)
            }
            setTextColor(Color.BLACK)
            this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_active, 0, 0, 0)
            TextViewUtils.setCompoundDrawablesColorFilter(this, 0xFFC9311A.toInt())
        }
    }

    /**
     * Receives the modal's photo and drops any entry it replaces. The new photo goes to the end,
     * so an edited photo moves to the last slot. The slots are then redrawn.
     */
    override fun photoModalDidFinishWithImage(photo: Photo, encodeBase64: Boolean, replacedUuid: String?) {
        if (encodeBase64) {
            // Encoding runs on a separate thread, so base64 and base64hashCode are set only after
            // that thread finishes. The thread is joined so the matching loop below reads the
            // new hash values.
            val encodeThread = NamedThread.Factory.create({ getBase64string(photo) }, "getBase64String")
            encodeThread.start()
            encodeThread.join()
        }

        // drop the previous entry of the edited photo before adding the new one
        val photoIterator = photosArray.iterator()
        while (photoIterator.hasNext()) {
            val existingPhoto = photoIterator.next()
            // In base64 mode a photo matches only by encoded content hash, and the uuid checks are
            // skipped. Otherwise it matches by its own uuid or by replacedUuid.
            if (encodeBase64) {
                if (existingPhoto.base64hashCode == photo.base64hashCode) {
                    photoIterator.remove()
                }
                continue
            }
            if (existingPhoto.uuid == photo.uuid) {
                photoIterator.remove()
                continue
            }
            if (replacedUuid != null && replacedUuid == existingPhoto.uuid) {
                photoIterator.remove()
            }
        }
        photosArray.add(photo)
        updatePhotos()
    }

    override fun setErrorMessage(message: String?) {
        errorView.text = message
    }

    /**
     * Counts photos only. With a minimum of 2, one photo is invalid and two are valid.
     */
    override fun isValid(): Boolean {
        return photosArray.size >= photoMinLimit
    }

    /**
     * Non-empty text in the hidden field photo_minimum_error overrides the built-in messages.
     */
    override fun getFieldErrorMessage(): String? {
        val photoMinErrorField = Field.getFieldByName(field.screen.hiddenFields, "photo_minimum_error")
        return if (photoMinErrorField?.text.isNullOrEmpty()) errorMessageByMinLimit
        else photoMinErrorField?.text
    }

    private val errorMessageByMinLimit: String?
        get() {
            // The wording depends on how many are still missing when the minimum is 3. One missing
            // gives "Third image is required", two gives the second-and-third message, and any
            // other count gives the generic message.
            return if (photoMinLimit == 3) {
                when (photoMinLimit - photosArray.size) {
                    1 -> StringUtils.localized("Third image is required")
                    2 -> StringUtils.localized("Second and third images are required")
                    else -> StringUtils.localized("Image upload is required")
                }
            } else {
                StringUtils.localized("Provide at least %s images.", photoMinLimit)
            }
        }

    private fun addPhotoPickerViewToLayout(layout: LinearLayout, tintColor: Int, pickerNumber: Int): PhotoPickerImageView {
        // False when the row already holds two children, meaning the new picker is the row's
        // third.
        val notThirdPicker = layout.childCount != 2
        val layoutPhotoPicker = PhotoPickerImageView(mainAct, notThirdPicker, pickerNumber, photoMinLimit).apply {
            this.setOnClickListener(clickListener)
        }
        layout.addView(layoutPhotoPicker)
        return layoutPhotoPicker
    }

    //get photos on from local directory
    private fun updatePhotos() {
        var elementWidth = 0
        pickersArray.forEach { pickerView ->
            val pickerIndex = pickersArray.indexOf(pickerView)
            if (pickerIndex < photosArray.size) {
                val path = photosArray[pickersArray.indexOf(pickerView)]
                if (pickerView.width != 0) elementWidth = pickerView.width
                PhotoHandler.setPreviewImage(context, elementWidth, pickerView, path.uri, path.pathTo)
            } else {
                pickerView.resetPreviewPhoto()
            }
        }

        // Shows every filled slot plus the next empty one. With 4 photos the count is 5: row 0 is
        // fully shown. Then the count is 2, so in row 1 children 0 and 1 become visible and child
        // 2 INVISIBLE. Rows from 2 on become GONE.
        var countToUpdate = photosArray.size + 1
        var layoutIndexToUpdate = 0
        while (countToUpdate > 0 && layoutIndexToUpdate < layoutRowsArray.size) {
            layoutRowsArray[layoutIndexToUpdate].visibility = View.VISIBLE
            // Only in the last reached row. A count of exactly 3 gives 3 % 3 = 0, so no children
            // change there.
            if (countToUpdate < 4) {
                for (i in 0 until countToUpdate % 3) {
                    layoutRowsArray[layoutIndexToUpdate].getChildAt(i).visibility = View.VISIBLE
                }
            }
            if (layoutIndexToUpdate > 0 && layoutRowsArray[layoutIndexToUpdate].childCount == 3) {
                when (countToUpdate) {
                    3 -> layoutRowsArray[layoutIndexToUpdate].getChildAt(2).visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the empty space. The visible pickers then
                    // stay at their one-third weight columns.
                    2 -> layoutRowsArray[layoutIndexToUpdate].getChildAt(2).visibility = View.INVISIBLE
                    1 -> {
                        layoutRowsArray[layoutIndexToUpdate].getChildAt(2).visibility = View.INVISIBLE
                        layoutRowsArray[layoutIndexToUpdate].getChildAt(1).visibility = View.INVISIBLE
                    }
                }
            }
            countToUpdate -= 3
            layoutIndexToUpdate += 1
        }

        // Meeting the minimum clears the error state. Falling below it does not set the error.
        if (photosArray.size >= photoMinLimit) {
            setErrorStatus(false)
        }

        if (layoutIndexToUpdate < layoutRowsArray.size) {
            for (index in layoutIndexToUpdate until layoutRowsArray.size) {
                layoutRowsArray[index].visibility = View.GONE
            }
        }
    }

    /**
     * Opens the photo modal for one photo and returns quietly if the named screen is not found.
     * The photo and this picker are stored in the screen's data. The modal is told not to upload
     * when the field sends base64.
     */
    private fun presentPhotoEditScreen(photo: Photo) {
        val screen = ApiInstance.data.getScreenByName(getPhotoModalScreenName()) ?: return
        screen.data["photo_data"] = photo
        screen.data["photo_modal_action_data"] = this

        val photoModalVC = PhotoModalViewController()
        photoModalVC.screenData = screen
        photoModalVC.photoUuid = photo.uuid
        photoModalVC.dontUpload = field.params.contains("TDFieldOptionSendBase64")
        photoModalVC.shouldShowFilePicker = field.params?.contains("TDFieldOptionShowFilePicker") == true
        photoModalVC.shouldSuppressPhotoOption = field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true

        //use the bar color of the field's screen for the photo modal
        field.screen.barColor?.let { photoModalVC.screenData?.barColor = it }

        // A navigation controller on the currently presented controller takes precedence. This
        // puts the modal on top of an already shown modal.
        val navigationController = mainAct.navigationController
        val navigationController2 = navigationController.presentedViewController?.navigationController
        if (navigationController2 != null) {
            navigationController2.showModalScreen(photoModalVC, null)
        } else {
            navigationController.showModalScreen(photoModalVC, null)
        }
    }

    /**
     * Reads the screen's modal_screen value. A JSON object goes through the registered String
     * deserializer, with failures logged. Anything else is read as a plain string. With no value,
     * the name is ConsultationPhotoModal.
     */
    private fun getPhotoModalScreenName() : String {
        val modalScreenName = field.screen?.let {
            val modalScreen = Misc.screenDataObject(it, "modal_screen")
            if (modalScreen is JSONObject) {
                // JSON values are read through the registered String deserializer
                val deserializer = runCatching {
                    JsonDeserializableContainer.jsonDeserializableMap[String::class]
                        ?: throw IllegalStateException(
                            "No [" + JsonDeserializable::class.simpleName + "] found for class " + String::class +
                                ". It should be added manually to " + JsonDeserializableContainer::class.qualifiedName +
                                ".jsonDeserializableMap"
                        )
                }.onFailure { e -> Logger.TDLogE(JsonDeserializableContainer, e.message) }.getOrNull()
                deserializer?.fromJsonOrNull(modalScreen) as String? ?: modalScreen as? String
            } else {
                modalScreen as? String
            }
        }
        return modalScreenName ?: "ConsultationPhotoModal"
    }

    @SuppressLint("WrongThread")
    private fun setTestingImage() {
        val photo = BitmapFactory.decodeResource(mainAct.resources, R.drawable.plain_gardafen_logo)

        try {
            val directory = testingDir
            val file = File(directory, "testingimage.png")
            val writer = FileOutputStream(file)

            photo.compress(Bitmap.CompressFormat.PNG, 85, writer)
            writer.flush()
            writer.close()

            presentPhotoEditScreen(Photo(file.absolutePath, "", null))
        } catch (e: IOException) {
        }
    }

    /**
     * The index is a position in photosArray, as placed in the edit dialog's action data. removeAt
     * throws for an index out of range.
     */
    fun removePhoto(index: Int) {
        photosArray.removeAt(index)
        updatePhotos()
    }

    fun editPhoto(index: Int) {
        val photo = photosArray[index]
        presentPhotoEditScreen(photo)
    }


    //show action sheet dialog with Remove and Edit button
    private fun showEditPhotoOptions(index: Int) {
        val screen = field.screen ?: return
        val dialog = dialogByName(screen, "edit_photo") ?: return
        val fields = dialog.fields

        Field.getFieldByName(fields, "remove")?.let { FieldUtils.addToActionData(it, "index", index) }

        val isEditLocked = field.params?.contains("TDFieldOptionDisableEdit") == true
        Field.getFieldByName(fields, "edit")?.let {
            if (isEditLocked) {
                fields.remove(it)
            } else {
                FieldUtils.addToActionData(it, "index", index)
            }
        }
        mainAct.showDialog(controller, dialog)
    }

    /**
     * Streams the compressed photo in 10 KiB chunks through a Base64 encoder. Closing the encoder
     * flushes the final block and padding before the text is read. On any exception it only logs,
     * so base64 and the hash keep their previous values.
     */
    private fun getBase64string(photo: Photo) {
        try {
            val photoInputStream = ImageUploader.getCompressedInputStreamFromPhoto(mainAct, photo)

            val buffer = ByteArray(10 * 1024)
            val bos = ByteArrayOutputStream()

            val b64os = Base64OutputStream(bos, Base64.DEFAULT)
            var bytesRead = 0

            // Base64.DEFAULT inserts line breaks, so the stored string contains newlines.
            while (photoInputStream.read(buffer).also { bytesRead = it } != -1) {
                b64os.write(buffer, 0, bytesRead)
            }
            b64os.close()

            val b64String = bos.toString()
            photo.base64 = b64String
            photo.base64hashCode = b64String.hashCode()
        } catch (e: Exception) {
            Logger.TDLogE(this, "error encoding base64")
        }
    }

    override fun getFieldValue() : Any {
        return getFieldValue(false)
    }

    /**
     * Builds {field.name: [photo maps]}. Each map has uuid and description, with missing values
     * sent as "". It also has uri when set, image with the local path when includeImage is true,
     * and image_base64 when TDFieldOptionSendBase64 is set and an encoding exists.
     */
    fun getFieldValue(includeImage : Boolean): HashMap<*, *> {
        var array = ArrayList<Any>()
        for (photo in photosArray) {
            var photoMap = HashMap<String, Any?>()
            photoMap["uuid"] = photo.uuid ?: ""
            photoMap["description"] = photo.title ?: ""
            photo.uri?.let {
                photoMap["uri"] = it
            }

            if(includeImage) {
                photoMap["image"] = photo.pathTo
            }
            if (field.params.contains("TDFieldOptionSendBase64")) {
                photo.base64?.let {
                    photoMap["image_base64"] = it
                }
            }

            array.add(photoMap)
        }

        val map = HashMap<String, Any?>()
        map[field.name] = array

        return map
    }

    /**
     * Reads entries under attached_images, which is a different key from the one getFieldValue
     * writes. The entries are appended to any photos already held. A non-map entry fails the cast
     * and throws.
     */
    override fun setFieldValue(value: Any) {
        if (value !is HashMap<*,*>) return

        val attachedImages = value["attached_images"] as? ArrayList<*> ?: return

        attachedImages.forEach { imageEntry ->
            val imageObj = imageEntry as HashMap<*, *>
            val photo = Photo(
                imageObj["image"] as String?,
                imageObj["description"] as String?,
                imageObj["uuid"] as String?
            )

            val photoUri = imageObj["uri"]
            if (photoUri is Uri) {
                photo.uri = photoUri
            }
            photosArray.add(photo)
        }

        // Previews need a measured width. So the redraw waits for the first layout pass with a
        // non-zero container width and then removes the listener, so it runs once.
        layoutsContainer.addOnLayoutChangeListener(object: OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (layoutsContainer.width != 0) {
                    updatePhotos()
                    layoutsContainer.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    override fun conditionalFieldAction() {}

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(R.dimen.gardafen_form_photo_picker_bottom_margin)
    }

    /**
     * Reapplies the title typography so the label follows the new configuration.
     */
    override fun onConfigurationChanged() {
        titleLabel?.let { TextViewUtils.setTypography(it, Typography.Input.STRONG); };
    }

    private fun beginDelayedTransitionForParent() {
        sceneRootForTransition?.let { TransitionManager.beginDelayedTransition(it) }
    }

    companion object {
        const val DEFAULT_PHOTO_LIMIT = 3
        const val TYPE = "photoPicker"

        /**
         * Builds the picker and hands it to UIFactory for insertion at viewIndex, then returns
         * whether that insertion succeeded. A null viewArray throws at the !! assertion.
         */
        fun create(context: MainActivity, viewArray: ViewGroup?, field: Field, viewIndex: Int, controller: BaseViewController): Boolean {
            val photoPickerView = FormPhotoPicker(context, controller, field)
            val success = UIFactory.Helpers.addFieldWithParams(context, viewArray!!, viewIndex, photoPickerView, field)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)

            return success
        }

        /**
         * A brand-named folder under the public Documents directory. It is null unless external
         * storage is mounted and the folder exists or can be created.
         */
        val testingDir: File?
            get() {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    ApiInstance.activityHelper.displayBrand + " Documents"
                )
                return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() &&
                    (directory.mkdirs() || directory.exists())) directory else null
            }
    }
}
