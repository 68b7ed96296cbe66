// Stand-in for the host platform (kd.bos): args of the list plug-in hook beforeDesensitive.
package kd.bos.entity.plugin.args;

import java.util.EventObject;

public class SensitiveArgs extends EventObject {
    public SensitiveArgs(Object source) {
        super(source);
    }
}
