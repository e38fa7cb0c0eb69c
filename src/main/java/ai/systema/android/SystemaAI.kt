/*
 * Extension functions on the SystemaAI client put tracking tags onto Android views and install
 * Systema listener objects on them. Each entry point resolves a tag mapping and passes it to
 * Tagger or to a listener constructor. The monitor functions tag a view first and then attach the
 * matching listener. A suspend factory builds and initializes a client with Android storage.
 */
package ai.systema.android

import ai.systema.android.listener.SystemaOnAttachStateChangeListener
import ai.systema.android.listener.SystemaOnClickListener
import ai.systema.android.listener.SystemaOnLayoutChangeListener
import ai.systema.client.SystemaAI
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.model.index.Product
import ai.systema.model.response.RecommendationResponse
import android.content.Context
import android.view.View
import android.view.View.OnClickListener

// Tag mapping is read from the client's meta under "TAG_MAPPING"; empty when absent.
fun SystemaAI.getTagMapping(): Map<String, Int> {
    val meta = this.getMeta<Any>()
    return if (meta.containsKey("TAG_MAPPING")) {
        meta["TAG_MAPPING"] as Map<String, Int>
    } else {
        mapOf()
    }
}

fun SystemaAI.addProductTags(
    v: View,
    product: Product,
    tagMapping: Map<String, Int>? = null
): View {
    // Only a null argument falls back to the client's meta. A supplied empty map is used as it is,
    // so the meta mapping is never consulted in that case.
    val tagMap = tagMapping ?: this.getTagMapping()
    Tagger.setProductId(v, product, tagMap)
    Tagger.setRecId(v, product, tagMap)
    // Unlike the product and rec id tags, the URL tag also receives the client's clientID.
    Tagger.setProductUrl(v, product, tagMap, this.clientID)
    return v
}

fun SystemaAI.addContainerTags(
    v: View,
    resp: RecommendationResponse,
    tagMapping: Map<String, Int>? = null
): View {
    val tagMap = tagMapping ?: this.getTagMapping()
    // Both container tags are derived from the same resp.resultId.
    Tagger.setResultId(v, resp.resultId, tagMap)
    Tagger.setContainerUrl(v, resp.resultId, tagMap, this.clientID)
    return v
}

fun SystemaAI.addOnClickListener(
    v: View,
    listener: View.OnClickListener? = null,
    tagMapping: Map<String, Int>? = null
) {
    // The view gets whatever addOnClickListener returns, built from the caller's listener.
    // setOnClickListener replaces any click listener the view already had.
    v.setOnClickListener(this.getOnClickListener(tagMapping).addOnClickListener(listener))
}

fun SystemaAI.addOnLayoutChangeListener(
    v: View,
    listener: View.OnLayoutChangeListener? = null,
    tagMapping: Map<String, Int>? = null
) {
    // View.addOnLayoutChangeListener accumulates listeners, so calling this twice on one view
    // registers two listeners.
    v.addOnLayoutChangeListener(
        this.getOnLayoutChangeListener(tagMapping).addOnLayoutChangeListener(
            listener
        )
    )
}

fun SystemaAI.addOnAttachStateChangeListener(
    v: View,
    listener: View.OnAttachStateChangeListener? = null,
    tagMapping: Map<String, Int>? = null
) {
    v.addOnAttachStateChangeListener(
        this.getOnAttachStateChangeListener(tagMapping).addOnAttachStateChangeListener(
            listener
        )
    )
}

fun SystemaAI.getOnLayoutChangeListener(tagMapping: Map<String, Int>? = null): SystemaOnLayoutChangeListener {
    // Each call builds a new listener instance, and none is cached or reused.
    val tagMap = tagMapping ?: this.getTagMapping()
    return SystemaOnLayoutChangeListener(this, tagMap)
}

fun SystemaAI.getOnClickListener(tagMapping: Map<String, Int>? = null): SystemaOnClickListener {
    val tagMap = tagMapping ?: this.getTagMapping()
    return SystemaOnClickListener(this, tagMap)
}

fun SystemaAI.getOnAttachStateChangeListener(tagMapping: Map<String, Int>? = null): SystemaOnAttachStateChangeListener {
    val tagMap = tagMapping ?: this.getTagMapping()
    return SystemaOnAttachStateChangeListener(this, tagMap)
}

fun SystemaAI.monitorRecContainer(
    recContainer: View,
    resp: RecommendationResponse,
    layoutChangeListener: View.OnLayoutChangeListener? = null
) {
    // No tagMapping is passed here, so both calls resolve the mapping from the client's meta.
    this.addContainerTags(recContainer, resp)
    this.addOnLayoutChangeListener(recContainer, layoutChangeListener)
}

fun SystemaAI.monitorProductPage(
    view: View,
    product: Product,
    attachStateChangeListener: View.OnAttachStateChangeListener? = null
) {
    // Product pages use an attach-state listener, while rec items use a click listener.
    this.addProductTags(view, product)
    this.addOnAttachStateChangeListener(view, attachStateChangeListener)
}

fun SystemaAI.monitorRecItem(
    view: View,
    product: Product,
    onClickListener: OnClickListener? = null
) {
    this.addProductTags(view, product)
    this.addOnClickListener(view, onClickListener)
}

// Creates a client backed by Android storage and initializes it before returning.
suspend fun SystemaAI(
    clientID: String,
    apiKey: String = "NOT_REQUIRED",
    environment: EnvironmentType = EnvironmentType.DEV,
    logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
    proxyUrls: Map<EndpointType, String> = mapOf(),
    meta: Map<String, Any> = mapOf(),
    context: Context
): SystemaAI {
    return SystemaAI(
        clientID,
        apiKey,
        environment,
        logLevel,
        proxyUrls,
        meta,
        SystemaAndroidStorage(context)
    ).also { it.initialize() }
}
