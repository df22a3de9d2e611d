/*
 * Passes changes to a remote OpenTok stream's properties to a managed listener: audio or video
 * switched on or off, new video dimensions, or a changed video type. Each of the four callbacks
 * forwards its arguments unchanged to a native method bound through the table registered in the
 * static block, so registration must finish before the SDK calls in. Creating an instance of
 * exactly this class activates its managed peer, and the list keeps referenced Java objects
 * reachable.
 */
package obderel;

public class TokBoxVideoService_MyStreamPropertiesListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Session.StreamPropertiesListener
{
	public static final String __md_methods;
	// Registers the managed counterparts of the native methods with the Mono runtime.
	static {
		// The trailing letters in the signatures encode primitive parameters. Z is a boolean for
		// the audio and video flags, II is two ints for width and height, and
		// Stream$StreamVideoType names the nested enum type.
		__md_methods = 
			"n_onStreamHasAudioChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;Z)V:GetOnStreamHasAudioChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_ZHandler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamHasVideoChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;Z)V:GetOnStreamHasVideoChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_ZHandler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamVideoDimensionsChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;II)V:GetOnStreamVideoDimensionsChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_IIHandler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onStreamVideoTypeChanged:(Lcom/opentok/android/Session;Lcom/opentok/android/Stream;Lcom/opentok/android/Stream$StreamVideoType;)V:GetOnStreamVideoTypeChanged_Lcom_opentok_android_Session_Lcom_opentok_android_Stream_Lcom_opentok_android_Stream_StreamVideoType_Handler:Com.Opentok.Android.Session/IStreamPropertiesListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyStreamPropertiesListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyStreamPropertiesListener.class, __md_methods);
	}


	public TokBoxVideoService_MyStreamPropertiesListener ()
	{
		super ();
		// Only the exact class activates here; a subclass constructor is left to bind its own
		// managed type, which avoids a second peer for one object.
		if (getClass () == TokBoxVideoService_MyStreamPropertiesListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyStreamPropertiesListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onStreamHasAudioChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, boolean hasAudio)
	{
		n_onStreamHasAudioChanged (session, stream, hasAudio);
	}

	private native void n_onStreamHasAudioChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, boolean hasAudio);


	public void onStreamHasVideoChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, boolean hasVideo)
	{
		n_onStreamHasVideoChanged (session, stream, hasVideo);
	}

	private native void n_onStreamHasVideoChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, boolean hasVideo);


	public void onStreamVideoDimensionsChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, int width, int height)
	{
		// Width and height arrive as plain ints and reach the managed side with no range or sign
		// check. For example, 640 and 480 are passed exactly in that order.
		n_onStreamVideoDimensionsChanged (session, stream, width, height);
	}

	private native void n_onStreamVideoDimensionsChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, int width, int height);


	public void onStreamVideoTypeChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, com.opentok.android.Stream.StreamVideoType videoType)
	{
		n_onStreamVideoTypeChanged (session, stream, videoType);
	}

	private native void n_onStreamVideoTypeChanged (com.opentok.android.Session session, com.opentok.android.Stream stream, com.opentok.android.Stream.StreamVideoType videoType);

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
