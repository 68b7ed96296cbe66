// Stand-in for the HR module kd.hr.hbp: opaque context of HR virtual (complex-object) fields.
package kd.hr.hbp.common.model.complexobj;

public class HRComplexObjContext {
}
