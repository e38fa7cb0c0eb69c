/*
 * Stores and reads tracking metadata on Android views through View.setTag(key, value). Each
 * logical name, such as "systema_observed", is turned into an integer tag key by the
 * caller-supplied tagMapping. Setters return the same view so calls can chain, and they throw
 * IllegalArgumentException when the name has no entry in tagMapping. Getters return "" for a null
 * view; otherwise they defer to getSystemaTagVal, which logs and returns null when the tag is
 * unset. Flags are stored as the strings "true" and "false".
 */
package ai.systema.android

import ai.systema.model.ClientID
import ai.systema.model.index.Product

import android.view.View

object Tagger {
    /**
     * Appended after the quoted tag name, giving for example "'systema_visible' is not in
     * tagMapping".
     */
    private val missingTagMapMsg = "is not in tagMapping"

    // Should be used internally
    internal fun setObserved(v: View, tagMapping: Map<String, Int>, flag: Boolean): View {
        val tag = "systema_observed"
        // setTag returns Unit, which is non-null, so the elvis branch throws only when tagMapping
        // has no key for the name.
        tagMapping[tag]?.let { v.setTag(it, flag.toString()) }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        return v;
    }

    // Should be used internally
    internal fun setVisible(v: View, tagMapping: Map<String, Int>, flag: Boolean): View {
        val tag = "systema_visible"
        tagMapping[tag]?.let { v.setTag(it, flag.toString()) }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        return v;
    }

    // Should be used internally
    internal fun setProductId(v: View, product: Product, tagMapping: Map<String, Int>): View {
        val tag = "systema_product_id"
        tagMapping[tag]?.let { v.setTag(it, product.id) }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        return v;
    }
    // Should be used internally
    internal fun setRecId(v: View, product: Product, tagMapping: Map<String, Int>): View {
        val tag = "systema_rec_id"
        tagMapping[tag]?.let { v.setTag(it, product.recId) }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        return v;
    }

    // Should be used internally
    internal fun setProductUrl(v: View, product: Product, tagMapping: Map<String, Int>, clientID: ClientID): View {
        val tag = "systema_product_url"
        tagMapping[tag]?.let { v.setTag(it, "https://$clientID.apps.systema.ai/products/${product.id}") }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        return v;
    }

    // Should be used internally
    internal fun setContainerUrl(v: View, containerId: String, tagMapping: Map<String, Int>, clientID: ClientID): View {
        val tag = "systema_container_url"
        // Same pattern as the product URL, but under /containers/ with the given containerId.
        tagMapping[tag]?.let { v.setTag(it, "https://$clientID.apps.systema.ai/containers/$containerId") }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        return v;
    }

    // Should be used internally
    internal fun setResultId(v: View, resultId: String, tagMapping: Map<String, Int>): View {
        val tag = "systema_result_id"
        tagMapping[tag]?.let { v.setTag(it, resultId) }
            ?: throw IllegalArgumentException("'$tag' $missingTagMapMsg")
        // A new result id makes the view count as not yet observed. The hasSystemaTag check comes
        // first, so a view with no observed tag skips the reset without the error log from
        // getSystemaTagVal.
        if (v.hasSystemaTag("systema_observed", tagMapping) && v.getSystemaTagVal("systema_observed", tagMapping) == "true") {
            // Reset observation
            setObserved(v, tagMapping, false)
        }
        return v;
    }

    // Should be used internally
    internal fun getProductId(view: View?, tagMapping: Map<String, Int>): String? {
        // A null view gives "" while a view missing the tag gives null, so callers can tell the
        // two cases apart.
        return if (view != null) view.getSystemaTagVal("systema_product_id", tagMapping) else ""
    }

    // Should be used internally
    internal fun getRecId(view: View?, tagMapping: Map<String, Int>): String? {
        return if (view != null) view.getSystemaTagVal("systema_rec_id", tagMapping) else ""
    }

    // Should be used internally
    internal fun getProductUrl(view: View?, tagMapping: Map<String, Int>): String? {
        return if (view != null) view.getSystemaTagVal("systema_product_url", tagMapping) else ""
    }

    // Should be used internally
    internal fun getResultId(view: View?, tagMapping: Map<String, Int>): String? {
        return if (view != null) view.getSystemaTagVal("systema_result_id", tagMapping) else ""
    }

    // Should be used internally
    internal fun getObserved(view: View?, tagMapping: Map<String, Int>): String? {
        // Returns the string "true" or "false" as stored by setObserved, not a Boolean.
        return if (view != null) view.getSystemaTagVal("systema_observed", tagMapping) else ""
    }
}
