/*
 * Turns callbacks from tagged Android views into tracking calls on SystemaAI. Clicks and list-item
 * clicks become item-clicked events, and a product view attaching to a window becomes a page view.
 * A layout change on a visible, not-yet-observed result view becomes a container-shown event. Tag
 * values are read through Tagger and the view tag helpers with tagMapping. Click and page-view
 * sends share one last-product guard, an observed tag stops repeat container events, and every
 * network call runs in a background coroutine scope.
 */
package ai.systema.android.listener

import ai.systema.android.Tagger
import ai.systema.android.findChildrenBySystemaTags
import ai.systema.android.getSystemaTagVal
import ai.systema.android.getTagMapping
import ai.systema.android.hasSystemaTag
import ai.systema.android.isVisible
import ai.systema.client.SystemaAI
import ai.systema.helper.logging.SystemaLoggerFactory
import ai.systema.helper.logging.SystemaSimpleLogger
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.view.prepContainerItem

import android.view.View
import android.widget.AdapterView

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Attaching the Listener to the view, will automatically add tracking to the view.
 */
internal class SystemaEventListener(
    private val systema: SystemaAI,
    private val tagMapping: Map<String, Int>
) : View.OnClickListener, AdapterView.OnItemClickListener,
    View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
    /**
     * Both send methods skip an event whose product id equals this value, unless the value is
     * blank. Each event sent sets it to its product id.
     */
    private var lastProductId = ""

    private val logger: SystemaSimpleLogger = SystemaLoggerFactory.logger(
        javaClass.name,
        systema.logLevel
    )

    /**
     * Events are sent on I/O threads, so view callbacks never wait for the network; a failed send
     * is logged, not thrown.
     */
    private val scope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        logger.warn("Sending a tracking event failed: $e")
    })

    override fun onClick(view: View?) {

        // Only views carrying a product id are tracked. A missing url or rec id is sent as an
        // empty string, and the referrer is always empty here.
        Tagger.getProductId(view, tagMapping)?.let {
            val recId = Tagger.getRecId(view, tagMapping)
            val url = Tagger.getProductUrl(view, tagMapping)

            sendItemClickedEvent(it, url ?: "", recId ?: "", "")
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // List items take the same path as plain clicks, so the item view's own tags decide the
        // event; parent, position and id are not used.
        onClick(view)
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {

        val isVisible: Boolean = v?.isVisible()!!
        val resultId = Tagger.getResultId(v, tagMapping)
        // The flag counts only when the tag exists and holds the exact string "true".
        val hasObserved =
            v.hasSystemaTag("systema_observed", tagMapping) && v.getSystemaTagVal(
                "systema_observed",
                tagMapping
            ) == "true"
        logger.debug("Layout changed: $left $right, $top, $bottom, $oldLeft, $oldRight, $oldTop $oldBottom")
        logger.debug("IsVisible: $isVisible, resultId: $resultId, hasObserved: $hasObserved")


        // The flag is set before sending, so later layout passes on the same view find hasObserved
        // true and stop here; each view sends at most one container event while its tag stays
        // "true".
        if (isVisible && resultId != null && !hasObserved) {
            Tagger.setObserved(v, tagMapping, true)
            sendContainerShownEvent(v, resultId)

        }
    }

    override fun onViewAttachedToWindow(v: View?) {
        // Page views are driven by attachment alone; the layout callback decides container events
        // separately.
        val productId = Tagger.getProductId(v, tagMapping)
        logger.debug("Attached product view: $productId")
        if (productId != null) {
            logger.debug("Send PageView: $productId")
            val url = Tagger.getProductUrl(v, tagMapping)
            sendPageViewEvent(productId, url ?: "")
        }
    }

    override fun onViewDetachedFromWindow(v: View?) {
        // Detaching only logs; no event is sent.
        val productId = Tagger.getProductId(v, tagMapping)
        logger.debug("Detached product view: $productId")
    }


    /**
     * Example: clicks on A, A, B send A and then B, and the second A is skipped. Because page
     * views also set lastProductId, a click on the product whose page view was just sent is
     * skipped too.
     */
    private fun sendItemClickedEvent(productId: String, url: String = "", recId: String = "", referrer: String = "") {

        if (lastProductId.isNotBlank() && lastProductId == productId) {
            logger.warn("Repeated ItemClicked Event: product_id: $productId, rec_id:$recId url:$url, referrer:$referrer. Skipping this event.")
            return
        }
        lastProductId = productId

        // The guard is updated before the coroutine starts, so a send that later fails still
        // counts as the last product.
        scope.launch {
            logger.debug("Send ItemClicked Event: product_id: $productId, rec_id:$recId url:$url, referrer:$referrer")
            systema.trackItemClicked(productId, url, recId, referrer)
        }
    }

    /**
     * Works like the click method with the same shared guard; onViewAttachedToWindow passes only
     * id and url, so rec id and referrer stay empty.
     */
    private fun sendPageViewEvent(productId: String, url: String = "", recId: String = "", referrer: String = "") {

        if (lastProductId.isNotBlank() && lastProductId == productId) {
            logger.warn("Repeated PageViewed Event: product_id: $productId, rec_id:$recId url:$url, referrer:$referrer. Skipping this event.")
            return
        }
        lastProductId = productId

        scope.launch {
            logger.debug("Send PageViewed Event: product_id: $productId, rec_id:$recId url:$url, referrer:$referrer")
            systema.trackPageViewed(productId,url,recId, referrer)
        }
    }

    /**
     * Builds one ItemContainer under resultId from the rec ids of the child views matched on the
     * systema_rec_id tag, then sends it with the view's container url tag. Nothing is sent when no
     * unobserved child has a rec id.
     */
    private fun sendContainerShownEvent(v: View, resultId: String) {


        val containers = mutableListOf<ItemContainer>()
        val recItems = mutableListOf<Map<String, String>>()
        // Find all children with rec_id tag
        val tag = mapOf("systema_rec_id" to "Any")
        // The helper fills this list instead of returning one.
        val list = mutableListOf<View>()
        v.findChildrenBySystemaTags(tag, tagMapping, list)

        list.forEach {
            // A child whose observed tag is "true" adds no item.
            val observed = Tagger.getObserved(it, tagMapping) == "true"
            if (!observed) {
                Tagger.setObserved(v,tagMapping,true)
                val recId = Tagger.getRecId(it, tagMapping)
                if (recId != null) {
                    recItems.add(prepContainerItem(recId))
                }
            }
        }

        if (recItems.isNotEmpty()) {
            logger.debug("Send ContainerShown: $resultId"  )
            logger.debug(recItems.toString())
            // The sent list always holds exactly this one container.
            containers.add(ItemContainer(recItems, resultId ))
            // The view's tag is read here, on the calling thread, not on the sending one.
            val url = v.getSystemaTagVal("systema_container_url",tagMapping)
            scope.launch {
                systema.trackContainerShown(containers,url)
            }
        }
    }


}
