/*
 * Notifies managed code when connections are created or destroyed in a session. Both callbacks
 * share a signature of Session and Connection returning void, registered as two entries in the
 * method table. Each public method calls its native twin with the same arguments in the same
 * order. The constructor activates the managed peer itself only when the object is exactly this
 * class, not a subclass.
 */
package mono.com.opentok.android;

public class Session_ConnectionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.ConnectionListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onConnectionCreated:(Lcom/opentok/android/Session;Lcom/opentok/android/Connection;)V:GetOnConnectionCreated_Lcom_opentok_android_Session_Lcom_opentok_android_Connection_Handler:Com.Opentok.Android.Session/IConnectionListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onConnectionDestroyed:(Lcom/opentok/android/Session;Lcom/opentok/android/Connection;)V:GetOnConnectionDestroyed_Lcom_opentok_android_Session_Lcom_opentok_android_Connection_Handler:Com.Opentok.Android.Session/IConnectionListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+IConnectionListenerImplementor, Xamarin.Vonage.Android", Session_ConnectionListenerImplementor.class, __md_methods);
	}
	
	public Session_ConnectionListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == Session_ConnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+IConnectionListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void onConnectionCreated (com.opentok.android.Session session, com.opentok.android.Connection connection)
	{
		n_onConnectionCreated (session, connection);
	}
	
	private native void n_onConnectionCreated (com.opentok.android.Session session, com.opentok.android.Connection connection);
	
	/**
	 * A destroyed connection is forwarded the same way as a created one; nothing in this class
	 * tracks which connections are open.
	 */
	public void onConnectionDestroyed (com.opentok.android.Session session, com.opentok.android.Connection connection)
	{
		n_onConnectionDestroyed (session, connection);
	}
	
	private native void n_onConnectionDestroyed (com.opentok.android.Session session, com.opentok.android.Connection connection);
	
	/**
	 * Created lazily on the first monodroidAddReference, so it may still be null. Both methods
	 * that use it check for null first, and the list grows by one entry per call, duplicates
	 * included.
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
