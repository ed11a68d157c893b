package androidx.databinding;

/**
 * Normally written by the data-binding compiler: the app declares no binding adapters of its own,
 * so the component has no members.
 */
public interface DataBindingComponent {
}
