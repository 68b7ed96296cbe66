// Stand-in for the host platform (kd.bos): entity type of a bill (document) main entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
