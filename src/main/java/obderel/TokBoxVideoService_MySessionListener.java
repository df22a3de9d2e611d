/*
 * Relays session-level OpenTok events to a managed listener type: connect, disconnect, errors, and
 * streams arriving or dropping. Registration in the static block must come before any callback,
 * because each public method only calls its native counterpart, and the registered table is what
 * binds that counterpart to a managed handler. Constructing an instance of exactly this class
 * activates the managed peer. The reference list keeps objects the peer points at reachable from
 * the Java side.
 */
package obderel;

public class TokBoxVideoService_MySessionListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.SessionListener
{
	public static final String __md_methods;
	// Registers the managed counterparts of the native methods with the Mono runtime.
	static {
		// Five entries, one per native method below, and each signature matches the Java
		// parameters. So the onError entry names both Session and OpentokError before returning V.
		__md_methods = 
			"n_onConnected:(Lcom/opentok/android/Session;)V:GetOnConnected_Lcom_opentok_android_Session_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onDisconnected:(Lcom/opentok/android/Session;)V:GetOnDisconnected_Lcom_opentok_android_Session_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onError:(Lcom/opentok/android/Session;Lcom/opentok/android/OpentokError;)V:GetOnError_Lcom_opentok_android_Session_Lcom_opentok_android_OpentokError_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamDropped:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;)V:GetOnStreamDropped_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamReceived:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;)V:GetOnStreamReceived_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_Handler:Com.Opentok.Android.Session/ISessionListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MySessionListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MySessionListener.class, __md_methods);
	}


	public TokBoxVideoService_MySessionListener ()
	{
		super ();
		if (getClass () == TokBoxVideoService_MySessionListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MySessionListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onConnected (com.opentok.android.Session session)
	{
		n_onConnected (session);
	}

	private native void n_onConnected (com.opentok.android.Session session);


	public void onDisconnected (com.opentok.android.Session session)
	{
		n_onDisconnected (session);
	}

	private native void n_onDisconnected (com.opentok.android.Session session);


	public void onError (com.opentok.android.Session session, com.opentok.android.OpentokError error)
	{
		// The error object is passed through as is, with no null check here, so whatever the SDK
		// supplies reaches the managed handler.
		n_onError (session, error);
	}

	private native void n_onError (com.opentok.android.Session session, com.opentok.android.OpentokError error);


	public void onStreamDropped (com.opentok.android.Session session, com.opentok.android.Stream stream)
	{
		n_onStreamDropped (session, stream);
	}

	private native void n_onStreamDropped (com.opentok.android.Session session, com.opentok.android.Stream stream);


	public void onStreamReceived (com.opentok.android.Session session, com.opentok.android.Stream stream)
	{
		n_onStreamReceived (session, stream);
	}

	private native void n_onStreamReceived (com.opentok.android.Session session, com.opentok.android.Stream stream);

	private java.util.ArrayList refList;
	/**
	 * Each call appends, so adding the same object twice stores it twice, and nothing here removes
	 * a single entry.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated, and does nothing when no reference was
	 * ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
