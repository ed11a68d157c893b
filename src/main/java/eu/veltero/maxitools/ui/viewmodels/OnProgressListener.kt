/*
 * Progress-reporting contract. Each message has a string-resource-ID form and a plain-text form,
 * and finishProgress ends the run.
 */
package eu.veltero.maxitools.ui.viewmodels

interface OnProgressListener {
    fun updateProgress(stringID: Int)
    fun updateProgress(progress: String)

    fun setResult(stringID: Int)
    fun setResult(result: String)

    fun addLog(stringID: Int)
    fun addLog(log: String)

    fun showInfo(stringID: Int)
    fun showInfo(info: String)

    fun finishProgress()
}
