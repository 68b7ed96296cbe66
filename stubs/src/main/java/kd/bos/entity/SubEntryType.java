// Stand-in for the host platform (kd.bos): entity type of a sub-entry (entry of an entry).
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
