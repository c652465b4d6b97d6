/*
 * Stores values in a map where add writes under Integer keys 0 to capacity-1 in turn and wraps to
 * 0, so the (capacity+1)-th add overwrites key 0. Every public method locks the cache instance,
 * and clear also resets the next key.
 */
package com.briraren.apm.android.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RingLruCache<K, V> {


  final int capacity;

  private final float loadFactor = 0.75F;

  LinkedHashMap<K, V> map;

  private int nextIndex = 0;


  public RingLruCache(int capacity) {
    this.capacity = capacity;
    // Sized so capacity entries stay under the 0.75 load factor: capacity 100 gives ceil(133.33)+1
    // = 135.
    int initialCapacity = (int) Math.ceil(capacity / loadFactor) + 1;
    map = new BoundedLinkedHashMap(this, initialCapacity, loadFactor, true);
  }

  public synchronized void add(V v) {
    put((K) Integer.valueOf(nextIndex), v);
    ++nextIndex;

    if (nextIndex == capacity) {
      nextIndex = 0;
    }
  }

  public synchronized void put(K k, V v) {
    map.put(k, v);
  }

  public synchronized V get(K k) {
    return map.get(k);
  }

  public synchronized void remove(K k) {
    map.remove(k);
  }

  public synchronized Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public synchronized int size() {
    return map.size();
  }

  public synchronized void clear() {
    map.clear();
    nextIndex = 0;
  }
}
