// Stand-in for the HR module kd.hr.hbp: base class of HR list plug-ins (the sample export plug-ins extend it).
package kd.hr.hbp.formplugin.web;

public class HRDataBaseList {
}
