// Stand-in for the host platform (kd.bos): key of the custom system-parameter set.
package kd.bos.entity.param;

public class CustomParam {
}
