/*
 * Forwards each attach and detach callback, in insertion order, to a list that starts with its own
 * tracking SystemaEventListener and then holds the caller's listeners. Tracking and app code can
 * then share one view listener.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI

import android.view.View

class SystemaOnAttachStateChangeListener(
    private val systema: SystemaAI,
    private val tagMapping: Map<String,Int>
) : View.OnAttachStateChangeListener {

    /*
    Add your OnAttachStateChange.addOnAttachStateChangeListener(listener).
     */

    private val listeners = mutableListOf<View.OnAttachStateChangeListener>(SystemaEventListener(systema, tagMapping))

    override fun onViewAttachedToWindow(v: View?) {
        listeners.forEach {
            it.onViewAttachedToWindow(v)
        }
    }

    override fun onViewDetachedFromWindow(v: View?) {
        listeners.forEach {
            it.onViewDetachedFromWindow(v)
        }
    }

    /**
     * Null is ignored; returning this lets additions be chained.
     */
    fun addOnAttachStateChangeListener(listener: View.OnAttachStateChangeListener?): SystemaOnAttachStateChangeListener {
        listener?.let {
            listeners.add(it)
        }
        return this
    }

}
