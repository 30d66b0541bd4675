// Small working replacement for android.arch.lifecycle's ViewModelStoreOwner (viewmodel is not served).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
