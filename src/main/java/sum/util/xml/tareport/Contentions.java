/*
 * Holds a race report as a JAXB tree. The root carries a main class, a mac string and one Races
 * wrapper. Each Race names a field, a key and a dna string and lists Thread entries, each thread
 * lists Method entries, and each method lists Seg entries. Field access means JAXB reads and
 * writes the protected fields directly, in each propOrder, whatever the accessors do. The list
 * getters create their list on first call and return the live list, so callers build the tree by
 * adding to what they get back.
 */
package sum.util.xml.tareport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Race report: the root element "contentions". Each race names the field, its key and dna, and the
 * threads with their methods and segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mainClass", "mac", "races" })
@XmlRootElement(name = "contentions")
public class Contentions {

    // Written as the first child of contentions, before mac and races. It is not marked required,
    // so null leaves the element out.
    protected String mainClass;
    protected String mac;
    // The single wrapper around all races. getRaces does not create it, so setRaces must run
    // before any caller reaches getRaces().getRace().
    @XmlElement(required = true)
    protected Contentions.Races races;

    public void setMainClass(String value) {
        this.mainClass = value;
    }

    public void setMac(String value) {
        this.mac = value;
    }

    public Contentions.Races getRaces() {
        return races;
    }

    public void setRaces(Contentions.Races value) {
        this.races = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "race" })
    public static class Races {

        // Stays null, and so writes no race elements, until getRace first creates it.
        protected List<Contentions.Races.Race> race;

        // Repeated calls return the same list, and adding to it is how a race enters the report.
        // An empty list marshals to an empty races element.
        public List<Contentions.Races.Race> getRace() {
            if (race == null) {
                race = new ArrayList<Contentions.Races.Race>();
            }
            return this.race;
        }

        // One contention on one field. field, key and dna are required and are written in that
        // order, followed by one thread element for each entry.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "field", "key", "dna", "thread" })
        public static class Race {

            @XmlElement(required = true)
            protected String field;
            @XmlElement(required = true)
            protected String key;
            @XmlElement(required = true)
            protected String dna;
            protected List<Contentions.Races.Race.Thread> thread;

            public String getField() {
                return field;
            }

            public void setField(String value) {
                this.field = value;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String value) {
                this.key = value;
            }

            public String getDna() {
                return dna;
            }

            public void setDna(String value) {
                this.dna = value;
            }

            // Lazily creates the list as getRace does. The two threads of a race are added here,
            // so a report race normally holds two entries.
            public List<Contentions.Races.Race.Thread> getThread() {
                if (thread == null) {
                    thread = new ArrayList<Contentions.Races.Race.Thread>();
                }
                return this.thread;
            }

            // id is a primitive int, so a thread whose id was never set is written with 0 rather
            // than left out.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "id", "name", "method" })
            public static class Thread {

                protected int id;
                @XmlElement(required = true)
                protected String name;
                // Null until getMethod is first called. Each entry is one method the thread was in
                // when the race was seen.
                protected List<Contentions.Races.Race.Thread.Method> method;

                public void setId(int value) {
                    this.id = value;
                }

                public void setName(String value) {
                    this.name = value;
                }

                public List<Contentions.Races.Race.Thread.Method> getMethod() {
                    if (method == null) {
                        method = new ArrayList<Contentions.Races.Race.Thread.Method>();
                    }
                    return this.method;
                }

                // name, sign and owner are required. The three vltl strings are optional, so a
                // null one writes no element.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = { "name", "sign", "owner", "vltlSig", "vltlValues", "ownerVltlNames", "seg" })
                public static class Method {

                    @XmlElement(required = true)
                    protected String name;
                    @XmlElement(required = true)
                    protected String sign;
                    @XmlElement(required = true)
                    protected String owner;
                    protected String vltlSig;
                    protected String vltlValues;
                    protected String ownerVltlNames;
                    // Null until getSeg is first called. Its entries follow the vltl strings, the
                    // last elements in propOrder.
                    protected List<Contentions.Races.Race.Thread.Method.Seg> seg;

                    public void setName(String value) {
                        this.name = value;
                    }

                    public void setSign(String value) {
                        this.sign = value;
                    }

                    public void setOwner(String value) {
                        this.owner = value;
                    }

                    public void setVltlSig(String value) {
                        this.vltlSig = value;
                    }

                    public void setVltlValues(String value) {
                        this.vltlValues = value;
                    }

                    public void setOwnerVltlNames(String value) {
                        this.ownerVltlNames = value;
                    }

                    public List<Contentions.Races.Race.Thread.Method.Seg> getSeg() {
                        if (seg == null) {
                            seg = new ArrayList<Contentions.Races.Race.Thread.Method.Seg>();
                        }
                        return this.seg;
                    }

                    // fldAcc is required. offset and csIndex are ints and are always written, as 0
                    // when unset.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = { "fldAcc", "offset", "csIndex" })
                    public static class Seg {

                        @XmlElement(required = true)
                        protected String fldAcc;
                        protected int offset;
                        protected int csIndex;

                        public void setFldAcc(String value) {
                            this.fldAcc = value;
                        }

                        public void setOffset(int value) {
                            this.offset = value;
                        }

                        public void setCsIndex(int value) {
                            this.csIndex = value;
                        }
                    }
                }
            }
        }
    }
}
