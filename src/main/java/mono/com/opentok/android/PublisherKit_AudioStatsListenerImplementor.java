/*
 * Forwards publisher audio statistics from the Java listener interface to a managed handler.
 * Registration in the static block runs before the native method can be called. Every onAudioStats
 * call passes the kit and the stats array reference straight through with no check, so a null or
 * empty array reaches the managed side as it is.
 */
package mono.com.opentok.android;

public class PublisherKit_AudioStatsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.AudioStatsListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onAudioStats:(Lcom/opentok/android/PublisherKit;[Lcom/opentok/android/PublisherKit$PublisherAudioStats;)V:GetOnAudioStats_Lcom_opentok_android_PublisherKit_arrayLcom_opentok_android_PublisherKit_PublisherAudioStats_Handler:Com.Opentok.Android.PublisherKit/IAudioStatsListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.PublisherKit+IAudioStatsListenerImplementor, Xamarin.Vonage.Android", PublisherKit_AudioStatsListenerImplementor.class, __md_methods);
	}
	
	public PublisherKit_AudioStatsListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == PublisherKit_AudioStatsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.PublisherKit+IAudioStatsListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void onAudioStats (com.opentok.android.PublisherKit kit, com.opentok.android.PublisherKit.PublisherAudioStats[] stats)
	{
		n_onAudioStats (kit, stats);
	}
	
	private native void n_onAudioStats (com.opentok.android.PublisherKit kit, com.opentok.android.PublisherKit.PublisherAudioStats[] stats);
	
	/**
	 * Created lazily on the first added reference, so an instance that never receives one carries
	 * no list. Entries stay reachable from this object until monodroidClearReferences runs, and
	 * duplicates are kept.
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
