/*
 * Forwards publisher video statistics, as PublisherVideoStats arrays, to a managed handler.
 * Loading the class registers the native method, constructing it binds a managed peer, and each
 * onVideoStats call goes straight to n_onVideoStats.
 */
package mono.com.opentok.android;

public class PublisherKit_VideoStatsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.VideoStatsListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onVideoStats:(Lcom/opentok/android/PublisherKit;[Lcom/opentok/android/PublisherKit$PublisherVideoStats;)V:GetOnVideoStats_Lcom_opentok_android_PublisherKit_arrayLcom_opentok_android_PublisherKit_PublisherVideoStats_Handler:Com.Opentok.Android.PublisherKit/IVideoStatsListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.PublisherKit+IVideoStatsListenerImplementor, Xamarin.Vonage.Android", PublisherKit_VideoStatsListenerImplementor.class, __md_methods);
	}
	
	/**
	 * For a subclass, getClass returns the subclass type, so the equality check fails and no
	 * activation happens in this constructor.
	 */
	public PublisherKit_VideoStatsListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == PublisherKit_VideoStatsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.PublisherKit+IVideoStatsListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void onVideoStats (com.opentok.android.PublisherKit kit, com.opentok.android.PublisherKit.PublisherVideoStats[] stats)
	{
		n_onVideoStats (kit, stats);
	}
	
	private native void n_onVideoStats (com.opentok.android.PublisherKit kit, com.opentok.android.PublisherKit.PublisherVideoStats[] stats);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Clearing drops every reference held since the last clear without discarding the list itself.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
