/*
 * Carries OpenTok stream property changes from Java into managed handlers: audio on or off, video
 * on or off, new video dimensions and new video type. Each of the four public callbacks forwards
 * its arguments unchanged to a private native method. Those methods are tied to managed code by
 * the Mono.Android registration in the static block, which Java runs before the first instance is
 * built. The constructor activates the managed peer for direct instances, and refList lets the
 * managed side keep Java objects alive alongside this peer.
 */
package mono.com.opentok.android;

import com.opentok.android.Session;

import mono.android.IGCUserPeer;

public class Session_StreamPropertiesListenerImplementor
	implements
		IGCUserPeer,
		Session.StreamPropertiesListener
{
	public static final String __md_methods;
	static {
		// After the Stream argument, the JNI codes encode the extra parameters: Z is a boolean, II
		// is two ints, and Stream$StreamVideoType names the nested StreamVideoType type. Each
		// signature therefore matches one of the Java methods below.
		__md_methods = 
			"n_onStreamHasAudioChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;Z)V:GetOnStreamHasAudioChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_ZHandler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamHasVideoChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;Z)V:GetOnStreamHasVideoChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_ZHandler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamVideoDimensionsChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;II)V:GetOnStreamVideoDimensionsChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_IIHandler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamVideoTypeChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;Lcom/opentok/android/Stream$StreamVideoType;)V:GetOnStreamVideoTypeChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_Lcom_opentok_android_Stream_StreamVideoType_Handler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Session+IStreamPropertiesListenerImplementor, Xamarin.Vonage.Android", Session_StreamPropertiesListenerImplementor.class, __md_methods);
	}


	public Session_StreamPropertiesListenerImplementor ()
	{
		super ();
		if (getClass () == Session_StreamPropertiesListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Session+IStreamPropertiesListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}


	public void onStreamHasAudioChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, boolean p2)
	{
		n_onStreamHasAudioChanged (p0, p1, p2);
	}

	private native void n_onStreamHasAudioChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, boolean p2);


	public void onStreamHasVideoChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, boolean p2)
	{
		n_onStreamHasVideoChanged (p0, p1, p2);
	}

	private native void n_onStreamHasVideoChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, boolean p2);


	/**
	 * The two int values arrive as p2 and p3 in the order the caller gave them and are passed on
	 * without range checks.
	 */
	public void onStreamVideoDimensionsChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, int p2, int p3)
	{
		n_onStreamVideoDimensionsChanged (p0, p1, p2, p3);
	}

	private native void n_onStreamVideoDimensionsChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, int p2, int p3);


	public void onStreamVideoTypeChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, com.opentok.android.Stream.StreamVideoType p2)
	{
		n_onStreamVideoTypeChanged (p0, p1, p2);
	}

	private native void n_onStreamVideoTypeChanged (com.opentok.android.Session p0, com.opentok.android.Stream p1, com.opentok.android.Stream.StreamVideoType p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it allocated; if no reference was ever added, the
		// list is still null and nothing happens.
		if (refList != null)
			refList.clear ();
	}
}
