// Stand-in for the host platform's HR extension (kd.bos.ext.hr): an HR "query" (person F7) field.
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {
    String getBaseEntityId();
}
