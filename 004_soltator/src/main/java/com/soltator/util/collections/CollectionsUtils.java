/*
 * Static helpers that build, query and combine Java collections. Most of them return new
 * collections and leave their inputs unchanged; removeAt is the exception, because it removes
 * through the collection's iterator. Where the result order matters, the helpers use LinkedHashMap
 * or LinkedHashSet, so results keep the iteration order of their inputs. A few helpers, such as
 * getRange on a List and the unmodifiableCopy methods, wrap a collection instead of building a
 * plain result. The empty key-value pair list and the random-element helpers are the only ones
 * with extra state: a nested class and a shared random generator.
 */
package com.soltator.util.collections;

import com.soltator.util.condition.Condition;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class CollectionsUtils {

    /**
     * Keeps the given order and any duplicates; passing a null array instead of items throws
     * NullPointerException in the for-each loop.
     */
    public static <T> ArrayList<T> makeArrayList(T ... items) {
        ArrayList<T> l = new ArrayList<T>();
        for (T item : items) {
            l.add(item);
        }
        return l;
    }
    
    /**
     * Duplicate items collapse to one entry, and iteration order is not kept.
     */
    public static <T> HashSet<T> makeHashSet(T ... items) {
        HashSet<T> l = new HashSet<T>();
        for (T item : items) {
            l.add(item);
        }
        return l;
    }
    
    /** Returns a convenient map initialisation, keeping the order of the given pairs */
    public static <K, V> Map<K, V> makeMap(Pair<K, V> first, Pair<K, V>... rest) {
        // A repeated key keeps its first position but takes the last value: (a,1),(b,2),(a,3)
        // gives {a=3, b=2}.
        Map<K, V> result = new LinkedHashMap<K, V>();
        result.put(first.key, first.val);
        for (Pair<K, V> pair: rest) {
            result.put(pair.key, pair.val);
        }
        return result;
    }
  
    public static <K, V> Pair<K, V> pair(K key, V val) {
        return new Pair<K, V>(key, val);
    }
   
    /**
     * Holds a key and a value in final fields; equals and hashCode are not overridden, so two
     * pairs are equal only if they are the same object.
     */
    public static class Pair<K, V> implements Serializable {
        private static final long serialVersionUID = -4253643903493750379L;
        public final K key;
        public final V val;

        public Pair(K key, V val) {
            this.key = key;
            this.val = val;
        }
        
        @Override
        public String toString() {
            return key + "=" + val;
        }
    }
    
    /**
     * Uses put, not setProperty, so the value can be a non-String; as with any Hashtable, a null
     * key or value throws NullPointerException.
     */
    public static Properties makeSingletonProperties(String key, Object val) {
        Properties result = new Properties();
        result.put(key, val);
        return result;
    }

    public static <V> Properties makeProperties(Pair<String, V> first, Pair<String, V>... rest) {
        Properties result = new Properties();
        result.put(first.key, first.val);
        for (Pair<String, V> pair: rest) {
            result.put(pair.key, pair.val);
        }
        return result;
    }
    
    /** Copies every property name known to from (including its defaults) into to */
    public static void putAllProperties(Properties from, Properties to) {
        // propertyNames also lists names that come only from from's defaults, and setProperty
        // stores each of them as an own entry of to, so the defaults are flattened into to.
        for (Enumeration<?> propNames = from.propertyNames(); propNames.hasMoreElements();) {
            String propName = (String) propNames.nextElement();
            to.setProperty(propName, from.getProperty(propName));
        }
    }
    
    /**
     * Returns a new list of the accepted elements in their original order.
     */
    public static <T> List<T> filter(Iterable<? extends T> list, Condition.ParametrisedCondition<T> filter) {
        List<T> result = new ArrayList<T>();
        for (T t: list) {
            if (filter.evaluate(t)) {
                result.add(t);
            }
        }
        return result;
    }
    
    /**
     * The condition tests only keys; accepted entries keep the source map's iteration order.
     */
    public static <T, V> Map<T, V> filter(Map<? extends T, V> map, Condition.ParametrisedCondition<T> filter) {
        Map<T, V> result = new LinkedHashMap<T, V>();
        for (Map.Entry<? extends T, V> entry: map.entrySet()) {
            if (filter.evaluate(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
    
    /**
     * Unboxing a null element throws NullPointerException.
     */
    public static int[] toIntArray(Collection<Integer> indices) {
        int[] indicesUnboxed = new int[indices.size()];
        int i = 0;
        for (int e: indices) {
            indicesUnboxed[i++] = e;
        }
        return indicesUnboxed;
    }
    
    /** Advances the iterator past the first i elements on every call */
    public static <T> T getAt(Iterator<T> iterator, int i) {
        while (i-->0) {
            iterator.next();
        }
        return iterator.next();
    }
    
    /** Walks the iterable on every call if not backed by list */
    public static <T> T getAt(Iterable<T> iterable, int i) {
        if (iterable instanceof List) {
            return ((List<T>)iterable).get(i);
        } else {
            return getAt(iterable.iterator(), i);
        }
    }

    /**
     * Walks every element; it returns null for an empty collection, and also when the last element
     * is itself null.
     */
    public static <T> T getLast(Collection<T> keySet) {
        T result = null;
        for (T val: keySet) {
            result = val;
        }
        return result;
    }

    /**
     * For a List this returns a subList view backed by the original; other collections are copied,
     * e.g. [a,b,c,d] with 1 and 3 gives [b,c].
     */
    public static <T> Collection<T> getRange(Collection<T> iterable, int fromIndex, int toIndex) {
        if (iterable instanceof List) {
            return ((List<T>)iterable).subList(fromIndex, toIndex);
        } else {
            List<T> result = new ArrayList<T>();
            Iterator<T> iterator = iterable.iterator();
            for (int i = 0; i < fromIndex; i++) {
                iterator.next();
            }
            for (int i = fromIndex; i < toIndex; i++) {
                result.add(iterator.next());
            }
            return result;
        }
    }
    
    /**
     * Needs an iterator that supports remove; asking for index 3 of a three-element collection
     * gives NoSuchElementException, which is reported as IndexOutOfBoundsException with the size.
     */
    public static <T> T removeAt(Collection<T> col, int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index "+index+" must be >= 0");
        }
        Iterator<T> iterator = col.iterator();
        try {
            for (int i = 0; i < index; i++) {
                iterator.next();
            }
            T result = iterator.next();
            iterator.remove();
            return result;
        } catch (NoSuchElementException e) {
            throw new IndexOutOfBoundsException("Index "+index+" larger than collection size "+col.size());
        }
    }
    
    /** returns true if any of the contenders are in the col */
    public static boolean containsAny(Collection<?> col, Collection<?> contenders) {
        // A non-Set is copied into a HashSet so that each lookup is hashed; a Set that is passed
        // in is used with its own contains rules.
        Set<?> set = (col instanceof Set<?>) ? (Set<?>)col : new HashSet<Object>(col);
        for (Object contender: contenders) {
            if (set.contains(contender)) return true;
        }
        return false;
    }
    
    /**
     * Keeps duplicates and order; the Collection overload below removes duplicates, keeping the
     * position where each element first appears.
     */
    public static <T> List<T> union(List<? extends T> col1, List<? extends T> col2, List<? extends T> ... cols) {
        List<T> result = new ArrayList<T>();
        result.addAll(col1);
        result.addAll(col2);
        for (List<? extends T> col: cols) {
            result.addAll(col);
        }
        return result;
    }
    
    public static <T> Collection<T> union(Collection<? extends T> col1, Collection<? extends T> col2, Collection<? extends T> ... cols) {
        Set<T> result = new LinkedHashSet<T>();
        result.addAll(col1);
        result.addAll(col2);
        for (Collection<? extends T> col: cols) {
            result.addAll(col);
        }
        return result;
    }
    
    public static <T> Collection<T> unionOfCollectionOfCollections(Collection<? extends Collection<? extends T>> cols) {
        Set<T> result = new LinkedHashSet<T>();
        for (Collection<? extends T> col: cols) {
            result.addAll(col);
        }
        return result;
    }
    
    /**
     * The order of the result follows col1; each later collection only removes elements.
     */
    public static <T> Set<T> intersection(Collection<? extends T> col1, Collection<? extends T> col2, Collection<? extends T> ... cols) {
        Set<T> result = new LinkedHashSet<T>();
        result.addAll(col1);
        result.retainAll(col2);
        for (Collection<? extends T> col: cols) {
            result.retainAll(col);
        }
        return result;
    }
    
    public static boolean containsInOrder(List<?> expectedOrder, List<?> list) {
        return (orderDiffersAt(expectedOrder, list) == -1);
    }

    /**
     * Counts each expected value over the whole of data, one pass per value; an empty expectedVals
     * returns true.
     */
    public static <T> boolean containsEachExactlyOnce(Collection<? extends T> expectedVals, Collection<? extends T> data) {
        for (T val: expectedVals) {
            if (count(data, val) != 1) {
                return false;
            }
        }
        return true;
    }
    
    /** If we find the expected, starting at head of expected order list, in the list, then we look for the next.
     * If we find the whole list, then we return -1.... otherwise we return the index in the expected order list.
     */
    public static int orderDiffersAt(List<?> expectedOrder, List<?> list) {
        int count = 0;
        Iterator<?> iterForList = list.iterator();
        Iterator<?> iterForExpected = expectedOrder.iterator();
        
        while (iterForExpected.hasNext()) {
            Object expectedVal = iterForExpected.next();
            boolean found = false;
            while (iterForList.hasNext()) {
                Object contender = iterForList.next();
                if ((contender != null) ? contender.equals(expectedVal) : (expectedVal == null)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return count;
            } else {
                count++;
            }
        }
        
        return -1;
    }
    
    /**
     * Copies the entries first, so later changes to the source do not show through the returned
     * read-only map.
     */
    public static <K, V> Map<K, V> unmodifiableCopy(Map<? extends K, ? extends V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }
    
    public static <T> List<T> unmodifiableCopy(List<? extends T> c) {
        return Collections.unmodifiableList(new ArrayList<T>(c));
    }
    
    public static <T> Set<T> unmodifiableCopy(Set<? extends T> c) {
        return Collections.unmodifiableSet(new LinkedHashSet<T>(c));
    }
    
    /** Returns an unmodifiable set copy if given a set, otherwise an unmodifiable list copy. */
    public static <T> Collection<T> unmodifiableCopy(Collection<? extends T> c) {
        if (c instanceof Set) {
            return unmodifiableCopy((Set<? extends T>)c);
        } else {
            return Collections.unmodifiableList(new ArrayList<T>(c));
        }
    }
   
    /**
     * result holds every element of the earlier collections; removeAll returns true only if the
     * current collection shares an element with them, so repeats within one collection do not
     * count: [1,1] and [2] gives false.
     */
    public static boolean hasOverlap(Collection<?> ... cols) {
        Set<Object> result = new HashSet<Object>();
        for (Collection<?> col: cols) {
            if (result.removeAll(col)) {
                return true;
            } else {
                result.addAll(col);
            }
        }
        return false;
    }
    
    /**
     * @return elements of col that are not in col2
     */
    public static <T> Collection<T> findExtras(Collection<? extends T> col, Collection<? extends T> col2) {
        // Same computation as getMissing, but the returned set cannot be modified.
        Set<T> result = new LinkedHashSet<T>(col);
        result.removeAll(col2);
        return Collections.unmodifiableSet(result);
    }
    
    /**
     * Equality follows equals and hashCode; [a,a] gives size 2 against a set size of 1, so the
     * answer is true.
     */
    public static boolean hasDuplicates(Collection<?> col) {
        return (col.size() != new HashSet<Object>(col).size());
    }

    /**
     * One generator shared by both getRandomElement overloads.
     */
    private static Random prng = new Random();
    
    /**
     * An empty list throws IllegalArgumentException, because nextInt(0) rejects a bound of zero.
     */
    public static <T> T getRandomElement(List<T> l) {
        int i = prng.nextInt(l.size());
        return l.get(i);
    }
    
    /**
     * toArray copies the whole collection on every call to reach the chosen index.
     */
    public static <T> T getRandomElement(Collection<T> l) {
        int i = prng.nextInt(l.size());
        return (T) l.toArray()[i];
    }

    /**
     * @return elements in col1 that are not in col2
     */
    public static <T> Collection<T> getMissing(Collection<? extends T> col1, Collection<? extends T> col2) {
        Collection<T> result = new LinkedHashSet<T>(col1);
        result.removeAll(col2);
        return result;
    }
    
    /**
     * Null-safe: a null expected value counts the null elements.
     */
    public static <T> int count(Collection<? extends T> col, T expected) {
        int count=0;
        for (T element: col) {
            if ((expected != null) ? expected.equals(element) : (element == null)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * A list of size zero: lookups return empty lists, null or -1, and the add methods throw
     * UnsupportedOperationException.
     */
    static class EmptyKeyValuePairList<K, V> extends AbstractList<KeyValuePair<K, V>> implements KeyValuePairList<K, V> {
        @Override
        public KeyValuePair<K, V> get(int index) {
            throw new IndexOutOfBoundsException("Index: "+index);
        }
        @Override
        public int size() {
            return 0;
        }
        @Override
        public void add(int index, K key, V value) {
            throw new UnsupportedOperationException();
        }
        @Override
        public void add(K key, V value) {
            throw new UnsupportedOperationException();
        }
        @Override
        public List<K> findKeysOf(V value) {
            return Collections.emptyList();
        }
        @Override
        public List<V> getAll(K key) {
            return Collections.emptyList();
        }
        @Override
        public List<Integer> getAllIndices(K key) {
            return Collections.emptyList();
        }
        @Override
        public V getFirst(K key) {
            return null;
        }
        @Override
        public int getFirstIndex(K key) {
            return -1;
        }
        @Override
        public V getLast(K key) {
            return null;
        }
        @Override
        public int getLastIndex(K key) {
            return -1;
        }
        @Override
        public List<K> keys() {
            return Collections.emptyList();
        }
        @Override
        public List<V> values() {
            return Collections.emptyList();
        }
        @Override
        public int removeAll(K key, V value) {
            return 0;
        }
        @Override
        public int removeAll(K key) {
            return 0;
        }
        @Override
        public boolean removeFirst(K key, V value) {
            throw new UnsupportedOperationException();
        }
        @Override
        public V removeFirst(K key) {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean removeLast(K key, V value) {
            return false;
        }
        @Override
        public V removeLast(K key) {
            throw new UnsupportedOperationException();
        }
        @Override
        public void replaceAtEnd(K key, V value) {
            throw new UnsupportedOperationException();
        }
        @Override
        public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals) {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Each call returns a new instance.
     */
    public static <K, V> KeyValuePairList<K, V> emptyKeyValuePairList() {
        return new EmptyKeyValuePairList<K, V>();
    }
    
    public static boolean containsNoDuplicate(Collection<?> col) {
        return (indexOfDuplicate(col) == -1);
    }
    
    /**
     * Returns the position of the second occurrence: [a,b,a] gives 2.
     */
    public static int indexOfDuplicate(Collection<?> col) {
        Collection<Object> seen = new HashSet<Object>();
        int index = 0;
        for (Object element: col) {
            if (seen.contains(element)) return index;
            seen.add(element);
            index++;
        }
        return -1;
    }
    
    /**
     * Each repeated element appears once, in the order of its first repeat: [b,a,b,a,b] gives
     * [b,a].
     */
    public static <T> Collection<T> findDuplicates(Collection<T> col) {
        Collection<T> duplicates = new LinkedHashSet<T>();
        Collection<T> seen = new HashSet<T>();
        for (T element: col) {
            if (seen.add(element) == false) {
                duplicates.add(element);
            }
        }
        return duplicates;
    }
    
    /**
     * Compares sizes and then distinct elements, not how often each appears: [a,a,b] and [a,b,b]
     * compare as equal.
     */
    public static <T> boolean collectionEquals(Collection<? extends T> col1, Collection<? extends T> col2) {
        if (col1.size() != col2.size()) return false;
        Set<T> set1 = new LinkedHashSet<T>(col1);
        Set<T> set2 = new LinkedHashSet<T>(col2);
        return set1.equals(set2);
    }
    
    /**
     * Returns null for an empty collection; on ties the first maximum is kept, because only a
     * strictly greater value replaces it.
     */
    public static <T extends Comparable<T>> T max(Collection<T> col) {
        T result = null;
        for (T val: col) {
            if (result == null || val.compareTo(result) > 0) {
                result = val;
            }
        }
        return result;
    }
}
