/*
 * Bridges OpenTok session reconnection events from Java to managed code: onReconnecting and
 * onReconnected each pass the Session straight to a private native method. Class initialization
 * registers both native methods with the Mono runtime under the managed implementor type. After
 * that, the constructor activates the managed peer and refList can keep Java objects reachable
 * from this instance.
 */
package mono.com.opentok.android;

import com.opentok.android.Session;

import mono.android.IGCUserPeer;

public class Session_ReconnectionListenerImplementor
	implements
		IGCUserPeer,
		Session.ReconnectionListener
{
	public static final String __md_methods;
	static {
		// Two entries, each ending in a newline; the trailing empty literal only closes the
		// concatenation. (Lcom/opentok/android/Session;)V is the JNI form of a method that takes
		// one Session and returns void.
		__md_methods = 
			"n_onReconnected:(Lcom/opentok/android/Session;)V:GetOnReconnected_Lcom_opentok_android_Session_Handler:Com.Opentok.Android.Session/IReconnectionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onReconnecting:(Lcom/opentok/android/Session;)V:GetOnReconnecting_Lcom_opentok_android_Session_Handler:Com.Opentok.Android.Session/IReconnectionListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+IReconnectionListenerImplementor, Xamarin.Vonage.Android", Session_ReconnectionListenerImplementor.class, __md_methods);
	}


	public Session_ReconnectionListenerImplementor ()
	{
		super ();
		if (getClass () == Session_ReconnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+IReconnectionListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onReconnected (com.opentok.android.Session p0)
	{
		n_onReconnected (p0);
	}

	private native void n_onReconnected (com.opentok.android.Session p0);


	public void onReconnecting (com.opentok.android.Session p0)
	{
		n_onReconnecting (p0);
	}

	private native void n_onReconnecting (com.opentok.android.Session p0);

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
