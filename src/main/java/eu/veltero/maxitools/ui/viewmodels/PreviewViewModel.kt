/*
 * Keeps the current preview file for observers. It implements the preview-changed callback by
 * storing each new value in LiveData. Setting value directly means calls must come on the main
 * thread.
 */
package eu.veltero.maxitools.ui.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class PreviewViewModel(app: Application) : AndroidViewModel(app), OnPreviewFileChangedListener {
    private val _previewFile = MediatorLiveData<String>()

    val previewFile: LiveData<String> get() = _previewFile

    override fun previewFileChanged(file: String) {
        _previewFile.value = file
    }
}
