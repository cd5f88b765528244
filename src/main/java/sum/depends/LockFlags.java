/*
 * Holds three booleans, read back as answered, volatile and final in constructor order.
 */
package sum.depends;

class LockFlags
{
  boolean first;
  boolean second;
  boolean third;

  LockFlags(boolean f, boolean s, boolean t) {
    first = f;
    second = s;
    third = t;
  }
  boolean isAnswered() { return first; }
  boolean isVolatile() { return second; }
  boolean isFinal() { return third; }
}
