/*
 * Loads every class named by a .java file under the mono and obderel source folders, requires each
 * to implement IGCUserPeer, and builds each one that has a public no-argument constructor, adding
 * and clearing a reference on it.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import mono.android.IGCUserPeer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Xamarin wrappers in mono/ and obderel/ load, register and can be created by the Mono runtime. */
@RunWith(RobolectricTestRunner.class)
public class XamarinWrappersTest {
    @Test
    public void everyWrapperLoadsAndTheListenersActivate() throws Exception {
        List<String> names = new ArrayList<>();
        // The paths are relative, so the test must run with the module root as its working
        // directory.
        collect(new File("src/main/java/mono"), "mono", names);
        collect(new File("src/main/java/obderel"), "obderel", names);
        assertEquals(33, names.size());
        int created = 0;
        for (String name : names) {
            Class<?> c = Class.forName(name);
            assertTrue(name, IGCUserPeer.class.isAssignableFrom(c));
            try {
                IGCUserPeer peer = (IGCUserPeer) c.getConstructor().newInstance();
                peer.monodroidAddReference(new Object());
                peer.monodroidClearReferences();
                created++;
            } catch (NoSuchMethodException viewWithContextOnly) {
                // BaseVideoView is a view: the runtime creates it with a Context
            }
        }
        // The counts are tied to the folders' contents: 33 files, of which one has no public
        // no-argument constructor and is only loaded.
        assertEquals(32, created);
    }

    private static void collect(File dir, String pkg, List<String> out) {
        for (File f : dir.listFiles()) {
            // A subfolder extends the package name, so mono/android/X.java gives mono.android.X.
            if (f.isDirectory()) collect(f, pkg + "." + f.getName(), out);
            else out.add(pkg + "." + f.getName().replace(".java", ""));
        }
    }
}
