package android.databinding;

/**
 * The interface the data-binding compiler writes for an app's binding adapters; this app has none.
 */
public interface DataBindingComponent {
}
