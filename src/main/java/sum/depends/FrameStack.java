/*
 * Holds a stack of MemberRef entries. getTypeName, getOffset, getName and top read the last entry
 * and return null when the stack is empty, or -1 in the case of getOffset. push appends when
 * matchPrefix says the new entry continues the top one; otherwise it clears the stack so the entry
 * starts a fresh one. replaceWith likewise restarts the stack with a single MemberRef built from
 * an index and a length.
 */
package sum.depends;

import java.util.ArrayList;

public class FrameStack {

    private ArrayList<MemberRef> entries = null;

    FrameStack() {
        entries = new ArrayList<MemberRef>();
    }

    /**
     * Copies the list but shares the MemberRef objects, so adding to or clearing the copy leaves
     * the source list alone while entry contents stay common to both.
     */
    FrameStack(FrameStack copy) {
        entries = new ArrayList<MemberRef>();
        if (!copy.entries.isEmpty()) {
            for (MemberRef p : copy.entries) {
                entries.add(p);
            }
        }
    }

    final ArrayList<MemberRef> getEntries() {
        return entries;
    }

    protected int size() {
        return entries.size();
    }

    /**
     * Returns the smallest instruction count among the entries, or 0x7fff (32767) when there are
     * none.
     */
    int getBlockIndex() {
        int minSlot = 0x7fff;
        if (entries != null && !entries.isEmpty()) {
            for (MemberRef p : entries) {
                int i = p.getInstructionCount();
                if (i < minSlot) {
                    minSlot = i;
                }
            }
        }
        return minSlot;
    }

    /**
     * Gives a non-null answer only when the top entry's instruction count is exactly startSlot
     * minus 1. It gives TRUE if that entry's descriptor is longer than one character and key
     * begins with its params descriptor, and FALSE if it has no such descriptor but is synthetic.
     * Example: top count 4 and startSlot 5 with a matching key gives TRUE; startSlot 7 gives null,
     * so push clears the stack.
     */
    private Boolean matchPrefix(String key, int startSlot) {
        Boolean found = null;
        int n = size() - 1;
        if (n > -1) {
            MemberRef last = entries.get(n);
            if (last.getInstructionCount() == (startSlot - 1)) {
                if (last.descriptor != null && last.descriptor.length() > 1) {
                    if (key.startsWith(last.getParamsDescriptor())) {
                        found = Boolean.TRUE;
                    }
                } else if (last.isSynthetic) {
                    found = Boolean.FALSE;
                }
            }
        }
        return found;
    }

    void push(String name, String desc, boolean isSynthetic, int access, DescriptorInfo pairs, int index) {

        Boolean pushFrame = matchPrefix(name, index);

        if (pushFrame == Boolean.TRUE) {
            entries.add(new MemberRef(name, desc, isSynthetic, access, pairs, index));
        } else if (pushFrame == Boolean.FALSE) {
            MemberRef p = new MemberRef(name, desc, isSynthetic, access, pairs, index);
            entries.add(p);
        } else {
            entries.clear();
            entries.add(new MemberRef(name, desc, isSynthetic, access, pairs, index));
        }
    }

    String getTypeName() {
        String name = null;
        int n = entries.size();
        if (n > 0) {
            name = entries.get(n - 1).getDescriptor();
        }
        return name;
    }

    int getOffset() {
        int depth = -1;
        int n = entries.size();
        if (n > 0) {
            depth = entries.get(n - 1).getCodeOffset();
        }
        return depth;
    }

    String getName() {
        String key = null;
        int n = entries.size();
        if (n > 0) {
            key = entries.get(n - 1).getOwner();
        }
        return key;
    }

    void clear() {
        entries.clear();
    }

    void replaceWith(int index, int length) {
        clear();
        entries.add(new MemberRef(true, index, length));
    }

    MemberRef top() {
        MemberRef element = null;

        int n = entries.size();

        if (n > 0) {
            element = entries.get(n - 1);
        }
        return element;
    }
}
