/*
 * The current user's name fields and the "secure" screens are kept either in this singleton's
 * fields and maps or in the ORM database, and the code switches between the two places.
 * migrateToMemory loads the user and the secure screens inside one transaction, moves the name
 * fields out of the saved user, and deletes each top-level screen row. migrateToDbAsync flips the
 * flag at once and writes everything back on a background thread. The migrationPending flag lets a
 * migrateToMemory that arrives before that thread runs cancel the pending write; both paths lock
 * on this instance. Neither migration does anything while Misc.isSdk() returns true.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.ActiveAndroid;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Moves user data and secure screens between memory and the DB.
 */
public final class DataManager {
    public static DataManager instance;

    public String firstName;
    public String lastName;
    public String memberID;
    public String username;

    public final HashMap<String, Screen> secureScreenByIdentifiers = new HashMap<>();
    public final HashMap<String, Screen> secureScreenByNames = new HashMap<>();

    public boolean dataInMemory = false;

    private boolean migrationPending = false;

    /**
     * Synchronised on the class, so concurrent first calls create a single instance.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Returns at once when the data is already in memory. The flag is set before the load starts.
     */
    public synchronized void migrateToMemory() {
        if (dataInMemory || Misc.isSdk()) {
            return;
        }
        if (migrationPending) {
            // The queued move to the DB has not run yet, so the data is still in memory.
            migrationPending = false;
            dataInMemory = true;
            return;
        }
        dataInMemory = true;
        ApiInstance.data.currentUser();
        // Grouping the user save and the screen deletions in one transaction commits them
        // together.
        ActiveAndroid.beginTransaction();
        try {
            saveUserToMemory(ApiInstance.currentUser);
            for (Screen screen : ApiInstance.data.getSecureScreens()) {
                saveScreenToMemory(screen);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * When there is nothing to move, the listener runs at once on the caller's thread; otherwise
     * it runs on the background thread after the write. The listener may be null.
     */
    public synchronized void migrateToDbAsync(OnCompleteListener listener) {
        if (!dataInMemory || Misc.isSdk()) {
            if (listener != null) {
                listener.complete();
            }
            return;
        }
        // Clearing dataInMemory before the thread starts means a migrateToMemory call in the gap
        // sees migrationPending, sets dataInMemory back to true and skips reloading.
        dataInMemory = false;
        migrationPending = true;
        NamedThread.Factory.create(new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as the synchronized methods and re-checks the flag,
                // because migrateToMemory may have cancelled the write meanwhile.
                synchronized (DataManager.this) {
                    if (migrationPending) {
                        migrationPending = false;
                        migrateToDb();
                    }
                }
                // The listener is called outside the lock, and it is called even when the write
                // was cancelled.
                if (listener != null) {
                    listener.complete();
                }
            }
        }, "DataManager migrateToDbAsync").start();
    }

    /**
     * Runs with the instance lock held. Each name field goes back into the user and is then
     * cleared here. Both maps are drained through the identifier map: each entry is removed via
     * the iterator, its name is removed from the name map, and a copy made with deepCopy(null) is
     * queued. saveScreens receives the whole list in one call.
     */
    private void migrateToDb() {
        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            ApiInstance.currentUser.setFirstName(firstName);
            firstName = null;
            ApiInstance.currentUser.setLastName(lastName);
            lastName = null;
            ApiInstance.currentUser.setMemberID(memberID);
            memberID = null;
            ApiInstance.currentUser.setUsername(username);
            username = null;
            ApiInstance.currentUser.save();
        }
        var screens = new ArrayList<Screen>();
        var iterator = secureScreenByIdentifiers.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Screen screen = entry.getValue();
            iterator.remove();
            secureScreenByNames.remove(screen.name);
            screens.add(screen.deepCopy(null));
        }
        ApiInstance.data.saveScreens(screens);
    }

    /**
     * A null user is a no-op. Each name field is moved into this manager and set to null on the
     * user before it is saved, so the stored row holds no names while the data is in memory.
     */
    public void saveUserToMemory(User user) {
        if (user == null) {
            return;
        }
        firstName = user.getFirstNameDirect();
        user.setFirstName(null);
        lastName = user.getLastNameDirect();
        user.setLastName(null);
        memberID = user.getMemberIDDirect();
        user.setMemberID(null);
        username = user.getUsernameDirect();
        user.setUsername(null);
        user.save();
    }

    /**
     * Screens with a parentScreen are skipped and stay in the DB. A kept screen's row is deleted
     * first. A screen whose fields have conditional rules is stored as a deep copy, and any other
     * screen is stored as the same object. A second screen with the same identifier or name
     * replaces the earlier map entry.
     */
    public void saveScreenToMemory(Screen screen) {
        if (screen == null) {
            return;
        }
        if (screen.parentScreen != null) {
            return;
        }
        ApiInstance.data.deleteScreenFromDb(screen);
        Screen screenToStore = screen;
        if (ScreenUtils.hasFieldsWithConditionalRules(screen)) {
            screenToStore = screen.deepCopy(null);
        }
        secureScreenByIdentifiers.put(screen.identifier, screenToStore);
        secureScreenByNames.put(screen.name, screenToStore);
    }

    public interface OnCompleteListener {
        void complete();
    }
}
