/*
 * Reports the start and stop of session archiving to a managed handler. Archive start carries the
 * session, an archive id and a name, while archive stop carries only the session and the id. The
 * static block registers both native methods, and the constructor of this exact class activates
 * the managed peer.
 */
package mono.com.opentok.android;

public class Session_ArchiveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.ArchiveListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onArchiveStarted:(Lcom/opentok/android/Session;Ljava/lang/String;Ljava/lang/String;)V:GetOnArchiveStarted_Lcom_opentok_android_Session_Ljava_lang_String_Ljava_lang_String_Handler:Com.Opentok.Android.Session/IArchiveListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onArchiveStopped:(Lcom/opentok/android/Session;Ljava/lang/String;)V:GetOnArchiveStopped_Lcom_opentok_android_Session_Ljava_lang_String_Handler:Com.Opentok.Android.Session/IArchiveListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+IArchiveListenerImplementor, Xamarin.Vonage.Android", Session_ArchiveListenerImplementor.class, __md_methods);
	}
	
	public Session_ArchiveListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == Session_ArchiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+IArchiveListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * Both strings go through untouched, so a null or empty archive id or name arrives on the
	 * native side as it is.
	 */
	public void onArchiveStarted (com.opentok.android.Session session, java.lang.String archiveId, java.lang.String name)
	{
		n_onArchiveStarted (session, archiveId, name);
	}
	
	private native void n_onArchiveStarted (com.opentok.android.Session session, java.lang.String archiveId, java.lang.String name);
	
	public void onArchiveStopped (com.opentok.android.Session session, java.lang.String archiveId)
	{
		n_onArchiveStopped (session, archiveId);
	}
	
	private native void n_onArchiveStopped (com.opentok.android.Session session, java.lang.String archiveId);
	
	/**
	 * Holds objects added through monodroidAddReference so they stay reachable as long as this
	 * object is, until monodroidClearReferences empties the list.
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
