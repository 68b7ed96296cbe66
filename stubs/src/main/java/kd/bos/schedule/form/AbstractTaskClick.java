// Stand-in for the host platform (kd.bos): handler of a click on a background task; the task centre sets the job info and main view.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    // stand-in: set by the task centre before click
    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    // stand-in: set by the task centre before click
    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }
}
