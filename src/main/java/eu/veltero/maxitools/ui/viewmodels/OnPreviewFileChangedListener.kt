/*
 * Callback that hands a changed preview file, given as a string, to its receiver.
 */
package eu.veltero.maxitools.ui.viewmodels

interface OnPreviewFileChangedListener {
    fun previewFileChanged(file: String)
}
