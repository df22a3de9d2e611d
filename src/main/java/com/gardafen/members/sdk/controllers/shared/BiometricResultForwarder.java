/*
 * Adapts the biometrics result callback to a BaseViewController by passing each success flag and
 * error code unchanged to its onBiometricResult.
 */
package com.gardafen.members.sdk.controllers.shared;

import com.gardafen.members.sdk.utils.biometrics.IGardafenBiometrics;

/**
 * Forwards biometric results to the given controller.
 */
public final class BiometricResultForwarder implements IGardafenBiometrics.BiometricsResult
{
	private final BaseViewController controller;

	public BiometricResultForwarder(BaseViewController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void onResult(boolean success, int errorCode)
	{
		controller.onBiometricResult(success, errorCode);
	}
}
