/*
 * Java-side peer that receives subscriber video events and forwards each one to a managed
 * implementation. The events are video data arriving, a disable warning raised and lifted, and
 * video disabled or enabled along with a string. The static initializer registers all five native
 * entry points with the Mono runtime, and the constructor then creates the managed peer. Every
 * callback is a one-line hand-off that neither checks nor changes its arguments.
 */
package mono.com.opentok.android;

public class SubscriberKit_VideoListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.VideoListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are five entries, one per callback, and the JNI signature in each must match the
		// parameters of the native method it names.
		__md_methods = 
			"n_onVideoDataReceived:(Lcom/opentok/android/SubscriberKit;)V:GetOnVideoDataReceived_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoDisableWarning:(Lcom/opentok/android/SubscriberKit;)V:GetOnVideoDisableWarning_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoDisableWarningLifted:(Lcom/opentok/android/SubscriberKit;)V:GetOnVideoDisableWarningLifted_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoDisabled:(Lcom/opentok/android/SubscriberKit;Ljava/lang/String;)V:GetOnVideoDisabled_Lcom_opentok_android_SubscriberKit_Ljava_lang_String_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onVideoEnabled:(Lcom/opentok/android/SubscriberKit;Ljava/lang/String;)V:GetOnVideoEnabled_Lcom_opentok_android_SubscriberKit_Ljava_lang_String_Handler:Com.Opentok.Android.SubscriberKit/IVideoListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+IVideoListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_VideoListenerImplementor.class, __md_methods);
	}
	public SubscriberKit_VideoListenerImplementor ()
	{
		super ();
		if (getClass () == SubscriberKit_VideoListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+IVideoListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}

	public void onVideoDataReceived (com.opentok.android.SubscriberKit p0)
	{
		n_onVideoDataReceived (p0);
	}

	private native void n_onVideoDataReceived (com.opentok.android.SubscriberKit p0);

	public void onVideoDisableWarning (com.opentok.android.SubscriberKit p0)
	{
		n_onVideoDisableWarning (p0);
	}

	private native void n_onVideoDisableWarning (com.opentok.android.SubscriberKit p0);

	public void onVideoDisableWarningLifted (com.opentok.android.SubscriberKit p0)
	{
		n_onVideoDisableWarningLifted (p0);
	}

	private native void n_onVideoDisableWarningLifted (com.opentok.android.SubscriberKit p0);

	/**
	 * The String argument is passed through as-is, including null, and is not examined here.
	 */
	public void onVideoDisabled (com.opentok.android.SubscriberKit p0, java.lang.String p1)
	{
		n_onVideoDisabled (p0, p1);
	}

	private native void n_onVideoDisabled (com.opentok.android.SubscriberKit p0, java.lang.String p1);

	public void onVideoEnabled (com.opentok.android.SubscriberKit p0, java.lang.String p1)
	{
		n_onVideoEnabled (p0, p1);
	}

	private native void n_onVideoEnabled (com.opentok.android.SubscriberKit p0, java.lang.String p1);

	/**
	 * Lazily allocated list that keeps added objects strongly reachable from Java until
	 * monodroidClearReferences empties it.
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
