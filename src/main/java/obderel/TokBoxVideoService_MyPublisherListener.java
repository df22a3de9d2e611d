/*
 * Forwards OpenTok publisher events, an error and the creation or destruction of the published
 * stream, to a managed listener. Three public callbacks each pass their publisher and argument to
 * a native method; the static block binds all three to managed handlers using the method table,
 * one newline-terminated entry per method giving native name, JNI signature, handler getter and
 * invoker type.
 */
package obderel;


public class TokBoxVideoService_MyPublisherListener
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.PublisherListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(Lcom/opentok/android/PublisherKit;Lcom/opentok/android/Opentok" +
			"Error;)V:GetOnError_Lcom_opentok_android_PublisherKit_Lcom_opentok_android_O" +
			"pentokError_Handler:Com.Opentok.Android.PublisherKit/IPublisherListenerInvok" +
			"er, Xamarin.Vonage.Android\n" +
			"n_onStreamCreated:(Lcom/opentok/android/PublisherKit;Lcom/opentok/android/S" +
			"tream;)V:GetOnStreamCreated_Lcom_opentok_android_PublisherKit_Lcom_opentok_a" +
			"ndroid_Stream_Handler:Com.Opentok.Android.PublisherKit/IPublisherListenerInv" +
			"oker, Xamarin.Vonage.Android\n" +
			"n_onStreamDestroyed:(Lcom/opentok/android/PublisherKit;Lcom/opentok/android" +
			"/Stream;)V:GetOnStreamDestroyed_Lcom_opentok_android_PublisherKit_Lcom_opent" +
			"ok_android_Stream_Handler:Com.Opentok.Android.PublisherKit/IPublisherListene" +
			"rInvoker, Xamarin.Vonage.Android\n" +
			"";
		// Runs at class load, so every native method here is bound before the first instance can
		// receive a callback.
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyPublisherListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyPublisherListener.class, __md_methods);
	}


	public TokBoxVideoService_MyPublisherListener ()
	{
		super ();
		// Checking the exact class keeps a Java subclass from also activating this managed type.
		if (getClass () == TokBoxVideoService_MyPublisherListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyPublisherListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onError (com.opentok.android.PublisherKit p0, com.opentok.android.OpentokError p1)
	{
		// No Java-side error handling; the error object reaches the managed handler as given.
		n_onError (p0, p1);
	}

	private native void n_onError (com.opentok.android.PublisherKit p0, com.opentok.android.OpentokError p1);


	public void onStreamCreated (com.opentok.android.PublisherKit p0, com.opentok.android.Stream p1)
	{
		n_onStreamCreated (p0, p1);
	}

	private native void n_onStreamCreated (com.opentok.android.PublisherKit p0, com.opentok.android.Stream p1);


	public void onStreamDestroyed (com.opentok.android.PublisherKit p0, com.opentok.android.Stream p1)
	{
		// Mirrors onStreamCreated but goes to its own managed handler.
		n_onStreamDestroyed (p0, p1);
	}

	private native void n_onStreamDestroyed (com.opentok.android.PublisherKit p0, com.opentok.android.Stream p1);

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
