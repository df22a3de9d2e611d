/*
 * Bundles the settings request and the two screen downloads into one group that runs on the IO
 * dispatcher, and routes each result to the caller's listeners. Settings JSON goes to the settings
 * listener. Both download operations feed the same completion listener, so it can be called twice
 * in one run, once per screen set. Listeners fire only when an operation produced data; skipped
 * and failed runs return null and are dropped. The two downloads read and write the same
 * DownloadFrequency timestamp, so a successful one can make the other's frequency check fail.
 */
package com.gardafen.members.sdk.startup.background

import android.content.Context

import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.utils.BackgroundDownloader
import com.gardafen.members.sdk.utils.operations.GroupOperation
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.ResultOperation

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import org.json.JSONObject

internal class BackgroundGroupOperation(private val context: Context,
                               private val backgroundTaskListener: BackgroundDownloader.OnCompleteTask,
                               private val settingsTaskListener: BackgroundDownloader.OnSettingsCompleteTask) : GroupOperation() {

    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
    override val async: Boolean = true

    override fun provideOperations(): List<Operation> {
        val settingsOperation = SettingsOperation().apply {
            addResultListener(object : ResultOperation.ResultListener<JSONObject> {
                override fun onResult(result: ResultOperation.OperationResult<JSONObject>) {
                    // SettingsOperation applies colors, translations and palettes before returning
                    // its result, so this listener receives the object after that shared state is
                    // already updated.
                    result.data?.let { settingsTaskListener.onSettingsRetrieved(it) }
                }
            })
        }

        val backgroundDownloadOperation = BackgroundDownloadOperation(context).apply {
            addResultListener(object : ResultOperation.ResultListener<URLResponse> {
                override fun onResult(result: ResultOperation.OperationResult<URLResponse>) {
                    result.data?.let { backgroundTaskListener.onComplete(it) }
                }
            })
        }

        val backgroundLoggedInDownloadOperation = LoggedInBackgroundDownloadOperation(context).apply {
            addResultListener(object : ResultOperation.ResultListener<URLResponse> {
                override fun onResult(result: ResultOperation.OperationResult<URLResponse>) {
                    result.data?.let { backgroundTaskListener.onComplete(it) }
                }
            })
        }

        return listOf(settingsOperation, backgroundDownloadOperation, backgroundLoggedInDownloadOperation)
    }
}
