/*
 * Forwards each layout change, in insertion order, to its own tracking SystemaEventListener and
 * then to the caller's listeners. Container-shown tracking can then sit beside app layout handlers
 * on one view.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI

import android.view.View

class SystemaOnLayoutChangeListener(
    private val systema: SystemaAI,
    private val tagMapping: Map<String,Int>
) : View.OnLayoutChangeListener {

    /*
    Add your OnLayoutChange.addOnLayoutChangeListener(listener).
     */

    private val layoutChangeListeners =
        mutableListOf<View.OnLayoutChangeListener>(SystemaEventListener(systema, tagMapping))

    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // All nine coordinates pass through unchanged; the tracking listener only logs them and
        // decides from the view's tags.
        layoutChangeListeners.forEach {
            it.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    /**
     * Null is ignored; returning this lets several listeners be added in one chained expression.
     */
    fun addOnLayoutChangeListener(listener: View.OnLayoutChangeListener?): SystemaOnLayoutChangeListener {
        listener?.let {
            layoutChangeListeners.add(it)
        }
        return this
    }
}
