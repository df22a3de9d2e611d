package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field

/**
 * Simple ErrorHandler holding a reference on the Field that is managed
 */
class DefaultFieldValidationHandler(val field: Field) : DefaultErrorHandler(), IFieldValidationHandler
