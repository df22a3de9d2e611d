/*
 * Java-side peer that receives subscriber RTC statistics reports, each arriving as a string
 * alongside its subscriber. It forwards them to a managed implementation through a native method
 * that the static initializer registers before any instance is built.
 */
package mono.com.opentok.android;

public class SubscriberKit_SubscriberRtcStatsReportListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.SubscriberRtcStatsReportListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRtcStatsReport:(Lcom/opentok/android/SubscriberKit;Ljava/lang/String;)V:GetOnRtcStatsReport_Lcom_opentok_android_SubscriberKit_Ljava_lang_String_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberRtcStatsReportListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+ISubscriberRtcStatsReportListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_SubscriberRtcStatsReportListenerImplementor.class, __md_methods);
	}
	public SubscriberKit_SubscriberRtcStatsReportListenerImplementor ()
	{
		super ();
		// Activation with no constructor arguments runs only when the object is exactly this
		// class, not a subclass.
		if (getClass () == SubscriberKit_SubscriberRtcStatsReportListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+ISubscriberRtcStatsReportListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}

	public void onRtcStatsReport (com.opentok.android.SubscriberKit p0, java.lang.String p1)
	{
		n_onRtcStatsReport (p0, p1);
	}

	private native void n_onRtcStatsReport (com.opentok.android.SubscriberKit p0, java.lang.String p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, and adding the same object twice stores two entries.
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
