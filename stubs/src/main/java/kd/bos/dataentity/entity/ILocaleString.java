// Stand-in for the host platform (kd.bos): multi-language string value.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
