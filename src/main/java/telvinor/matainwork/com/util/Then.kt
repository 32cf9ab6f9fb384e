/*
 * Holds one optional callback that then replaces.
 */
package telvinor.matainwork.com.util

class Then(var block: (() -> Unit)? = null) {
    fun then(block: () -> Unit) {
        this.block = block
    }
}
