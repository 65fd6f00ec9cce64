/*
 * Static query helpers over iterables, arrays and lists: filtering, projection, deduplication,
 * sorting, joining, summing and conversion, many of them driven by caller-supplied IPredicate or
 * ISelect callbacks. Most methods build and return a new ArrayList, while Sort, SortDescending,
 * orderByThen, MoveItemTo, Remove and RemoveFirst change the passed list in place. Null handling
 * varies by overload: some treat a null source as empty, while others throw NullPointerException
 * when they iterate it. Split and two Join overloads delegate to Android's TextUtils.
 */
package com.solrerix.core.enumeration;

import android.text.TextUtils;

import com.solrerix.core.IPredicate;
import com.solrerix.core.ISelect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Linq {
    //region Where

    public static <T> ArrayList<T> Where(Iterable<T> list, IPredicate<T> select) {
        // A null source gives an empty list, and matches keep their input order; the predicate is
        // called once per item.
        ArrayList<T> retList = new ArrayList<T>();

        if (list != null) {
            for (T item : list) {
                if (select.Evaluate(item)) {
                    retList.add(item);
                }
            }
        }

        return retList;
    }

    public static <T> ArrayList<T> Where(T[] list, IPredicate<T> select) {
        // Unlike the Iterable overload, a null array throws NullPointerException here.
        ArrayList<T> retList = new ArrayList<T>();
        for (T item : list) {
            if (select.Evaluate(item)) {
                retList.add(item);
            }
        }
        return retList;
    }

    //endregion

    public static <T> T Last(ArrayList<T> thingsToSearch) {
        // An empty list gives null, which cannot be told apart from a null last element; a null
        // list throws.
        if (thingsToSearch.size() == 0) {
            return null;
        }
        return thingsToSearch.get(thingsToSearch.size() - 1);
    }

    public static <T> T FirstOrNull(ArrayList<T> list) {
        if (list == null || list.size() == 0) {return null;}
        return list.get(0);
    }

    public static <T> T FirstOrNull(T[] list) {
        if (list == null || list.length == 0) {return null;}
        return list[0];
    }

    /**
     * Returns the first match in iteration order; a matching null element is also reported as
     * null.
     */
    public static <T> T FirstOrNull(Iterable<T> list, IPredicate<T> select) {
        if (list == null) {return null;}

        for (T item : list) {
            if(select.Evaluate(item))
                return item;
        }

        return null;
    }

    public static <T> boolean Contains(Iterable<T> cols, IPredicate<T> select) {
        // Because this relies on FirstOrNull, a list whose first match is a null element reports
        // false.
        return Linq.FirstOrNull(cols, select) != null;
    }

    /**
     * The separator goes between items but not after the last, so Join(", ", "a", "b", "c") gives
     * "a, b, c"; null elements appear as the text "null", and no items give "".
     */
    public static String Join(String joinBy, String... list) {
        StringBuilder retString = new StringBuilder();
        for(int i = 0; i < list.length; i++) {
            retString.append(list[i]);
            if (i != list.length - 1)
                retString.append(joinBy);

        }
        return retString.toString();
    }

    /**
     * Same layout for Integers; StringBuilder appends a null Integer as "null".
     */
    public static String Join(String joinBy, Integer... list) {
        StringBuilder retString = new StringBuilder();
        for(int i = 0; i < list.length; i++) {
            retString.append(list[i]);
            if (i != list.length - 1)
                retString.append(joinBy);

        }
        return retString.toString();
    }

    public static String[] Split(String toSplit, String splitOn) {
        // TextUtils.split treats splitOn as a regular expression, so characters such as "." or "|"
        // must be escaped.
        return TextUtils.split(toSplit, splitOn);
    }

    //region join

    public static String Join(Iterable<String> list, String joinBy) {
        // The argument order is the reverse of the varargs overloads: the list comes first and the
        // separator second.
        return TextUtils.join(joinBy, list);
    }

    public static <T> String Join(Iterable<T> list, ISelect<T, String> select) {
        // Uses a bare comma with no space as the separator.
        return Linq.Join(list, select, ",");
    }

    /**
     * Projects every item to a string first, then joins them with joinWith; a null list throws.
     */
    public static <T> String Join(Iterable<T> list, ISelect<T, String> select, String joinWith) {
        ArrayList<String> strList = new ArrayList<String>();

        for (T t : list) {
            strList.add(select.Select(t));
        }

        return Linq.Join(strList, joinWith);
    }

    //endregion

    //region things that aggregate

    public static <T> float Sum(Iterable<T> list, ISelect<T, Float> select) {
        // Adds in float, so precision is lost on large totals; a null Float from select throws on
        // unboxing, and an empty source gives 0.
        float sum = 0;

        for (T t : list) {
            sum = sum + select.Select(t);
        }

        return sum;
    }


    /**
     * Each Long is widened to float before adding, so a total of 16777217 comes out as 16777216.
     */
    public static float Sum(Iterable<Long> longs) {
        float sum = 0;

        for (Long l : longs) {
            sum = sum + l;
        }

        return sum;
    }


    /**
     * An empty source divides 0 by 0 in float arithmetic and returns NaN rather than throwing.
     */
    public static float Average(Iterable<Long> longs) {
        float sum = 0;
        float count = 0;

        for (Long l : longs) {
            sum = sum + l;
            count++;
        }

        return sum / count;
    }

    /**
     * An empty source returns NaN, as in the Long overload.
     */
    public static <T> float Average(Iterable<T> list, ISelect<T, Float> select) {
        float sum = 0;
        float count = 0;

        for (T t : list) {
            sum = sum + select.Select(t);
            count++;
        }

        return sum / count;
    }

    //endregion

    @Deprecated
    public static <T> ArrayList<T> ToArrayList(Iterable<T> list) {
        // Copies any iterable into a new list; a null source throws.
        ArrayList<T> retList = new ArrayList<T>();

        for (T t : list) {
            retList.add(t);
        }
        return retList;
    }

    /**
     * A null source gives an empty list; there is one output per input, in order, including null
     * projections.
     */
    public static <T, RT> ArrayList<RT> Select(Iterable<T> list, ISelect<T, RT> selection) {
        ArrayList<RT> retList = new ArrayList<>();
        if (list != null) {
            for (T t : list) {
                retList.add(selection.Select(t));
            }
        }

        return retList;
    }

    /**
     * A null array throws, unlike the Iterable overload.
     */
    public static <T, RT> ArrayList<RT> Select(T[] list, ISelect<T, RT> selection) {
        ArrayList<RT> retList = new ArrayList<>();
        for (T t : list) {
            retList.add(selection.Select(t));
        }
        return retList;
    }

    //returns each selected value once, in order of first appearance
    public static <T, RT> ArrayList<RT> SelectDistinct(Iterable<T> list, ISelect<T, RT> selection) {
        // Uses ArrayList.contains, so each check scans the results so far; the cost grows
        // quadratically with the number of distinct values, and equality is by equals.
        ArrayList<RT> retList = new ArrayList<>();

        for (T t : list) {
            RT ret = selection.Select(t);
            if (!retList.contains(ret)) {
                retList.add(ret);
            }
        }

        return retList;
    }

    /**
     * Keeps the first item seen for each key, so items a1 and a2 sharing key "a" yield a1. The
     * result comes from HashMap.values(), so its order follows hashing, not input order.
     */
    public static <T, DistinctType> ArrayList<T> Distinct(Iterable<T> list, ISelect<T, DistinctType> selection) {
        if (list == null) {
            return new ArrayList<>();
        }
        HashMap<DistinctType, T> stored = new HashMap<>();
        for (T t : list) {
            DistinctType key = selection.Select(t);
            if (!stored.containsKey(key)) {
                stored.put(key, t);
            }
        }

        return new ArrayList<>(stored.values());
    }

    /**
     * Same as the Iterable overload, including output order that follows hashing.
     */
    public static <T, DistinctType> ArrayList<T> Distinct(T[] list, ISelect<T, DistinctType> selection) {
        if (list == null) {
            return new ArrayList<>();
        }
        HashMap<DistinctType, T> stored = new HashMap<>();
        for (T t : list) {
            DistinctType key = selection.Select(t);
            if (!stored.containsKey(key)) {
                stored.put(key, t);
            }
        }
        return new ArrayList<>(stored.values());
    }

    /**
     * Keeps first-appearance order, with equality by equals through contains; the cost is
     * quadratic.
     */
    public static <T> ArrayList<T> Distinct(Iterable<T> list) {
        ArrayList<T> ret = new ArrayList<>();
        if (list == null) {
            return ret;
        }

        for (T t : list) {
            if (!ret.contains(t)) {
                ret.add(t);
            }
        }

        return ret;
    }

    public static <T> ArrayList<T> Distinct(T[] list) {
        ArrayList<T> retList = new ArrayList<T>();
        if (list == null)
            return retList;
        for (T t : list) {
            if (!retList.contains(t)) {
                retList.add(t);
            }
        }

        return retList;
    }

    //region Sort

    public static <T, RT extends Comparable<RT>> void Sort(List<T> list, final ISelect<T, RT> selection) {
        // Sorts in place by key, ascending; Collections.sort is stable, so items with equal keys
        // keep their relative order. A null key can throw NullPointerException.
        Collections.sort(list, (a, b) -> {
            RT keyA = selection.Select(a);
            RT keyB = selection.Select(b);
            return keyA.compareTo(keyB);
        });
    }

    /**
     * Sorts ascending and then reverses the whole list, so items with equal keys end up in the
     * reverse of their original order.
     */
    public static <T, RT extends Comparable<RT>> void SortDescending(List<T> list, final ISelect<T, RT> selection) {
        Collections.sort(list, (a, b) -> {
            RT keyA = selection.Select(a);
            RT keyB = selection.Select(b);
            return keyA.compareTo(keyB);
        });
        Collections.reverse(list);
    }

    /**
     * Only the first occurrence equal to Item moves. toIndex applies to the list after removal, so
     * moving "a" to 2 in [a, b, c] gives [b, c, a]; a toIndex beyond the shortened list's size
     * throws IndexOutOfBoundsException.
     */
    public static <T extends Comparable<T>> void MoveItemTo(List<T> list, T Item, int toIndex) {
        //TODO handle if the object exists multiple times
        if (list.contains(Item)) {
            // If Item is not in the list, the list is left unchanged.
            int index = list.indexOf(Item);
            list.remove(index);
            list.add(toIndex, Item);
        }
    }

    public static <T extends Comparable<T>> void MoveItemToTop(List<T> list, T Item) {
        Linq.MoveItemTo(list, Item, 0);
    }

    public static <T extends Comparable<T>> void Sort(List<T> list) {
        Collections.sort(list);
    }

    /**
     * Both selectors must return the same key type. For example, pairs (null, 5), (1, 2) and (1,
     * 1) sort as (null, 5), (1, 1), (1, 2).
     */
    public static <T, RT extends Comparable<RT>> void orderByThen(List<T> list, final ISelect<T, RT> obySelection, final ISelect<T, RT> thenBySelection) {
        Collections.sort(list, (a, b) -> {
            RT keyA = obySelection.Select(a);
            RT keyB = obySelection.Select(b);

            // null keys sort first
            if (keyA == null) {
                if (keyB == null)
                    return 0;
                return -1;
            } else if (keyB == null) {
                return 1;
            } else {
                int i = keyA.compareTo(keyB);
                if (i != 0)
                    return i;
            }

            // This is reached only when the primary keys tie, including when both are null; a null
            // secondary key on the left side throws.
            RT thenKeyA = thenBySelection.Select(a);
            RT thenKeyB = thenBySelection.Select(b);
            return thenKeyA.compareTo(thenKeyB);
        });
    }

    /**
     * Equal elements end up in the reverse of their original order because the whole list is
     * reversed after sorting.
     */
    public static <T extends Comparable<T>> void SortDescending(List<T> list) {
        Collections.sort(list);
        Collections.reverse(list);
    }

    //endregion

    //region ToHashMap

    public static <T, K, V> HashMap<K, V> ToHashMap(Iterable<T> list, ISelect<T, K> keySelect, ISelect<T, V> valueSelect) throws Exception {
        // A duplicate key throws before its value is selected, and the partly built map is
        // discarded; keys "a", "b", "a" throw at the third item.
        HashMap<K, V> ret = new HashMap<>();
        for (T item : list) {
            K key = keySelect.Select(item);
            if (ret.containsKey(key))
                throw new Exception("Key Already Exists");
            ret.put(key, valueSelect.Select(item));
        }
        return ret;
    }

    //endregion

    public static <T> ArrayList<T> ToList(Collection<T> list) {
        // Makes a copy that shares the element references; a null collection throws.
        ArrayList<T> retList = new ArrayList<T>();
        retList.addAll(list);
        return retList;
    }

    public static <T> ArrayList<T> ToList(T[] list) {
        ArrayList<T> retList = new ArrayList<>();

        Collections.addAll(retList, list);
        return retList;
    }

    /**
     * Wraps any single item, including null, in a one-element list.
     */
    public static <T> ArrayList<T> ToList(T item) {
        ArrayList<T> retList = new ArrayList<>();
        retList.add(item);
        return retList;
    }

    public static <T> void Remove(List<T> listToRemoveOn, IPredicate<T> predicateToRemoveBy) {
        // removeAll deletes every element equal to a match, even one the predicate itself would
        // reject.
        ArrayList<T> toRemove = Linq.Where(listToRemoveOn, predicateToRemoveBy);
        listToRemoveOn.removeAll(toRemove);
    }

    public static <T> void RemoveFirst(List<T> listToRemoveOn, IPredicate<T> predicateToRemoveBy) {
        // remove(Object) deletes the first element equal to the match, which may sit before it; a
        // null match is never removed because FirstOrNull returns null for it.
        T firstItem = Linq.FirstOrNull(listToRemoveOn, predicateToRemoveBy);
        if (firstItem != null) {
            listToRemoveOn.remove(firstItem);
        }
    }

    public static <T> ArrayList<T> Reverse(List<T> list) {
        // Builds a new list by walking indexes backward; the input list is left unchanged.
        ArrayList<T> retList = new ArrayList<T>();
        for (int i = list.size() - 1; i > -1; i--) {
            retList.add(list.get(i));
        }
        return retList;
    }

    public static CharSequence[] ToCharSequenceArray(ArrayList<String> list) {

        // Strings are CharSequences, so each element is stored as it is; a null list throws.
        CharSequence[] ret = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }

        return ret;
    }

    /**
     * Projects each item to a String, then passes the result to the list overload.
     */
    public static <T> CharSequence[] ToCharSequenceArray(Iterable<T> list, ISelect<T, String> select) {
        ArrayList<String> names = new ArrayList<>();
        for (T object : list) {
            names.add(select.Select(object));
        }

        return Linq.ToCharSequenceArray(names);
    }
}
