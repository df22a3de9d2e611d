/*
 * Passes publisher RTC statistics reports to a managed handler. The class registers its native
 * method and activates its managed peer only when constructed as this exact class. It then hands
 * every report array to n_onRtcStatsReport untouched.
 */
package mono.com.opentok.android;

public class PublisherKit_PublisherRtcStatsReportListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.PublisherRtcStatsReportListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		// The handler getter name spells the array parameter as arrayL followed by the element
		// type path. The $ in the signature marks PublisherRtcStats as a nested class of
		// PublisherKit.
		__md_methods = 
			"n_onRtcStatsReport:(Lcom/opentok/android/PublisherKit;[Lcom/opentok/android/PublisherKit$PublisherRtcStats;)V:GetOnRtcStatsReport_Lcom_opentok_android_PublisherKit_arrayLcom_opentok_android_PublisherKit_PublisherRtcStats_Handler:Com.Opentok.Android.PublisherKit/IPublisherRtcStatsReportListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.PublisherKit+IPublisherRtcStatsReportListenerImplementor, Xamarin.Vonage.Android", PublisherKit_PublisherRtcStatsReportListenerImplementor.class, __md_methods);
	}
	
	public PublisherKit_PublisherRtcStatsReportListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == PublisherKit_PublisherRtcStatsReportListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.PublisherKit+IPublisherRtcStatsReportListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * Runs on the caller's thread; this method adds no synchronization or queuing before the
	 * native call.
	 */
	public void onRtcStatsReport (com.opentok.android.PublisherKit kit, com.opentok.android.PublisherKit.PublisherRtcStats[] stats)
	{
		n_onRtcStatsReport (kit, stats);
	}
	
	private native void n_onRtcStatsReport (com.opentok.android.PublisherKit kit, com.opentok.android.PublisherKit.PublisherRtcStats[] stats);
	
	private java.util.ArrayList refList;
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
