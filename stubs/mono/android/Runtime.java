// Stand-in for Xamarin.Android's mono.android.Runtime (the Mono runtime): without the Xamarin runtime and
// its .NET assemblies there is nothing to bind the wrappers' native methods to, so register does nothing.
package mono.android;

public final class Runtime {
    private Runtime() {}

    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
