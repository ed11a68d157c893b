package eu.veltero.standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (the preview's ImageSwitcher) run the framework's own code: Robolectric's
 * default shadow counts the shown child apart from the field that ViewSwitcher.getNextView reads,
 * so a switched image would land on the hidden view.
 */
@Implements(ViewAnimator.class)
public class ShadowFrameworkViewAnimator extends ShadowViewGroup {
}
