/*
 * Builds a multi-line text input for a form Field. It stacks an optional title, two separators
 * and, between them, either a bold read-only label (for locked fields) or an EditText beside a
 * hidden error-status box. Typing copies the text into field.text, updates the optional character
 * counter and clears any shown error. Validation combines emptiness, the optional flag and an
 * optional regex check. setErrorStatus records the state in a DefaultFieldValidationHandler and
 * shows or hides the status icon. The static create method builds the container and hands it to
 * UIFactory helpers for placement.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IFieldValidationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.ValidationExtensionsKt;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.ui.NumberUtils;

import java.util.Locale;

public final class FormTextViewContainer
  extends LinearLayout
  implements FieldValueHandler, IFieldValidationHandler
{
  public static String TYPE = "formTextView";
  private MainActivity mainAct;
  private EditText editTextView;
  private FrameLayout statusContainer;
  private ImageView errorView;
  private Field field;
  /**
   * Holds the error flag and message; this class forwards to it and adds the visual error state on
   * top.
   */
  private final DefaultFieldValidationHandler defaultFieldValidationHandler;
  
  /**
   * Stays null unless the field params include TDFieldOptionShowCharacterCounter; every use checks
   * for null first.
   */
  private CharacterCounter characterCounter;
  
  public FormTextViewContainer(Activity activity, final Field field)
  {
    super(activity);
    float density = getResources().getDisplayMetrics().density;
    this.field = field;
    // Registering this container as field.view is what lets createCharacterCounter add its counter
    // to this same layout later.
    field.view = this;
    // mainAct stays null for any other activity, so hideErrorStatus checks it before asking the
    // activity to hide its error.
    if ((activity instanceof MainActivity)) {
      mainAct = ((MainActivity)activity);
    }
    this.defaultFieldValidationHandler = new DefaultFieldValidationHandler(field);
    // Orientation 1 is vertical; the container matches the parent's width (-1) and wraps its
    // content's height (-2).
    setOrientation(1);
    getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    String title = field.title;
    String text = field.text;
    String placeholder = field.placeholder;
    
    // Only the initial text is upper-cased, using the English locale so the result does not depend
    // on the device locale; text typed later is stored as entered.
    if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
      text = text.toUpperCase(Locale.ENGLISH);
    }
    // 8 dp in pixels: at density 2.0 this is 16 px, used as the title's bottom padding and the
    // input's padding on every side.
    int padding = Math.round(8.0F * density);
    if (!title.isEmpty())
    {
      FormTextLabelTextView titleView = new FormTextLabelTextView(activity);
      titleView.setText(title);
      titleView.setPadding(0, 0, 0, padding);
      TDFont.setFont(titleView, TDFonts.fieldTitleLabelFont());
      addView(titleView);
    }
    addView(getSeparatorView(activity));
    // The status box is built even for locked fields, so hideErrorStatus can read its visibility
    // without a null check; it starts GONE (8), with a fixed width from resources and full height.
    statusContainer = new FrameLayout(activity);
    statusContainer.setLayoutParams(new LinearLayout.LayoutParams(getResources()
      .getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width), -1));
    statusContainer.setVisibility(8);
    errorView = new ImageView(activity);
    FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(-2, -2);
    errorParams.gravity = 16;
    errorParams.leftMargin = Math.round(9.5F * density);
    errorView.setLayoutParams(errorParams);
    errorView.setVisibility(8);
    errorView.setImageResource(R.drawable.icn_error_dot);
    statusContainer.addView(errorView);
    // A locked field shows its text as a padded bold label and shows nothing when the text is
    // empty; editTextView then stays null, which the error and value methods check for.
    if (field.params.contains("TDFieldOptionLocked")) {
      if (!text.isEmpty())
      {
        FormTextLabelTextView lockedView = new FormTextLabelTextView(activity);
        lockedView.setBold(true);
        lockedView.setText(text);
        lockedView.setPadding(padding, padding, padding, padding);
        lockedView.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        addView(lockedView);
      }
    } else
    {
      LinearLayout row = new LinearLayout(activity);
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -1);
      row.setOrientation(0);
      row.setLayoutParams(rowParams);
      EditText editText = new EditText(activity);
      editText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      editText.setPadding(padding, padding, padding, padding);
      editText.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
      statusContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
      editText.setLines(6);
      editText.setTextColor(-16777216);
      editText.setHintTextColor(ColorUtils.transparentColor(-16777216, 0.5F));
      editText.setGravity(48); // TOP
      
      // Autofill control exists only from API 26; 1 marks the input important for autofill when
      // the field opts in, 2 marks it not important.
      if (Build.VERSION.SDK_INT >= 26) {
        if (field.params.contains("TDFieldOptionNativeAutofill")) {
          editText.setImportantForAutofill(1);
        } else {
          editText.setImportantForAutofill(2);
        }
      }
      TDFont.setFont(editText, TDFonts.fieldBodyFont());
      Screen screen = field.screen;
      ColorUtils.setCursorColor(editText, screen == null ? null : screen.barColor);
      if (!placeholder.isEmpty()) {
        editText.setHint(placeholder);
      }
      // The text is set before the watcher is attached, so loading the initial value neither
      // clears errors nor rewrites field.text.
      editText.setText(text);
      editText.addTextChangedListener(new TextWatcher()
      {
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
        {
          hideErrorStatus();
        }
        
        public void onTextChanged(CharSequence sequence, int start, int before, int count)
        {
          // Keeps field.text equal to the input on every change; getFieldValue falls back to it.
          field.text = sequence.toString();
          if (characterCounter != null) {
            characterCounter.updateCount(sequence.toString().length());
          }
        }
        
        public void afterTextChanged(Editable editable) {}
      });
      editTextView = editText;
      
      row.addView(editTextView);
      row.addView(statusContainer);
      addView(row);
      
      // In automated-testing mode the content description becomes a lookup key: name "email" with
      // hint "Your email" gives "_FormTextField_email|Your email", and with no hint the "|" part
      // is left off.
      if ((ApiInstance.isAutomatedTesting) && (field.name != null))
      {
        String hintSuffix = editTextView.getHint() != null && editTextView.getHint().length() > 0
          ? "|" + editTextView.getHint() : "";
        editTextView.setContentDescription("_FormTextField_" + field.name + hintSuffix);
      }
    }
    addView(getSeparatorView(activity));
    
    // Created last so the counter is added below the bottom separator.
    if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
      characterCounter = createCharacterCounter(mainAct, field);
    }
  }
  
  /**
   * A missing max length becomes 0 before min and max go to the counter. The counter is added to
   * field.view, which the constructor set to this container, then aligned to the end with a 4 dp
   * top margin set on its existing layout params.
   */
  private CharacterCounter createCharacterCounter(MainActivity context, Field field)
  {
    Integer min = FieldUtils.getMinLength(field);
    Integer max = FieldUtils.getMaxLength(field);
    if (max == null) {
      max = Integer.valueOf(0);
    }
    CharacterCounter counter = new CharacterCounter(context, min, max);
    ((ViewGroup)field.view).addView(counter);
    counter.setGravity(Gravity.END);
    
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)counter.getLayoutParams();
    params.topMargin = NumberUtils.dpToPx(4);
    
    return counter;
  }
  
  /**
   * A new separator is built for each use, because one view can have only one parent.
   */
  private View getSeparatorView(Context context)
  {
    View separator = new View(context);
    separator.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    separator.setLayoutParams(new LinearLayout.LayoutParams(-1, getResources()
      .getDimensionPixelSize(R.dimen.gardafen_general_separator)));
    
    return separator;
  }
  
  /**
   * An empty input is valid only with TDFieldOptionIsOptional, and that case returns before any
   * regex check. With no EditText (a locked field) the base result is true. With
   * TDFieldOptionRegexValidation the result also needs the first element of validateRegex's pair
   * to be true.
   */
  public boolean isValid()
  {
    boolean valid = true;
    if (editTextView != null)
    {
      boolean empty = editTextView.getText().toString().isEmpty();
      
      if (empty && field.params.contains("TDFieldOptionIsOptional")) {
        return true;
      }
      valid = !empty;
    }
    
    if (field.params.contains("TDFieldOptionRegexValidation")) {
      return valid && ((Boolean)ValidationExtensionsKt.validateRegex(field, (String)getFieldValue()).first).booleanValue();
    }
    return valid;
  }
  
  public void setErrorStatus(boolean errorStatus)
  {
    defaultFieldValidationHandler.setErrorStatus(errorStatus);
    if (errorStatus) {
      showErrorStatus();
    } else {
      hideErrorStatus();
    }
  }
  
  public boolean isErrorStatus()
  {
    return defaultFieldValidationHandler.isErrorStatus();
  }
  
  public void setErrorMessage(@Nullable String message)
  {
    defaultFieldValidationHandler.setErrorMessage(message);
  }
  
  /**
   * Narrows the EditText to the container width minus the status box width so both fit in the row:
   * a 1080 px container with a 120 px box leaves 960 px. Then it reveals the box and the dot. Does
   * nothing for a locked field.
   */
  private void showErrorStatus()
  {
    if (editTextView == null) {
      return;
    }
    int editTextWidth = getWidth() - getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width);
    
    editTextView.setLayoutParams(new LinearLayout.LayoutParams(editTextWidth, -2));
    
    if (statusContainer != null) {
      statusContainer.setVisibility(0);
    }
    if (errorView != null) {
      errorView.setVisibility(0);
    }
  }
  
  /**
   * Acts only while the box is visible, so calls from the text watcher cost little when no error
   * is shown; it restores the input's full width.
   */
  private void hideErrorStatus()
  {
    if (statusContainer.getVisibility() == VISIBLE)
    {
      statusContainer.setVisibility(8);
      errorView.setVisibility(8);
      
      editTextView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      if (mainAct != null) {
        mainAct.hideError();
      }
    }
  }

  /**
   * Trims a trailing asterisk from the title, so "Name*" yields the localized missing-field text
   * for "Name". When errorExplanation returns a regex message, that message is returned on its
   * own; when it returns null, the missing-field text is returned.
   */
  @Override
  @Nullable
  public String getFieldErrorMessage()
  {
    String fieldTitle = Misc.trimAsteriskFromStringEnd(getField().title);
    String missingMessage = ApiInstance.activityHelper.getLocalizedString("%s field is missing", fieldTitle);
    String fieldErrorMessage = errorExplanation();
    if (fieldErrorMessage == null) {
      return missingMessage;
    }
    if (getField().params.contains("TDFieldOptionRegexValidation")) {
      return fieldErrorMessage;
    }
    return missingMessage + ": " + fieldErrorMessage;
  }
  
  /**
   * Null for a valid field. Otherwise it is the second element of validateRegex's pair when the
   * regex option is set, and null when it is not.
   */
  public String errorExplanation()
  {
    if (isValid()) {
      return null;
    }
    if (field.params.contains("TDFieldOptionRegexValidation")) {
      return (String)ValidationExtensionsKt.validateRegex(field, (String)getFieldValue()).second;
    }
    return null;
  }
  
  public Object getFieldValue()
  {
    View view = field.view;
    if ((view != null) && ((view instanceof EditText))) {
      return ((EditText)view).getText().toString();
    }
    return field.text;
  }
  
  /**
   * Ignores non-String values and locked fields; setText also fires the text watcher, which
   * updates field.text.
   */
  public void setFieldValue(Object value)
  {
    if (editTextView != null) {
      if ((value instanceof String))
      {
        String s = (String)value;
        editTextView.setText(s);
        if (characterCounter != null) {
          characterCounter.updateCount(s.length());
        }
      }
    }
  }
  
  public void conditionalFieldAction() {}
  
  public int getBottomMargin()
  {
    return getResources().getDimensionPixelSize(R.dimen.gardafen_text_view_bottom_padding);
  }
  
  public void onConfigurationChanged() {}
  
  public Field getField()
  {
    return field;
  }
  
  /**
   * Returns the helper's result from inserting the container at index in viewGroup; the field's
   * layout params are applied after insertion.
   */
  public static boolean create(Activity activity, ViewGroup viewGroup, Field field, int index)
  {
    FormTextViewContainer container = new FormTextViewContainer(activity, field);
    
    boolean result = UIFactory.Helpers.addFieldWithParams(activity, viewGroup, index, container, field);
    UIFactory.Helpers.applyFieldLayoutParams(activity, field);
    
    
    return result;
  }
}
