// Stand-in for the host platform (kd.bos): a progress bar; while started, each host poll (FormView.pollProgress) asks its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    // stand-in: one poll of the client; no-op unless started
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, progress);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(e);
        }
        progress = e.getProgress();
    }

    // stand-in: read by the example/tests
    public boolean isStarted() {
        return started;
    }

    public int getProgress() {
        return progress;
    }
}
