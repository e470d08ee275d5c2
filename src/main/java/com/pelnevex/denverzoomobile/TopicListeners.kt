/*
 * Logs under the tag Topics whether a topic subscribe or unsubscribe task succeeded. Each subclass
 * only fixes the action label, so a line reads "Subscribe Park: done" or "Unsubscribe NonPark:
 * failed".
 */
package com.pelnevex.denverzoomobile

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Logs the outcome of a Firebase topic call, named by action.
 */
open class TopicListener(private val action: String) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        Log.d("Topics", "$action: " + if (task.isSuccessful) "done" else "failed")
    }
}

class ParkSubscribeListener : TopicListener("Subscribe Park")

class ParkUnsubscribeListener : TopicListener("Unsubscribe Park")

class NonParkSubscribeListener : TopicListener("Subscribe NonPark")

class NonParkUnsubscribeListener : TopicListener("Unsubscribe NonPark")
