/*
 * Delivers two Publisher camera events, a change of camera and a camera error, to managed code.
 * Both callbacks receive a Publisher rather than a PublisherKit. The static table registers one
 * native method per callback, and each public method is a one-line forward to its native
 * counterpart, so all handling happens behind the native methods.
 */
package mono.com.opentok.android;

public class Publisher_CameraListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Publisher.CameraListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		// The first entry's signature ends in I)V, so the camera index crosses as a Java int. The
		// second entry takes an OpentokError object.
		__md_methods = 
			"n_onCameraChanged:(Lcom/opentok/android/Publisher;I)V:GetOnCameraChanged_Lcom_opentok_android_Publisher_IHandler:Com.Opentok.Android.Publisher/ICameraListenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onCameraError:(Lcom/opentok/android/Publisher;Lcom/opentok/android/OpentokError;)V:GetOnCameraError_Lcom_opentok_android_Publisher_Lcom_opentok_android_OpentokError_Handler:Com.Opentok.Android.Publisher/ICameraListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.Publisher+ICameraListenerImplementor, Xamarin.Vonage.Android", Publisher_CameraListenerImplementor.class, __md_methods);
	}
	
	public Publisher_CameraListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == Publisher_CameraListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.Publisher+ICameraListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * The index is passed as received with no range check, so any int value, negative included,
	 * reaches the native side.
	 */
	public void onCameraChanged (com.opentok.android.Publisher publisher, int cameraIndex)
	{
		n_onCameraChanged (publisher, cameraIndex);
	}
	
	private native void n_onCameraChanged (com.opentok.android.Publisher publisher, int cameraIndex);
	
	public void onCameraError (com.opentok.android.Publisher publisher, com.opentok.android.OpentokError error)
	{
		n_onCameraError (publisher, error);
	}
	
	private native void n_onCameraError (com.opentok.android.Publisher publisher, com.opentok.android.OpentokError error);
	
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
