/*
 * Bridges publisher audio-level callbacks from Java into a managed handler running under Mono. The
 * static block registers the native method table before any instance exists, the constructor ties
 * each new instance to its managed peer, and onAudioLevelUpdated passes each call through
 * unchanged to the native method bound in that table.
 */
package mono.com.opentok.android;

public class PublisherKit_AudioLevelListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.AudioLevelListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		// Each entry has four colon-separated fields: native name, JNI signature, handler getter,
		// and invoker type with its assembly. Each entry ends in a newline. Here
		// (Lcom/opentok/android/PublisherKit;F)V means a PublisherKit and a float go in and
		// nothing is returned.
		__md_methods = 
			"n_onAudioLevelUpdated:(Lcom/opentok/android/PublisherKit;F)V:GetOnAudioLevelUpdated_Lcom_opentok_android_PublisherKit_FHandler:Com.Opentok.Android.PublisherKit/IAudioLevelListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.PublisherKit+IAudioLevelListenerImplementor, Xamarin.Vonage.Android", PublisherKit_AudioLevelListenerImplementor.class, __md_methods);
	}
	
	public PublisherKit_AudioLevelListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == PublisherKit_AudioLevelListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.PublisherKit+IAudioLevelListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void onAudioLevelUpdated (com.opentok.android.PublisherKit kit, float level)
	{
		n_onAudioLevelUpdated (kit, level);
	}
	
	private native void n_onAudioLevelUpdated (com.opentok.android.PublisherKit kit, float level);
	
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
