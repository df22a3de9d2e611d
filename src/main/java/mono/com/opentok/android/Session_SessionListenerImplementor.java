/*
 * Relays the five OpenTok Session.SessionListener callbacks (connect, disconnect, error, stream
 * received, stream dropped) from Java to managed handlers. Each public method only calls its
 * private native counterpart with the same arguments, so any ordering or threading comes from
 * whoever invokes the listener. The static block registers the native methods with the Mono
 * runtime before first use. The constructor pairs each direct instance with a managed object, and
 * refList holds references that the managed side adds through monodroidAddReference.
 */
package mono.com.opentok.android;

import com.opentok.android.Session;

import mono.android.IGCUserPeer;

public class Session_SessionListenerImplementor
	implements
		IGCUserPeer,
		Session.SessionListener
{
	public static final String __md_methods;
	static {
		// The name and signature in each entry must match the native declaration below for the
		// runtime to bind that method.
		__md_methods = 
			"n_onConnected:(Lcom/opentok/android/Session;)V:GetOnConnected_Lcom_opentok_android_Session_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onDisconnected:(Lcom/opentok/android/Session;)V:GetOnDisconnected_Lcom_opentok_android_Session_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onError:(Lcom/opentok/android/Session;Lcom/opentok/android/OpentokError;)V:GetOnError_Lcom_opentok_android_Session_Lcom_opentok_android_OpentokError_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamDropped:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;)V:GetOnStreamDropped_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamReceived:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;)V:GetOnStreamReceived_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+ISessionListenerImplementor, Xamarin.Vonage.Android", Session_SessionListenerImplementor.class, __md_methods);
	}


	public Session_SessionListenerImplementor ()
	{
		super ();
		if (getClass () == Session_SessionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+ISessionListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onConnected (com.opentok.android.Session p0)
	{
		n_onConnected (p0);
	}

	private native void n_onConnected (com.opentok.android.Session p0);


	public void onDisconnected (com.opentok.android.Session p0)
	{
		n_onDisconnected (p0);
	}

	private native void n_onDisconnected (com.opentok.android.Session p0);


	/**
	 * The error object is passed through as is; nothing on the Java side inspects or logs it.
	 */
	public void onError (com.opentok.android.Session p0, com.opentok.android.OpentokError p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (com.opentok.android.Session p0, com.opentok.android.OpentokError p1);


	public void onStreamDropped (com.opentok.android.Session p0, com.opentok.android.Stream p1)
	{
		n_onStreamDropped (p0, p1);
	}

	private native void n_onStreamDropped (com.opentok.android.Session p0, com.opentok.android.Stream p1);


	public void onStreamReceived (com.opentok.android.Session p0, com.opentok.android.Stream p1)
	{
		n_onStreamReceived (p0, p1);
	}

	private native void n_onStreamReceived (com.opentok.android.Session p0, com.opentok.android.Stream p1);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first add and keeps duplicates, since ArrayList does not
	 * check for them. Each added object stays strongly reachable from this peer until
	 * monodroidClearReferences runs.
	 */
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
