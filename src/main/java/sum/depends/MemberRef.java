/*
 * Describes one entry of a FrameStack. It is either a member reference, built from owner,
 * descriptor, static flag, code offset, an optional DescriptorInfo copy and an instruction count,
 * or a synthetic entry that has only the offset and the count. LockTracker reads the instruction
 * count and the synthetic flag of these entries.
 */
package sum.depends;

/**
 * A member reference with owner, descriptor, code offset and instruction count, or a synthetic
 * entry with only the latter two.
 */
class MemberRef {
    String owner = null;
    String descriptor = null;
    boolean isStatic;
    int codeOffset;
    DescriptorInfo typeInfo = null;
    int instructionCount;
    boolean isSynthetic;

    MemberRef(String owner, String descriptor, boolean isStatic, int codeOffset, DescriptorInfo ref, int instructionCount) {

        this.owner = owner;
        this.descriptor = descriptor;
        this.codeOffset = codeOffset;
        this.instructionCount = instructionCount;
        this.isStatic = isStatic;

        // Copies ref into a new DescriptorInfo, carrying over access, owner, name and descriptor
        // but not flags, so a later set or reset on ref does not change this entry.
        if (ref != null)
            typeInfo = new DescriptorInfo(ref.getAccess(), ref.getOwner(), ref.getName(), ref.getDescriptor());
    }

    /**
     * owner and descriptor stay null here, so the name and descriptor helpers below throw
     * NullPointerException on synthetic entries.
     */
    MemberRef(boolean isSynthetic, int codeOffset, int instructionCount) {

        this.codeOffset = codeOffset;
        this.isSynthetic = isSynthetic;
        this.instructionCount = instructionCount;
    }

    final String getOwner() {
        return owner;
    }

    final int getInstructionCount() {
        return instructionCount;
    }

    final int getCodeOffset() {
        return codeOffset;
    }

    final String getDescriptor() {
        return descriptor;
    }

    /**
     * Drops the first and last character; for "(II)" this gives "II".
     */
    final String getParamsDescriptor() {
        return descriptor.substring(1, descriptor.length() - 1);
    }

    /**
     * For "java/lang/String" this gives "java/lang"; an owner without '/' makes lastIndexOf return
     * -1, and substring then throws.
     */
    final String getPackageName() {
        int pos = owner.lastIndexOf('/');
        return owner.substring(0, pos);
    }

    /**
     * For "java/lang/String" this gives "String"; without '/' the whole owner is returned.
     */
    final String getSimpleName() {
        int pos = owner.lastIndexOf('/');
        return owner.substring(pos + 1);
    }

    boolean isSynthetic() {
        return isSynthetic;
    }

    boolean isStatic() {
        return isStatic;
    }

    DescriptorInfo getTypeInfo() {
        return typeInfo;
    }
}
