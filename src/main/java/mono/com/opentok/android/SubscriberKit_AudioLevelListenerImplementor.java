/*
 * Passes OpenTok subscriber audio level updates from Java to managed code, forwarding the
 * SubscriberKit and a float level to a native method that the Mono runtime binds when the class
 * initializes. The constructor attaches a managed peer to direct instances.
 */
package mono.com.opentok.android;

import com.opentok.android.SubscriberKit;

import mono.android.IGCUserPeer;

public class SubscriberKit_AudioLevelListenerImplementor
	implements
		IGCUserPeer,
		SubscriberKit.AudioLevelListener
{
	public static final String __md_methods;
	static {
		// F in the JNI signature is the float parameter; no range is enforced on the level before
		// it crosses to managed code.
		__md_methods = 
			"n_onAudioLevelUpdated:(Lcom/opentok/android/SubscriberKit;F)V:GetOnAudioLevelUpdated_Lcom_opentok_android_SubscriberKit_FHandler:Com.Opentok.Android.SubscriberKit/IAudioLevelListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.SubscriberKit+IAudioLevelListenerImplementor, Xamarin.Vonage.Android", SubscriberKit_AudioLevelListenerImplementor.class, __md_methods);
	}


	public SubscriberKit_AudioLevelListenerImplementor ()
	{
		super ();
		if (getClass () == SubscriberKit_AudioLevelListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.SubscriberKit+IAudioLevelListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onAudioLevelUpdated (com.opentok.android.SubscriberKit p0, float p1)
	{
		n_onAudioLevelUpdated (p0, p1);
	}

	private native void n_onAudioLevelUpdated (com.opentok.android.SubscriberKit p0, float p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Because the list is created lazily, an instance that never receives a reference
		// allocates no list.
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
