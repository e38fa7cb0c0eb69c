/*
 * Forwards each click, in insertion order, first to its own tracking SystemaEventListener and then
 * to listeners the caller added. Tracking and app handlers can then share one click listener slot.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI

import android.view.View

class SystemaOnClickListener(
    private val systema: SystemaAI,
    private val tagMapping: Map<String,Int>
) : View.OnClickListener {

    /*
    Add your onclick listener with OnClickListener.addOnClickListener(listener).
     */

    private val clickListeners = mutableListOf<View.OnClickListener>(SystemaEventListener(systema, tagMapping))

    override fun onClick(v: View?) {
        clickListeners.forEach {
            it.onClick(v)
        }
    }

    /**
     * Null is ignored; returning this lets calls chain.
     */
    fun addOnClickListener(listener: View.OnClickListener?): SystemaOnClickListener {
        listener?.let {
            clickListeners.add(it)
        }
        return this
    }

}
