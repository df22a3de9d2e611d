/*
 * Forwards OpenTok publisher camera callbacks, a camera change with its integer argument and a
 * camera error, to a managed listener through native methods the runtime binds when the class
 * loads.
 */
package obderel;


public class TokBoxVideoService_MyCameraListener
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.Publisher.CameraListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCameraChanged:(Lcom/opentok/android/Publisher;I)V:GetOnCameraChanged_Lc" +
			"om_opentok_android_Publisher_IHandler:Com.Opentok.Android.Publisher/ICameraL" +
			"istenerInvoker, Xamarin.Vonage.Android\n" +
			"n_onCameraError:(Lcom/opentok/android/Publisher;Lcom/opentok/android/Opento" +
			"kError;)V:GetOnCameraError_Lcom_opentok_android_Publisher_Lcom_opentok_andro" +
			"id_OpentokError_Handler:Com.Opentok.Android.Publisher/ICameraListenerInvoker" +
			", Xamarin.Vonage.Android\n" +
			"";
		// Binds n_onCameraChanged and n_onCameraError to the handlers named in the method table
		// before any instance can receive a callback.
		mono.android.Runtime.register ("SHS.Mobile.Core.TokBoxVideoService+MyCameraListener, Mobile.VAL.Android.Cloned", TokBoxVideoService_MyCameraListener.class, __md_methods);
	}


	public TokBoxVideoService_MyCameraListener ()
	{
		super ();
		// The empty signature string and empty Object array match the managed parameterless
		// constructor.
		if (getClass () == TokBoxVideoService_MyCameraListener.class)
			mono.android.TypeManager.Activate ("SHS.Mobile.Core.TokBoxVideoService+MyCameraListener, Mobile.VAL.Android.Cloned", "", this, new java.lang.Object[] {  });
	}


	public void onCameraChanged (com.opentok.android.Publisher p0, int p1)
	{
		// The int is passed unchanged; its meaning is left to the managed handler.
		n_onCameraChanged (p0, p1);
	}

	private native void n_onCameraChanged (com.opentok.android.Publisher p0, int p1);


	public void onCameraError (com.opentok.android.Publisher p0, com.opentok.android.OpentokError p1)
	{
		// The error object goes across as is; no handling happens on the Java side.
		n_onCameraError (p0, p1);
	}

	private native void n_onCameraError (com.opentok.android.Publisher p0, com.opentok.android.OpentokError p1);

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
