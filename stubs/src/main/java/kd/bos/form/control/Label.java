// Stand-in for the host platform (kd.bos): a text label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    // stand-in: the text shown, read by the example/tests
    public String getText() {
        return text;
    }
}
