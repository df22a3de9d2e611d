/*
 * Receives OpenTok forced-mute callbacks in Java and forwards each one unchanged to a native
 * method that the Mono runtime binds to managed code. The static block registers that binding when
 * the class initializes, which Java guarantees happens before the constructor or onMuteForced can
 * run.
 */
package mono.com.opentok.android;

import com.opentok.android.Session;

import mono.android.IGCUserPeer;

public class Session_MuteListenerImplementor
	implements
		IGCUserPeer,
		Session.MuteListener
{
	public static final String __md_methods;
	static {
		// One entry per line: native method name, JNI signature, handler getter, and managed
		// invoker type with its assembly.
		__md_methods = 
			"n_onMuteForced:(Lcom/opentok/android/Session;Lcom/opentok/android/MuteForcedInfo;)V:GetOnMuteForced_Lcom_opentok_android_Session_Lcom_opentok_android_MuteForcedInfo_Handler:Com.Opentok.Android.Session/IMuteListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+IMuteListenerImplementor, Xamarin.Vonage.Android", Session_MuteListenerImplementor.class, __md_methods);
	}


	public Session_MuteListenerImplementor ()
	{
		super ();
		// The check limits activation to direct instances of this class, so for a subclass this
		// call is skipped.
		if (getClass () == Session_MuteListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+IMuteListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onMuteForced (com.opentok.android.Session p0, com.opentok.android.MuteForcedInfo p1)
	{
		n_onMuteForced (p0, p1);
	}

	private native void n_onMuteForced (com.opentok.android.Session p0, com.opentok.android.MuteForcedInfo p1);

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
