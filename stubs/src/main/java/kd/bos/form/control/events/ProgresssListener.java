// Stand-in for the host platform (kd.bos): listener of progress-bar polls (platform spelling).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
