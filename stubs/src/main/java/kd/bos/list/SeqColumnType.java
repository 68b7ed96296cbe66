// Stand-in for the host platform (kd.bos): kind of a row-number column.
package kd.bos.list;

public enum SeqColumnType {
    EntitySeq
}
