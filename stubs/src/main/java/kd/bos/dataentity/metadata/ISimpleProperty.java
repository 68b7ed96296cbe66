// Stand-in for the host platform (kd.bos): a simple (single value) property, e.g. the primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
