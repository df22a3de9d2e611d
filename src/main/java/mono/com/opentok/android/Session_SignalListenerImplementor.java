/*
 * Forwards OpenTok signal messages to managed code: onSignalReceived hands the Session, both
 * strings and the sending Connection to a native method bound by the Mono runtime. Registration
 * happens when the class initializes, and a direct instance gets its managed peer when it is
 * constructed.
 */
package mono.com.opentok.android;

import com.opentok.android.Session;

import mono.android.IGCUserPeer;

public class Session_SignalListenerImplementor
	implements
		IGCUserPeer,
		Session.SignalListener
{
	public static final String __md_methods;
	static {
		// In the JNI signature each Ljava/lang/String; is one String parameter, giving four object
		// arguments and a void return.
		__md_methods = 
			"n_onSignalReceived:(Lcom/opentok/android/Session;Ljava/lang/String;Ljava/lang/String;Lcom/opentok/android/Connection;)V:GetOnSignalReceived_Lcom_opentok_android_Session_Ljava_lang_String_Ljava_lang_String_Lcom_opentok_android_Connection_Handler:Com.Opentok.Android.Session/ISignalListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+ISignalListenerImplementor, Xamarin.Vonage.Android", Session_SignalListenerImplementor.class, __md_methods);
	}


	public Session_SignalListenerImplementor ()
	{
		super ();
		if (getClass () == Session_SignalListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+ISignalListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onSignalReceived (com.opentok.android.Session p0, java.lang.String p1, java.lang.String p2, com.opentok.android.Connection p3)
	{
		// Arguments keep their order, p0 to p3, and no null checks are made before the native
		// call.
		n_onSignalReceived (p0, p1, p2, p3);
	}

	private native void n_onSignalReceived (com.opentok.android.Session p0, java.lang.String p1, java.lang.String p2, com.opentok.android.Connection p3);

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
