/*
 * Relays OpenTok session connection events, when a connection is created and when it is destroyed,
 * to a managed listener. Each public callback forwards its session and connection to a native
 * twin, which the static block binds to a managed handler through the newline-separated method
 * table; the reference list supports the runtime's garbage-collection bridge.
 */
package obderel;


public class TokBoxVideoService_MyConnectionListener
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.ConnectionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConnectionCreated:(Lcom/opentok/android/Session;Lcom/opentok/android/Co" +
			"nnection;)V:GetOnConnectionCreated_Lcom_opentok_android_Session_Lcom_opentok" +
			"_android_Connection_Handler:Com.Opentok.Android.Session/IConnectionListenerI" +
			"nvoker, Xamarin.Vonage.Android\n" +
			"n_onConnectionDestroyed:(Lcom/opentok/android/Session;Lcom/opentok/android/" +
			"Connection;)V:GetOnConnectionDestroyed_Lcom_opentok_android_Session_Lcom_ope" +
			"ntok_android_Connection_Handler:Com.Opentok.Android.Session/IConnectionListe" +
			"nerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyConnectionListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyConnectionListener.class, __md_methods);
	}


	public TokBoxVideoService_MyConnectionListener ()
	{
		super ();
		// Only the exact class activates here; a Java subclass would activate its own managed
		// type.
		if (getClass () == TokBoxVideoService_MyConnectionListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyConnectionListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionCreated (com.opentok.android.Session p0, com.opentok.android.Connection p1)
	{
		n_onConnectionCreated (p0, p1);
	}

	private native void n_onConnectionCreated (com.opentok.android.Session p0, com.opentok.android.Connection p1);


	/**
	 * Same pass-through as onConnectionCreated, but bound to a separate managed handler.
	 */
	public void onConnectionDestroyed (com.opentok.android.Session p0, com.opentok.android.Connection p1)
	{
		n_onConnectionDestroyed (p0, p1);
	}

	private native void n_onConnectionDestroyed (com.opentok.android.Session p0, com.opentok.android.Connection p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazily created, so an instance that never gets references keeps this field null.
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
