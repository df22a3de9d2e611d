/*
 * Relays OpenTok subscriber stream events, disconnect and reconnect, to a managed listener: each
 * callback hands its subscriber to a native method that class loading binds to a managed handler
 * via the method table.
 */
package obderel;


public class TokBoxVideoService_MyRemoteStreamListener
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.StreamListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDisconnected:(Lcom/opentok/android/SubscriberKit;)V:GetStreamDisconnect" +
			"ed_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.Subscriber" +
			"Kit/IStreamListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onReconnected:(Lcom/opentok/android/SubscriberKit;)V:GetOnReconnected_Lco" +
			"m_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IS" +
			"treamListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		// Registration happens once per class load, before any instance exists, so both native
		// methods are ready for the first callback.
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyRemoteStreamListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyRemoteStreamListener.class, __md_methods);
	}


	public TokBoxVideoService_MyRemoteStreamListener ()
	{
		super ();
		// The empty type list matches the parameterless managed constructor.
		if (getClass () == TokBoxVideoService_MyRemoteStreamListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyRemoteStreamListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onDisconnected (com.opentok.android.SubscriberKit p0)
	{
		// The subscriber passes through unchanged, with no checks on the Java side.
		n_onDisconnected (p0);
	}

	private native void n_onDisconnected (com.opentok.android.SubscriberKit p0);


	public void onReconnected (com.opentok.android.SubscriberKit p0)
	{
		n_onReconnected (p0);
	}

	private native void n_onReconnected (com.opentok.android.SubscriberKit p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check makes clearing before any add a no-op.
		if (refList != null)
			refList.clear ();
	}
}
