// Stand-in for the host platform (kd.bos): event given to an ICloseCallBack (the view to act on and the returned data).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    // source: the view to act on (an IFormView) or another object
    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IFormView getView() {
        return source instanceof IFormView ? (IFormView) source : null;
    }
}
