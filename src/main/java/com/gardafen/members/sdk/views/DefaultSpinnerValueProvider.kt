package com.gardafen.members.sdk.views

/**
 * [SpinnerValueProvider] implementation used for default Spinner item index to value translation
 *
 * @property items the [List]<[String]> containing the plaintext Spinner values
 */
class DefaultSpinnerValueProvider(private val items: List<String>) : SpinnerValueProvider {
    override fun provideValueFor(index: Int): String {
        // An index out of range, including a negative one, yields an empty string instead of
        // throwing.
        return items.getOrNull(index) ?: ""
    }
}
