/*
 * Relays the forced-mute event of a publisher to a managed handler. The only callback takes just
 * the kit, and the class otherwise follows the same register, activate and forward pattern.
 */
package mono.com.opentok.android;

public class PublisherKit_MuteListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.opentok.android.PublisherKit.MuteListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_onMuteForced:(Lcom/opentok/android/PublisherKit;)V:GetOnMuteForced_Lcom_opentok_android_PublisherKit_Handler:Com.Opentok.Android.PublisherKit/IMuteListenerInvoker, Xamarin.Vonage.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Opentok.Android.PublisherKit+IMuteListenerImplementor, Xamarin.Vonage.Android", PublisherKit_MuteListenerImplementor.class, __md_methods);
	}
	
	/**
	 * Runs the superclass constructor first, then activates the managed peer with an empty
	 * signature and no arguments, which matches this no-argument constructor.
	 */
	public PublisherKit_MuteListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == PublisherKit_MuteListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Opentok.Android.PublisherKit+IMuteListenerImplementor, Xamarin.Vonage.Android", "", this, new java.lang.Object[] {  });
	}
	
	public void onMuteForced (com.opentok.android.PublisherKit kit)
	{
		n_onMuteForced (kit);
	}
	
	private native void n_onMuteForced (com.opentok.android.PublisherKit kit);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// The null check covers clearing before any reference was added. Clearing keeps the list
		// object for reuse.
		if (refList != null)
			refList.clear ();
	}
}
