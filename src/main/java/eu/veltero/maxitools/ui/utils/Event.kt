package eu.veltero.maxitools.ui.utils

/**
 * Wraps a LiveData value that is to be handled once, such as a message or a dialog.
 */
class Event<out T>(private val content: T) {
    private var handled = false

    /**
     * The content is returned on the first call; every later call gets null.
     */
    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}
