// Stand-in for the HR module kd.hr.hies: mutable pair.
package kd.hr.hies.common.dto;

public class Pair<A, B> {
    private final A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }
}
