/*
 * Plain mutable pair of two ints with no equals or hashCode of its own.
 */
package sum.depends;

class IntPair {

    int first;
    int second;

    IntPair(int a, int b) {
        first = a;
        second = b;
    }
}
