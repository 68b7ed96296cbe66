// Stand-in for the host platform (kd.bos): the data model of a form, its field values by key.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);
}
