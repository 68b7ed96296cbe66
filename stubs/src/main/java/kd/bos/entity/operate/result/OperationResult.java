// Stand-in for the host platform (kd.bos): result of an operation (success and the failure message).
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private String message;

    // stand-in: read by ImportPermissionService.doFailCheckRight
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
