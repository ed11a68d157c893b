/*
 * Lets an AndroidViewModel read a string resource through its Application.
 */
package eu.veltero.maxitools.ui.utils

import android.app.Application
import androidx.lifecycle.AndroidViewModel

fun AndroidViewModel.getString(id: Int): String = getApplication<Application>().getString(id)
