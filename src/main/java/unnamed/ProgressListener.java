/*
 * Callback contract for cancellation and for progress reports carrying an int and an object.
 */
package unnamed;

public interface ProgressListener {
    void onCancel();

    void onProgress(int i, Object obj);
}
