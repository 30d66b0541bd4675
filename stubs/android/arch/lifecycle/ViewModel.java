// Small working replacement for android.arch.lifecycle's ViewModel (viewmodel is not served):
// only the members that the support libraries call.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
