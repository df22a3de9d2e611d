/*
 * Hands subscriber audio statistics from OpenTok to managed code: onAudioStats forwards the
 * SubscriberKit and its SubscriberAudioStats object to a native method that the static block
 * registers with the Mono runtime. A direct instance gets its managed peer in the constructor.
 */
package mono.com.opentok.android;

import com.opentok.android.SubscriberKit;

import mono.android.IGCUserPeer;

public class SubscriberKit_AudioStatsListenerImplementor
	implements
		IGCUserPeer,
		SubscriberKit.AudioStatsListener
{
	public static final String __md_methods;
	static {
		// The $ in SubscriberKit$SubscriberAudioStats is the JNI spelling of the nested type
		// SubscriberKit.SubscriberAudioStats used in onAudioStats.
		__md_methods = 
			"n_onAudioStats:(Lcom/opentok/android/SubscriberKit;Lcom/opentok/android/SubscriberKit$SubscriberAudioStats;)V:GetOnAudioStats_Lcom_opentok_android_SubscriberKit_Lcom_opentok_android_SubscriberKit_SubscriberAudioStats_Handler:Com.Opentok.Android.SubscriberKit/IAudioStatsListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+IAudioStatsListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_AudioStatsListenerImplementor.class, __md_methods);
	}


	public SubscriberKit_AudioStatsListenerImplementor ()
	{
		super ();
		// Activation runs after super(), so the Java object is fully constructed when the managed
		// peer is attached.
		if (getClass () == SubscriberKit_AudioStatsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+IAudioStatsListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onAudioStats (com.opentok.android.SubscriberKit p0, com.opentok.android.SubscriberKit.SubscriberAudioStats p1)
	{
		n_onAudioStats (p0, p1);
	}

	private native void n_onAudioStats (com.opentok.android.SubscriberKit p0, com.opentok.android.SubscriberKit.SubscriberAudioStats p1);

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
