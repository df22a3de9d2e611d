/*
 * Passes OpenTok session reconnection events, reconnecting and reconnected, to a managed listener
 * through two native methods that the runtime binds from the method table when the class loads.
 */
package obderel;


public class TokBoxVideoService_MyReconnectionListener
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.ReconnectionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReconnected:(Lcom/opentok/android/Session;)V:GetOnReconnected_Lcom_open" +
			"tok_android_Session_Handler:Com.Opentok.Android.Session/IReconnectionListene" +
			"rInvoker, Xamarin.Vonage.Android\n" +
			"n_onReconnecting:(Lcom/opentok/android/Session;)V:GetOnReconnecting_Lcom_op" +
			"entok_android_Session_Handler:Com.Opentok.Android.Session/IReconnectionListe" +
			"nerInvoker, Xamarin.Vonage.Android\n" +
			"";
		// Both entries in the table name handlers on the same invoker type, one per callback.
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyReconnectionListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyReconnectionListener.class, __md_methods);
	}


	public TokBoxVideoService_MyReconnectionListener ()
	{
		super ();
		// Activated only for this exact class; subclasses handle their own activation.
		if (getClass () == TokBoxVideoService_MyReconnectionListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyReconnectionListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onReconnected (com.opentok.android.Session p0)
	{
		// The callback carries just the session, which is forwarded unchanged.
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
		// Lazily created on the first reference the runtime adds.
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
