// Stand-in for the host platform (kd.bos): controller service of a view.
package kd.bos.mvc.form;

public interface IFormController {
    // fires the plug-ins' registerListener again
    void registerListener();
}
