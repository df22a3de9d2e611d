// Replacement for the maker's commclient module (com.gardafen.commclient): a patient waiting for the provider;
// observes the activity lifecycle to notice the app going to the background.
package com.gardafen.commclient.connectors.patient

import androidx.lifecycle.LifecycleObserver

interface IPatientConnector : LifecycleObserver {
    var providerArrivedListener: IProviderArrivedListener?

    fun startConnector()

    fun abort()
}
