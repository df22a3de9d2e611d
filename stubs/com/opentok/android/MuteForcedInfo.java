// Stand-in for the OpenTok Android SDK's MuteForcedInfo (com.opentok.android video service; no real video):
// only named by Session.MuteListener, which the Xamarin wrappers implement.
package com.opentok.android;

public final class MuteForcedInfo {
    private MuteForcedInfo() {}
}
