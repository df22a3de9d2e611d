// Stand-in for Xamarin.Android's mono.android.TypeManager (the Mono runtime): there is no managed peer to
// create without the Xamarin runtime, so activating a wrapper does nothing.
package mono.android;

public final class TypeManager {
    private TypeManager() {}

    public static void Activate(String managedType, String signature, Object instance, Object[] arguments) {
    }
}
