// Replacement for the maker's commclient module (com.gardafen.commclient): told once the provider has arrived.
package com.gardafen.commclient.connectors.patient

interface IProviderArrivedListener {
    fun onProviderArrived()
}
