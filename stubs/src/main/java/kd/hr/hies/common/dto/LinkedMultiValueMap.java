// Stand-in for the platform class kd.hr.hies.common.dto.LinkedMultiValueMap, written from this project's calls.
package kd.hr.hies.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LinkedMultiValueMap<K, V> extends LinkedHashMap<K, List<V>> implements MultiValueMap<K, V> {

    private static final long serialVersionUID = 1L;

    @Override
    public void add(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<>(1)).add(value);
    }

    @Override
    public void addAll(MultiValueMap<K, V> values) {
        for (Map.Entry<K, List<V>> entry : values.entrySet()) {
            computeIfAbsent(entry.getKey(), k -> new ArrayList<>(entry.getValue().size())).addAll(entry.getValue());
        }
    }
}
