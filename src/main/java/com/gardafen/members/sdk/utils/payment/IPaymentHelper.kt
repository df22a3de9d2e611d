package com.gardafen.members.sdk.utils.payment

/**
 * Implementations report progress and outcome through the optional listener.
 */
interface IPaymentHelper {

    /**
     * Initiates the selected payment wallet service for the provided [price].
     */
    fun startPaymentService(price: String, paymentListener: IPaymentListener?)
}
