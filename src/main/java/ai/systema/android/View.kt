/*
 * Extension functions on View: an on-screen visibility test, tag reads through a name-to-key
 * tagMapping, and a recursive search for descendants whose tags match a set of filters. Tagger's
 * setters and getters rely on hasSystemaTag and getSystemaTagVal.
 */
package ai.systema.android

import ai.systema.helper.logging.SystemaLoggerFactory
import ai.systema.helper.logging.SystemaSimpleLogger

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

private val logger: SystemaSimpleLogger = SystemaLoggerFactory.logger("ai.systema.android.View")

fun View.isVisible(): Boolean {
    // isShown is false when this view or any ancestor is not VISIBLE or the view is not attached
    // to a window.
    if (!isShown) return false

    val actualPosition = Rect()
    // Returns false when the view is fully clipped, and otherwise fills actualPosition with the
    // visible part in screen-level coordinates.
    val isGlobalVisible = getGlobalVisibleRect(actualPosition)

    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    val screenHeight = Resources.getSystem().displayMetrics.heightPixels
    val screen = Rect(0, 0, screenWidth, screenHeight)

    // apply additional condition to only get views that are on screen at least partly
    return isGlobalVisible && Rect.intersects(actualPosition, screen)
}

fun View.hasSystemaTag(tag: String, tagMap: Map<String,Int>): Boolean {
    // The containsKey check comes first, so the !! is reached only for names present in the map.
    return tagMap.containsKey(tag) && this.getTag(tagMap[tag]!!) != null
}

fun View.getSystemaTagVal(tag: String, tagMap: Map<String,Int>): String? {
    return if (this.hasSystemaTag(tag, tagMap)) {
        this.getTag(tagMap[tag]!!) as String
    } else {
        logger.error("Tag '$tag' doesn't exist for view: ${this.id}")
        return null
    }

}

/**
 * Depth-first: matches inside a nested ViewGroup are added before that ViewGroup itself is tested.
 * A filter value "Any" accepts any non-null tag, and other values must equal the tag. Filter names
 * missing from tagMapping are skipped, so if all are skipped, or the filters are empty, foundAll
 * stays false and nothing is added. Example: filters {systema_product_id: "Any", systema_visible:
 * "true"} add a child only if it has a product id tag and a visible tag equal to "true".
 */
internal fun View.findChildrenBySystemaTags(tagFilters: Map<String,String>, tagMapping: Map<String,Int>, candidates: MutableList<View>) {
    if (this !is ViewGroup) {
        return
    }
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is ViewGroup) {
            child.findChildrenBySystemaTags(tagFilters, tagMapping, candidates)
        }
        var foundAll = false;
        for ((att,value) in tagFilters) {
            val mapTag = tagMapping[att] ?: continue;
            if (mapTag == 213123100 && child!!.getTag(mapTag) != null) {
                println("Found systema_rec_id")
            }
            // check if tag attribute exist
            if (child!!.getTag(mapTag) != null) {
                // The tag is an Any?, so this is an equals comparison; a non-String tag never
                // matches a specific value.
                if (value != "Any" && child.getTag(mapTag) != value) {
                    foundAll = false
                    break
                }
                foundAll = true
            } else {
                foundAll = false
                break
            }
        }
        if (foundAll)
            candidates.add(child)
    }
}
