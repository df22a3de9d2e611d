/*
 * Forwards video events that the OpenTok SDK raises on a subscriber to a managed .NET type through
 * Mono's Java-native bridge. The static initializer registers the method table before any instance
 * exists. The constructor then binds each new object to its managed peer. Each public callback
 * hands its arguments unchanged to a native method whose body lives on the managed side. A private
 * list keeps Java objects that the managed peer references reachable until it is cleared.
 */
package obderel;

public class TokBoxVideoService_MyRemoteVideoListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.VideoListener
{
	public static final String __md_methods;
	// Registers the managed counterparts of the native methods with the Mono runtime.
	static {
		// Each newline-ended entry holds four colon-separated parts: native name, JNI signature,
		// handler getter and invoker type. For example,
		// (Lcom/opentok/android/SubscriberKit;Ljava/lang/String;)V means a subscriber and a string
		// in, void out. The trailing empty string only closes the concatenation.
		__md_methods = 
			"n_onVideoDataReceived:(Lcom/opentok/android/SubscriberKit;)V:GetOnVideoDataReceived_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoDisableWarning:(Lcom/opentok/android/SubscriberKit;)V:GetOnVideoDisableWarning_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoDisableWarningLifted:(Lcom/opentok/android/SubscriberKit;)V:GetOnVideoDisableWarningLifted_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoDisabled:(Lcom/opentok/android/SubscriberKit;Ljava/lang/String;)V:GetOnVideoDisabled_Lcom_opentok_android_SubscriberKit_Ljava_lang_String_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoEnabled:(Lcom/opentok/android/SubscriberKit;Ljava/lang/String;)V:GetOnVideoEnabled_Lcom_opentok_android_SubscriberKit_Ljava_lang_String_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyRemoteVideoListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyRemoteVideoListener.class, __md_methods);
	}


	public TokBoxVideoService_MyRemoteVideoListener ()
	{
		super ();
		// Activation runs only when the runtime class is exactly this one, so a subclass activates
		// its own managed type instead of getting a second peer.
		if (getClass () == TokBoxVideoService_MyRemoteVideoListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyRemoteVideoListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onVideoDataReceived (com.opentok.android.SubscriberKit subscriber)
	{
		n_onVideoDataReceived (subscriber);
	}

	private native void n_onVideoDataReceived (com.opentok.android.SubscriberKit subscriber);


	public void onVideoDisableWarning (com.opentok.android.SubscriberKit subscriber)
	{
		n_onVideoDisableWarning (subscriber);
	}

	private native void n_onVideoDisableWarning (com.opentok.android.SubscriberKit subscriber);


	public void onVideoDisableWarningLifted (com.opentok.android.SubscriberKit subscriber)
	{
		n_onVideoDisableWarningLifted (subscriber);
	}

	private native void n_onVideoDisableWarningLifted (com.opentok.android.SubscriberKit subscriber);


	public void onVideoDisabled (com.opentok.android.SubscriberKit subscriber, java.lang.String reason)
	{
		n_onVideoDisabled (subscriber, reason);
	}

	private native void n_onVideoDisabled (com.opentok.android.SubscriberKit subscriber, java.lang.String reason);


	public void onVideoEnabled (com.opentok.android.SubscriberKit subscriber, java.lang.String reason)
	{
		n_onVideoEnabled (subscriber, reason);
	}

	private native void n_onVideoEnabled (com.opentok.android.SubscriberKit subscriber, java.lang.String reason);

	/**
	 * Created lazily on the first added reference, so a peer that never gets one holds no list.
	 */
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
