/*
 * Hands each signal received on an OpenTok session to a managed handler: its type, its payload
 * text and the sending connection. A single native method carries it, registered when the class
 * loads. Creating an instance binds the managed peer, and the reference list keeps Java objects
 * alive for it.
 */
package obderel;

public class TokBoxVideoService_MySignalListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.SignalListener
{
	public static final String __md_methods;
	// Registers the managed counterparts of the native methods with the Mono runtime.
	static {
		// One entry only. Its signature (Session, String, String, Connection)V lists the four
		// parameters in the same order the public method forwards them.
		__md_methods = 
			"n_onSignalReceived:(Lcom/opentok/android/Session;Ljava/lang/String;Ljava/lang/String;Lcom/opentok/android/Connection;)V:GetOnSignalReceived_Lcom_opentok_android_Session_Ljava_lang_String_Ljava_lang_String_Lcom_opentok_android_Connection_Handler:Com.Opentok.Android.Session/ISignalListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MySignalListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MySignalListener.class, __md_methods);
	}


	public TokBoxVideoService_MySignalListener ()
	{
		super ();
		if (getClass () == TokBoxVideoService_MySignalListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MySignalListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onSignalReceived (com.opentok.android.Session session, java.lang.String type, java.lang.String data, com.opentok.android.Connection connection)
	{
		n_onSignalReceived (session, type, data, connection);
	}

	private native void n_onSignalReceived (com.opentok.android.Session session, java.lang.String type, java.lang.String data, com.opentok.android.Connection connection);

	/**
	 * Grows on each add and is only emptied by clearing, never trimmed.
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
