/*
 * Java-side peer that receives video statistics for a subscriber and passes each
 * SubscriberVideoStats object to a managed implementation through a native method. Registration
 * with the Mono runtime in the static initializer binds that method before construction, and the
 * constructor activates the managed peer.
 */
package mono.com.opentok.android;

public class SubscriberKit_VideoStatsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.VideoStatsListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The $ in the JNI signature marks SubscriberVideoStats as a class nested in
		// SubscriberKit.
		__md_methods = 
			"n_onVideoStats:(Lcom/opentok/android/SubscriberKit;Lcom/opentok/android/SubscriberKit$SubscriberVideoStats;)V:GetOnVideoStats_Lcom_opentok_android_SubscriberKit_Lcom_opentok_android_SubscriberKit_SubscriberVideoStats_Handler:Com.Opentok.Android.SubscriberKit/IVideoStatsListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+IVideoStatsListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_VideoStatsListenerImplementor.class, __md_methods);
	}
	public SubscriberKit_VideoStatsListenerImplementor ()
	{
		super ();
		if (getClass () == SubscriberKit_VideoStatsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+IVideoStatsListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}

	public void onVideoStats (com.opentok.android.SubscriberKit p0, com.opentok.android.SubscriberKit.SubscriberVideoStats p1)
	{
		n_onVideoStats (p0, p1);
	}

	private native void n_onVideoStats (com.opentok.android.SubscriberKit p0, com.opentok.android.SubscriberKit.SubscriberVideoStats p1);

	private java.util.ArrayList refList;
	/**
	 * A null refList means nothing was ever added, and the first call creates it.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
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
