/*
 * Shows one photo slot as a field-coloured panel with three stacked overlays: an add-photo icon, a
 * progress spinner and the image preview. setItemState leaves exactly one of them visible. A
 * touch, accepted only after enable(), makes the item the active one of its owning FormPhotoTaker
 * and moves it to the loading state from either the default or the image state. setPreviewImage
 * later supplies the bitmap and switches to the image state, and reset returns to the icon.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

public final class FormPhotoTakerItem extends RelativeLayout
{
    FormPhotoTakerItemState itemState;
    ProgressSpinner loadingView;
	FormPhotoTaker formPhotoTaker;
	ImageView defaultView;
	ImageView imageView;
	/**
	 * Object handed in with a preview, only stored and returned.
	 */
	Object previewCard;
	/**
	 * Touches are ignored until enable() is called.
	 */
	boolean enabled = false;
	Field field;
	MainActivity mainAct;

	public FormPhotoTakerItem(Activity activity, Field inputField, FormPhotoTaker inputPhotoTaker)
	{
		super(activity);

		field = inputField;
		// The activity must be a MainActivity, or this cast throws ClassCastException.
		mainAct = (MainActivity) activity;
		formPhotoTaker = inputPhotoTaker;

		// Runs after formPhotoTaker is assigned because it reads that field, so the item becomes
		// the owner's active item as soon as it exists.
		setAsCurrentPhotoTakerItem();

		String fieldColor = inputField.color;
		int bkgColor = ColorUtils.colorForColorString(activity, fieldColor);	
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	setBackgroundColor(bkgColor);
    	
    	defaultView = new ImageView(activity);
    	RelativeLayout.LayoutParams addPhotoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 		
		addPhotoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		defaultView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icn_add_photo_white));
		defaultView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Overlays are added in the order icon, spinner, preview. All fill the item except the
		// spinner, which is a fixed square centred in it.
		addView(defaultView, addPhotoLayoutParams);
		
      	loadingView = new ProgressSpinner(activity);
    	int loadingViewSize = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
    	RelativeLayout.LayoutParams spinnerViewParams = new RelativeLayout.LayoutParams(loadingViewSize, loadingViewSize);	
    	spinnerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	loadingView.setVisibility(View.GONE);
    	addView(loadingView, spinnerViewParams);
    	loadingView.setColorByFieldColor(fieldColor);    	
    	
    	imageView = new ImageView(activity);
    	RelativeLayout.LayoutParams previewViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 		
		previewViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setVisibility(View.GONE);
		addView(imageView, previewViewParams);
		
        // Starts in the default state, so only the add-photo icon shows.
        setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);    	
	}

	private void setAsCurrentPhotoTakerItem()
	{
		if (formPhotoTaker != null)
			formPhotoTaker.setActivePhotoTakerItem(this);
    }

    private void hideAllViews()
    {
    	defaultView.setVisibility(View.GONE);		
		loadingView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
    }
    
    public FormPhotoTakerItemState getItemState()
    {
    	return itemState;
    }
    
    private void setItemState(FormPhotoTakerItemState inputItemState)
    {
    	// Hiding all three first guarantees one visible overlay per state. Any state other than
    	// loading or default shows the image.
    	hideAllViews();
    	
    	// show active
    	if (inputItemState == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING)
    	{    	
    		loadingView.setVisibility(View.VISIBLE);
    		if (imageView.getVisibility() == View.VISIBLE)
    			imageView.setVisibility(View.GONE);
    	}
    	else if (inputItemState == FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT)
    	{
			defaultView.setVisibility(View.VISIBLE);
    	}
    	else // display image
    	{
    		imageView.setVisibility(View.VISIBLE);
    	}
    	itemState = inputItemState;
    }
    
    public void reset()
    {
    	setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    	// Also drops the preview bitmap; previewCard keeps its last value.
    	imageView.setImageBitmap(null);
    }
    
	public void setPreviewImage(Object card, Bitmap previewImage)
	{
		imageView.setImageBitmap(previewImage);
		setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
		previewCard = card;
	}

	/**
	 * Same as the two-argument version, but previewCard is left unchanged.
	 */
	public void setPreviewImage(Bitmap image)
	{
		imageView.setImageBitmap(image);
		setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Disabled items do not claim the gesture.
		if (!enabled)
			return false;

		// Any accepted touch first marks this item as the owner's active one, even while it is
		// loading.
		setAsCurrentPhotoTakerItem();

		switch (getItemState())
		{
			case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
				setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
				break;

			// A touch during loading changes nothing.
			case FORM_PHOTO_TAKER_ITEM_STATE_LOADING:
				break;

			case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
				setItemState(FormPhotoTakerItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
				break;

			default:
				break;
		}

		// Returning false means the view does not claim the gesture, so later events of it are not
		// delivered here. The state change therefore happens on the first event only.
		return false;
	}

	public Object getPreviewCard() {
		return previewCard;
	}

	public void enable()
	{
		enabled = true;
	}

	public void disable()
	{
		enabled = false;
	}

	public enum FormPhotoTakerItemState
    {
    	FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT, 
    	FORM_PHOTO_TAKER_ITEM_STATE_LOADING, 
    	FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }
}
