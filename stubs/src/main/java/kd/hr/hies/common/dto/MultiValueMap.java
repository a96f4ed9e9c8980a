// Stand-in for the platform class kd.hr.hies.common.dto.MultiValueMap, written from this project's calls.
package kd.hr.hies.common.dto;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {

    void add(K key, V value);

    void addAll(MultiValueMap<K, V> values);
}
