// Stand-in for the support library's ArraySet: a java.util.HashSet (the framework ArraySet is final).
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
    public ArraySet() {
    }
}
