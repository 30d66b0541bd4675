// Small working replacement for android.arch.lifecycle's Observer (livedata-core is not served).
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
