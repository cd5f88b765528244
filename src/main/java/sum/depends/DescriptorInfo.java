/*
 * Mutable holder for a member's owner, name, descriptor, access and flags. It is filled by a
 * constructor or by set and setWithFlags, and reset clears it so one instance can be reused.
 */
package sum.depends;

class DescriptorInfo {
    String owner;
    String name;
    String descriptor;
    /**
     * -1 marks that no access value has been set; reset restores it.
     */
    int access = -1;
    int flags = 0;

    DescriptorInfo() {
    }

    DescriptorInfo(int access, String owner, String name, String descriptor) {

        this.access = access;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    String getOwner() {
        return owner;
    }

    String getName() {
        return name;
    }

    String getDescriptor() {
        return descriptor;
    }

    int getAccess() {
        return access;
    }

    void set(int access, String owner, String name, String descriptor) {

        this.access = access;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * Updates flags but leaves access untouched, so a value stored by an earlier set survives
     * unless reset ran in between.
     */
    void setWithFlags(int flags, String owner, String name, String descriptor) {

        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.flags = flags;
    }

    /**
     * Restores the same state as the no-argument constructor.
     */
    final void reset() {

        flags = 0;
        access = -1;
        owner = null;
        name = null;
        descriptor = null;
    }
}
