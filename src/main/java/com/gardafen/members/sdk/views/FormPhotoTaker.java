/*
 * Builds a vertical form block with the field's text label followed by a single photo taker item,
 * sized to two thirds of the padded screen width. It registers itself as the field's view and
 * keeps the list of items and which one is active. enableTakerItems and disableTakerItems switch
 * every item on or off together.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;

import java.util.ArrayList;

public final class FormPhotoTaker extends LinearLayout implements FieldValueHandler
{
	public static String TYPE = "photoTaker";
	
	private FormTextLabel textLabel;
	private FormPhotoTakerItem activePhotoTakerItem;
	private ArrayList<FormPhotoTakerItem> takerItems;
	Field field;
	
	/**
	 * Applies the field's layout params whatever the root's type, and always returns true.
	 */
	public static boolean create(Activity activity, ViewGroup rootView, Field item, int index)
	{
		FormPhotoTaker myFormPhotoTaker = new FormPhotoTaker(activity, item);
    	UIFactory.Helpers.addToRootView(myFormPhotoTaker, rootView, index);
    	UIFactory.Helpers.applyFieldLayoutParams(activity, item);
    	return true;
	}
	
	public FormPhotoTaker(Activity activity, Field item)
	{
		super(activity);

		field = item;

		// Example for itemHeight below: 1080 px wide, padding.left 16 and density 3 give (1080 -
		// 96) * 2 / 3 = 656 px.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// Item height is two thirds of the padded screen width
		int itemHeight = Math.round((metrics.widthPixels - item.padding.left * 2.0f * density) * 2.0f / 3.0f);
    	
    	setOrientation(LinearLayout.VERTICAL);
    	
    	setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	textLabel = new FormTextLabel(activity, item);
    	
    	addView(textLabel);

		takerItems = new ArrayList<FormPhotoTakerItem>();

		// The loop runs once. Each new item already makes itself active in its own constructor, so
		// the assignment here stores the same reference.
		for (int i = 0; i < 1; i++)
		{
			activePhotoTakerItem = new FormPhotoTakerItem(activity, item, this);
			addView(activePhotoTakerItem);
			activePhotoTakerItem.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
			takerItems.add(activePhotoTakerItem);
		}

		// Links the field back to this view.
		item.view = this;
    }

    @Override
    public Field getField()
	{
		return field;
	}

	@Override
	public void setFieldValue( Object value )
	{
		
	}

    @Override
    public Object getFieldValue()
	{
		return null;
	}

    @Override
    public int getBottomMargin()
	{
		return 0;
	}
	
    @Override
    public void conditionalFieldAction()
	{
		
	}

	@Override
	public void onConfigurationChanged()
	{

	}

	public FormPhotoTakerItem getActivePhotoTakerItem()
	{
		return activePhotoTakerItem;
	}

	public void setActivePhotoTakerItem(FormPhotoTakerItem activePhotoTakerItem)
	{
		this.activePhotoTakerItem = activePhotoTakerItem;
	}

	public void enableTakerItems()
	{
		if (takerItems.size() > 0)
		{
			for (FormPhotoTakerItem item : takerItems)
				item.enable();
		}
	}

	public void disableTakerItems()
	{
		if (takerItems.size() > 0)
		{
			for (FormPhotoTakerItem item : takerItems)
				item.disable();
		}
	}
}
