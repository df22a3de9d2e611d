/*
 * Receives OpenTok session archive events and hands each one, arguments unchanged, to a managed
 * listener through native methods bound at class load. The registration string lists one entry per
 * forwarded callback, separated by newlines: native name, JNI signature, managed handler getter
 * and invoker type.
 */
package obderel;


public class TokBoxVideoService_MyArchiveListener
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.ArchiveListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onArchiveStarted:(Lcom/opentok/android/Session;Ljava/lang/String;Ljava/" +
			"lang/String;)V:GetOnArchiveStarted_Lcom_opentok_android_Session_Ljava_lang_" +
			"String_Ljava_lang_String_Handler:Com.Opentok.Android.Session/IArchiveListene" +
			"rInvoker, Xamarin.Vonage.Android\n" +
			"n_onArchiveStopped:(Lcom/opentok/android/Session;Ljava/lang/String;)V:GetOn" +
			"ArchiveStopped_Lcom_opentok_android_Session_Ljava_lang_String_Handler:Com.Op" +
			"entok.Android.Session/IArchiveListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		// Static initialization runs before any instance exists, so the native methods are bound
		// before a callback can reach them.
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyArchiveListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyArchiveListener.class, __md_methods);
	}


	public TokBoxVideoService_MyArchiveListener ()
	{
		super ();
		// Activates the managed listener only for this exact class, not for Java subclasses.
		if (getClass () == TokBoxVideoService_MyArchiveListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyArchiveListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onArchiveStarted (com.opentok.android.Session p0, java.lang.String p1, java.lang.String p2)
	{
		// The session and both strings pass straight through with no checks, so nulls reach the
		// managed handler as given.
		n_onArchiveStarted (p0, p1, p2);
	}

	private native void n_onArchiveStarted (com.opentok.android.Session p0, java.lang.String p1, java.lang.String p2);


	public void onArchiveStopped (com.opentok.android.Session p0, java.lang.String p1)
	{
		n_onArchiveStopped (p0, p1);
	}

	private native void n_onArchiveStopped (com.opentok.android.Session p0, java.lang.String p1);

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
