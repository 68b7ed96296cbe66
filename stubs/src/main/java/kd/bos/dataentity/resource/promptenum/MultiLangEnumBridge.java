// Stand-in for the host platform (kd.bos): a deferred localised text (description, resource id, system type).
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    @Override
    public String toString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
