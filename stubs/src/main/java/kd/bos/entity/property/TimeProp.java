// Stand-in for the host platform (kd.bos): time-of-day field (int seconds).
package kd.bos.entity.property;

public class TimeProp extends DateTimeProp {
}
