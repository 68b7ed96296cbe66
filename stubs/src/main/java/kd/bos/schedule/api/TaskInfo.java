// Stand-in for the host platform (kd.bos): a background task of the task centre (bean; data is the task's JSON).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
