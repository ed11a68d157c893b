/*
 * Shows the SVG asset named by the activity-scoped PreviewViewModel in an ImageSwitcher that fades
 * between pictures. onCreateView builds the switcher and its ImageView factory, and observes
 * previewFile. Each new name starts loadImage in a coroutine, which is tracked in loadJob.
 * loadImage parses and renders on the IO dispatcher and then sets the result on the main thread;
 * an empty name clears the image instead.
 */
package eu.veltero.maxitools.ui.fragments

import android.graphics.drawable.PictureDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher

import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException

import eu.veltero.maxitools.R
import eu.veltero.maxitools.ui.viewmodels.PreviewViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple [Fragment] subclass.
 */
class PreviewFragment : Fragment() {
    private lateinit var preview: ImageSwitcher
    /**
     * Holds the only running load so that a newer file or the view's destruction can cancel it.
     */
    private var loadJob: Job? = null
    private val viewModel by lazy { ViewModelProvider(activity!!).get(PreviewViewModel::class.java) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_preview, container, false)

        preview = v.findViewById(R.id.schemePreview)
        preview.setInAnimation(context, android.R.anim.fade_in)
        preview.setOutAnimation(context, android.R.anim.fade_out)
        preview.setFactory(object : ViewSwitcher.ViewFactory {
            override fun makeView(): View {
                val view = ImageView(context)
                // The view draws in software, and the PictureDrawable it shows replays the picture
                // recorded in loadImage.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
                view.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                return view
            }
        })

        viewModel.previewFile.observe(viewLifecycleOwner,object: Observer<String> {
            override fun onChanged(file: String) {
                // Each change cancels the load still running, so only the newest preview shows;
                // it starts once the switcher is laid out, so the picture gets the view's size.
                preview.doOnLayout {
                    loadJob?.cancel()
                    // GlobalScope is not tied to the fragment, so onDestroyView has to cancel this
                    // job itself.
                    loadJob = GlobalScope.launch(Dispatchers.Main) { loadImage(file) }
                }
            }
        })
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a pending load from touching the switcher or context after the view is gone.
        loadJob?.cancel()
    }

    private suspend fun loadImage(fileName: String) {
        // An empty name clears the switcher without looking up any asset.
        if (fileName == "") {
            preview.setImageDrawable(null)
            return
        }
        val assets = context!!.assets
        val svg = withContext(Dispatchers.IO) {
            try {
                val imgGenObj = SVG.getFromAsset(assets, fileName)
                // With 100% size and LETTERBOX, the document scales to fill the render area while
                // keeping its aspect ratio, and it is centred; for example, a 200x100 drawing
                // rendered at 400x400 fills 400x200 in the middle.
                imgGenObj.setDocumentWidth("100%")
                imgGenObj.setDocumentHeight("100%")
                imgGenObj.setDocumentPreserveAspectRatio(PreserveAspectRatio.LETTERBOX)
                // Renders at the view's size, which the switcher has once laid out.
                PictureDrawable(imgGenObj.renderToPicture(preview.width, preview.height))
            } catch (e:SVGParseException) {
                // A parse error yields null, so the switcher then shows no image rather than
                // keeping the last one.
                null
            }
        }
        // ImageSwitcher puts the drawable in its other child and shows that child, so the old
        // picture fades out as the new one fades in.
        preview.setImageDrawable(svg)
    }
}
