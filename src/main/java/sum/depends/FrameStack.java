package sum.depends;

import java.util.ArrayList;

public class FrameStack {

    private ArrayList<FieldElement> entries = null;

    FrameStack() {
        entries = new ArrayList<FieldElement>();
    }

    /**
     * Shallow copy: the list is new, but the elements are shared with the source.
     */
    FrameStack(FrameStack copy) {
        entries = new ArrayList<FieldElement>();
        if (!copy.entries.isEmpty()) {
            for (FieldElement p : copy.entries) {
                entries.add(p);
            }
        }
    }

    final ArrayList<FieldElement> getEntries() {
        return entries;
    }

    protected int size() {
        return entries.size();
    }

    int minIndex() {
        // 0x7fff (32767) is returned when there are no entries.
        int minSlot = 0x7fff;
        if (entries != null && !entries.isEmpty()) {
            for (FieldElement p : entries) {
                int i = p.getSlot();
                if (i < minSlot) {
                    minSlot = i;
                }
            }
        }
        return minSlot;
    }

    /**
     * Returns TRUE when the top element sits at startSlot - 1 and key starts with its parameter
     * descriptor. Returns FALSE when it sits there with no usable desc but is synthetic, and null
     * otherwise, including on an empty stack. Example: a top element at slot 4 only matches
     * startSlot 5.
     */
    private Boolean matchPrefix(String key, int startSlot) {
        Boolean found = null;
        int n = size() - 1;
        if (n > -1) {
            FieldElement last = (FieldElement) entries.get(n);
            if (last.getSlot() == (startSlot - 1)) {
                if (last.desc != null && last.desc.length() > 1) {
                    if (key.startsWith(last.getParamsDescriptor())) {
                        found = Boolean.TRUE;
                    }
                } else if (last.isSynth) {
                    found = Boolean.FALSE;
                }
            }
        }
        return found;
    }

    void push(String name, String desc, boolean isSynthetic, int access, DescriptorInfo pairs, int index) {

        Boolean pushFrame = matchPrefix(name, index);

        // Both TRUE and FALSE append; null drops all entries, so the stack restarts with this one
        // element.
        if (pushFrame == Boolean.TRUE) {
            entries.add(new FieldElement(name, desc, isSynthetic, access, pairs, index));
        } else if (pushFrame == Boolean.FALSE) {
            FieldElement p = new FieldElement(name, desc, isSynthetic, access, pairs, index);
            entries.add(p);
        } else {
            entries.clear();
            entries.add(new FieldElement(name, desc, isSynthetic, access, pairs, index));
        }
    }

    String topName() {
        String name = null;
        int n = entries.size();
        if (n > 0) {
            name = ((FieldElement) entries.get(n - 1)).getDescriptor();
        }
        return name;
    }

    int topDepth() {
        // -1 signals an empty stack.
        int depth = -1;
        int n = entries.size();
        if (n > 0) {
            depth = ((FieldElement) entries.get(n - 1)).getAccess();
        }
        return depth;
    }

    String topKey() {
        String key = null;
        int n = entries.size();
        if (n > 0) {
            key = ((FieldElement) entries.get(n - 1)).getOwner();
        }
        return key;
    }

    void clear() {
        entries.clear();
    }

    void replaceWith(int index, int length) {
        clear();
        entries.add(new FieldElement(true, index, length));
    }

    FieldElement top() {
        FieldElement element = null;

        int n = entries.size();

        if (n > 0) {
            element = (FieldElement) entries.get(n - 1);
        }
        return element;
    }
}
