// Small working replacement for android.arch.lifecycle's MutableLiveData (livedata-core is not served).
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
