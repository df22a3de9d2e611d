/*
 * Relays OpenTok subscriber stream disconnect and reconnect events from Java to managed handlers,
 * with each public callback calling a private native method on the same SubscriberKit. The static
 * block registers both methods with the Mono runtime under the managed implementor type before any
 * instance is made. The constructor activates the managed peer only for direct instances.
 */
package mono.com.opentok.android;

import com.opentok.android.SubscriberKit;

import mono.android.IGCUserPeer;

public class SubscriberKit_StreamListenerImplementor
	implements
		IGCUserPeer,
		SubscriberKit.StreamListener
{
	public static final String __md_methods;
	static {
		// Each line pairs a native method name with its JNI signature, the getter that supplies
		// the managed handler, and the invoker type and assembly that define it.
		__md_methods = 
			"n_onDisconnected:(Lcom/opentok/android/SubscriberKit;)V:GetStreamDisconnected_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IStreamListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onReconnected:(Lcom/opentok/android/SubscriberKit;)V:GetOnReconnected_Lcom_opentok_android_SubscriberKit_Handler:Com.Opentok.Android.SubscriberKit/IStreamListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+IStreamListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_StreamListenerImplementor.class, __md_methods);
	}


	public SubscriberKit_StreamListenerImplementor ()
	{
		super ();
		if (getClass () == SubscriberKit_StreamListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+IStreamListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDisconnected (com.opentok.android.SubscriberKit p0)
	{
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
		if (refList != null)
			refList.clear ();
	}
}
