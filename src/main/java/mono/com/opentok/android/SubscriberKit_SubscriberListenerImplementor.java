/*
 * Java-side peer that receives OpenTok subscriber connection, disconnection and error events and
 * forwards each one to a managed .NET implementation through native methods. A static initializer
 * registers the native-method table with the Mono runtime before any instance exists. The
 * constructor then activates the matching managed object, and each listener callback passes its
 * arguments straight to its native counterpart.
 */
package mono.com.opentok.android;

public class SubscriberKit_SubscriberListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.SubscriberKit.SubscriberListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry has four colon-separated parts: the native method name,
		// its JNI signature, a managed connector name, and the invoker type with its assembly.
		__md_methods = 
			"n_onConnected:(Lcom/opentok/android/SubscriberKit;)V:GetOnConnected_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onDisconnected:(Lcom/opentok/android/SubscriberKit;)V:GetSubscriberDisconnected_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onError:(Lcom/opentok/android/SubscriberKit;Lcom/opentok/android/OpentokError;)V:GetOnError_Lcom_opentok_android_SubscriberKit_Lcom_opentok_android_OpentokError_Handler:Com.Opentok.Android.SubscriberKit/ISubscriberListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+ISubscriberListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_SubscriberListenerImplementor.class, __md_methods);
	}
	public SubscriberKit_SubscriberListenerImplementor ()
	{
		super ();
		// A subclass instance skips this, so the managed type named here is activated only for
		// this exact class.
		if (getClass () == SubscriberKit_SubscriberListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+ISubscriberListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}

	public void onConnected (com.opentok.android.SubscriberKit p0)
	{
		n_onConnected (p0);
	}

	private native void n_onConnected (com.opentok.android.SubscriberKit p0);

	public void onDisconnected (com.opentok.android.SubscriberKit p0)
	{
		n_onDisconnected (p0);
	}

	private native void n_onDisconnected (com.opentok.android.SubscriberKit p0);

	public void onError (com.opentok.android.SubscriberKit p0, com.opentok.android.OpentokError p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (com.opentok.android.SubscriberKit p0, com.opentok.android.OpentokError p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it allocated; it does nothing if no reference was
		// ever added.
		if (refList != null)
			refList.clear ();
	}
}
