/*
 * Carries three publisher lifecycle callbacks, error, stream created and stream destroyed, across
 * to managed code. The static table lists one entry per callback, and each public method forwards
 * its two arguments to the matching native method. The table entries, the native declarations and
 * the interface methods must stay in step in name and signature, since the registration string
 * ties each native method to its handler. Instances are activated once in the constructor and then
 * hold the references handed to them in refList.
 */
package mono.com.opentok.android;

public class PublisherKit_PublisherListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.PublisherListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		// There are three newline-terminated entries, one per interface method. Each entry's
		// second field is the JNI signature of the native method declared below; for n_onError it
		// is a PublisherKit and an OpentokError returning void.
		__md_methods = 
			"n_onError:(Lcom/opentok/android/PublisherKit;Lcom/opentok/android/OpentokError;)V:GetOnError_Lcom_opentok_android_PublisherKit_Lcom_opentok_android_OpentokError_Handler:Com.Opentok.Android.PublisherKit/IPublisherListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamCreated:(Lcom/opentok/android/PublisherKit;Lcom/opentok/android/Stream;)V:GetOnStreamCreated_Lcom_opentok_android_PublisherKit_Lcom_opentok_android_Stream_Handler:Com.Opentok.Android.PublisherKit/IPublisherListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamDestroyed:(Lcom/opentok/android/PublisherKit;Lcom/opentok/android/Stream;)V:GetOnStreamDestroyed_Lcom_opentok_android_PublisherKit_Lcom_opentok_android_Stream_Handler:Com.Opentok.Android.PublisherKit/IPublisherListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.PublisherKit+IPublisherListenerImplementor, Xamarin.Vonage.Android", PublisherKit_PublisherListenerImplementor.class, __md_methods);
	}
	
	public PublisherKit_PublisherListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == PublisherKit_PublisherListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.PublisherKit+IPublisherListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * Nothing is caught here, so an exception raised by the native call propagates to whoever
	 * called onError.
	 */
	public void onError (com.opentok.android.PublisherKit kit, com.opentok.android.OpentokError error)
	{
		n_onError (kit, error);
	}
	
	private native void n_onError (com.opentok.android.PublisherKit kit, com.opentok.android.OpentokError error);
	
	public void onStreamCreated (com.opentok.android.PublisherKit kit, com.opentok.android.Stream stream)
	{
		n_onStreamCreated (kit, stream);
	}
	
	private native void n_onStreamCreated (com.opentok.android.PublisherKit kit, com.opentok.android.Stream stream);
	
	public void onStreamDestroyed (com.opentok.android.PublisherKit kit, com.opentok.android.Stream stream)
	{
		n_onStreamDestroyed (kit, stream);
	}
	
	private native void n_onStreamDestroyed (com.opentok.android.PublisherKit kit, com.opentok.android.Stream stream);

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
