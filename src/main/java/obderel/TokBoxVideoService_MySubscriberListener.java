/*
 * Forwards a subscriber's connect, disconnect and error events from the OpenTok SDK to a managed
 * listener. The native methods are bound by the table registered at class load. Each instance of
 * exactly this class gets a managed peer in its constructor. The reference list holds Java objects
 * that the peer needs kept alive.
 */
package obderel;

public class TokBoxVideoService_MySubscriberListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.SubscriberListener
{
	public static final String __md_methods;
	// Registers the managed counterparts of the native methods with the Mono runtime.
	static {
		// Three entries, each pairing a native name and signature with the handler getter and
		// invoker type used on the managed side. The getter for onDisconnected is
		// GetSubscriberDisconnected.
		__md_methods = 
			"n_onConnected:(Lcom/opentok/android/SubscriberKit;)V:GetOnConnected_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onDisconnected:(Lcom/opentok/android/SubscriberKit;)V:GetSubscriberDisconnected_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onError:(Lcom/opentok/android/SubscriberKit;Lcom/opentok/android/OpentokError;)V:GetOnError_Lcom_opentok_android_SubscriberKit_Lcom_opentok_android_OpentokError_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MySubscriberListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MySubscriberListener.class, __md_methods);
	}


	public TokBoxVideoService_MySubscriberListener ()
	{
		super ();
		if (getClass () == TokBoxVideoService_MySubscriberListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MySubscriberListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onConnected (com.opentok.android.SubscriberKit subscriber)
	{
		n_onConnected (subscriber);
	}

	private native void n_onConnected (com.opentok.android.SubscriberKit subscriber);


	public void onDisconnected (com.opentok.android.SubscriberKit subscriber)
	{
		n_onDisconnected (subscriber);
	}

	private native void n_onDisconnected (com.opentok.android.SubscriberKit subscriber);


	public void onError (com.opentok.android.SubscriberKit subscriber, com.opentok.android.OpentokError error)
	{
		// Both the subscriber and the error object go through unchanged, and any handling of the
		// error happens on the managed side.
		n_onError (subscriber, error);
	}

	private native void n_onError (com.opentok.android.SubscriberKit subscriber, com.opentok.android.OpentokError error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use and each call appends, so duplicates are kept.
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
