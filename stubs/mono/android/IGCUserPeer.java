// Stand-in for Xamarin.Android's mono.android.IGCUserPeer (the Mono runtime), implemented by the Java
// wrappers in mono/ and obderel/ so they compile and load without the Xamarin runtime.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
