// Stand-in for the host platform (kd.bos): form display modes.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
