/*
 * Maps an integer identifier to the string value it stands for.
 */
package com.gardafen.members.sdk.views

 interface SpinnerValueProvider {
     fun provideValueFor(identifier: Int): String
}
