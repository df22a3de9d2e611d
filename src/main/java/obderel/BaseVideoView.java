/*
 * A RelativeLayout backed by a managed Mono peer: class loading registers it with the runtime,
 * each constructor builds the Android view and then activates the matching managed object, and the
 * reference list lets the runtime's garbage-collection bridge pin Java objects. Its method table
 * is empty, so only construction crosses into managed code.
 */
package obderel;


public class BaseVideoView
	extends android.widget.RelativeLayout
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.BaseVideoView, Mobile.VAL.Android.Cloned", BaseVideoView.class, __md_methods);
	}


	public BaseVideoView (android.content.Context p0)
	{
		super (p0);
		// Skipped when a Java subclass is being built, so that subclass activates its own managed
		// type rather than getting a second peer.
		if (getClass () == BaseVideoView.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.BaseVideoView, Mobile.VAL.Android.Cloned", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public BaseVideoView (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		// The signature string names one managed parameter type per argument, colon-separated, in
		// the same order as the Object array.
		if (getClass () == BaseVideoView.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.BaseVideoView, Mobile.VAL.Android.Cloned", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public BaseVideoView (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == BaseVideoView.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.BaseVideoView, Mobile.VAL.Android.Cloned", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public BaseVideoView (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		if (getClass () == BaseVideoView.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.BaseVideoView, Mobile.VAL.Android.Cloned", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2, p3 });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first use; clearing before any add is a no-op.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
