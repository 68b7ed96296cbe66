/*
 * Holds sampled values as a map from a String key to a list of objects; Guava's
 * newHashMapWithExpectedSize(10) sizes this plain, unsynchronized HashMap for ten keys without
 * resizing.
 */
package kd.hr.expt.common.dto;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * @Description 记录抽样
 */
public class ExportSampling {

    private Map<String, List<Object>> sampling = Maps.newHashMapWithExpectedSize(10);

    public Map<String, List<Object>> getSampling() {
        return sampling;
    }

    public void setSampling(Map<String, List<Object>> sampling) {
        this.sampling = sampling;
    }
}
