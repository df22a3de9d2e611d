package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet

/**
 * The error banner's text view (gardafen_error_view); unlike other TDTextViews it has no
 * accessibility text delegate.
 */
class ErrorView(context: Context, attrs: AttributeSet?) : TDTextView(context, attrs)
