/*
 * Declares a JAXB tree bound by field (XmlAccessType.FIELD): classesContent holds classContent
 * entries, each with a fields wrapper of field entries and a methods wrapper of method entries.
 * Each method holds accSegments with seg entries, every seg carrying its own fields list, plus
 * allocs. Because fields are bound directly, a value set through a setter is written even where no
 * getter exists, and names follow the Java fields unless an annotation renames them. Every list
 * getter creates its list on first call and returns that same list, so the tree is filled by
 * adding to what the getters return.
 */
package sum.depends.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class model that Visitor builds per class: fields, and per method its access segments
 * (field accesses between two sync points) and allocations. Scalars are attributes; unset
 * booleans read as false and unset ints as 0.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "classesContent")
public class ClassesContent {

    /**
     * Protected with no accessor here, so only code in this package, a subclass or JAXB
     * unmarshalling fills it; each entry becomes one classContent element, and a null list writes
     * none.
     */
    protected List<ClassContent> classContent;

    @XmlAccessorType(XmlAccessType.FIELD)

    @XmlType(name = "")
    public static class ClassContent {

        /**
         * Written as child elements named fields and methods; one left null is simply left out.
         */
        protected Fields fields;
        protected Methods methods;
        @XmlAttribute
        protected String name;
        /**
         * super is a Java keyword, so the field carries an underscore and the annotation restores
         * the attribute name super.
         */
        @XmlAttribute(name = "super")
        protected String _super;
        /**
         * access has a setter but no getter; field binding still writes it, and as a primitive int
         * it appears even when never set, as 0.
         */
        @XmlAttribute
        protected int access;
        @XmlAttribute
        protected boolean t;
        @XmlAttribute
        protected boolean l;
        @XmlAttribute
        protected boolean c;

        public String getName() { return name; }
        public void setName(String value) { name = value; }
        public String getSuper() { return _super; }
        public void setSuper(String value) { _super = value; }
        public void setAccess(int value) { access = value; }
        public boolean isT() { return t; }
        public void setT(boolean value) { t = value; }
        public boolean isL() { return l; }
        public void setL(boolean value) { l = value; }
        public boolean isC() { return c; }
        public void setC(boolean value) { c = value; }
        public Fields getFields() { return fields; }
        public void setFields(Fields value) { fields = value; }
        public Methods getMethods() { return methods; }
        public void setMethods(Methods value) { methods = value; }

        /**
         * Wrapper element fields; inside ClassContent the simple name Fields means this class,
         * while Seg declares its own Fields with a different Field type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)

        @XmlType(name = "")
        public static class Fields {

            protected List<Fields.Field> field;

            /**
             * Never returns null: the first call creates the list and later calls return the same
             * one, so adding to the result fills the wrapper.
             */
            public List<Fields.Field> getField() {
                if (field == null) {
                    field = new ArrayList<Fields.Field>();
                }
                return field;
            }

            @XmlAccessorType(XmlAccessType.FIELD)

            @XmlType(name = "")
            public static class Field {
                @XmlAttribute
                protected String name;
                /**
                 * Only setters exist for these three, so the values can be set and written but not
                 * read back through this class.
                 */
                @XmlAttribute
                protected int access;
                @XmlAttribute
                protected String type;

                public void setName(String value) { name = value; }
                public void setAccess(int value) { access = value; }
                public void setType(String value) { type = value; }
            }
        }

        /**
         * Wrapper element methods, with one method element per list entry, in list order.
         */
        @XmlAccessorType(XmlAccessType.FIELD)

        @XmlType(name = "")
        public static class Methods {

            protected List<Methods.Method> method;

            public List<Methods.Method> getMethod() {
                if (method == null) {
                    method = new ArrayList<Methods.Method>();
                }
                return method;
            }

            @XmlAccessorType(XmlAccessType.FIELD)

            @XmlType(name = "")
            public static class Method {

                protected Params params;
                /**
                 * Written as child elements accSegments and allocs, each left out when null.
                 */
                protected AccSegments accSegments;
                protected Allocs allocs;
                @XmlAttribute
                protected String name;
                @XmlAttribute
                protected String returnType;
                @XmlAttribute
                protected String sign;
                /**
                 * Written even when unset, as 0, like the class-level access.
                 */
                @XmlAttribute
                protected int access;

                public String getName() { return name; }
                public void setName(String value) { name = value; }
                public void setReturnType(String value) { returnType = value; }
                public String getSign() { return sign; }
                public void setSign(String value) { sign = value; }
                public void setAccess(int value) { access = value; }
                public AccSegments getAccSegments() { return accSegments; }
                public void setAccSegments(AccSegments value) { accSegments = value; }
                public Allocs getAllocs() { return allocs; }
                public void setAllocs(Allocs value) { allocs = value; }

                @XmlAccessorType(XmlAccessType.FIELD)

                @XmlType(name = "")
                public static class Params {

                    protected List<Params.Param> param;

                    @XmlType(name = "")
                    public static class Param {
                    }
                }

                @XmlAccessorType(XmlAccessType.FIELD)

                @XmlType(name = "")
                public static class AccSegments {

                    protected List<AccSegments.Seg> seg;

                    /**
                     * Never null; segments appended here come out as seg elements in the order
                     * they were added.
                     */
                    public List<AccSegments.Seg> getSeg() {
                        if (seg == null) {
                            seg = new ArrayList<AccSegments.Seg>();
                        }
                        return seg;
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)

                    @XmlType(name = "")
                    public static class Seg {

                        /**
                         * Within Seg the simple name Fields resolves to Seg.Fields, the nearest
                         * enclosing member, not to ClassContent.Fields; the two wrappers hold
                         * different Field types and must not be mixed up when editing.
                         */
                        protected Seg.Fields fields;
                        @XmlAttribute
                        protected int offset;
                        @XmlAttribute
                        protected String type;

                        public int getOffset() { return offset; }
                        public void setOffset(int value) { offset = value; }
                        public String getType() { return type; }
                        public void setType(String value) { type = value; }
                        public Seg.Fields getFields() { return fields; }
                        public void setFields(Seg.Fields value) { fields = value; }

                        @XmlAccessorType(XmlAccessType.FIELD)

                        @XmlType(name = "")
                        public static class Fields {

                            protected List<Fields.Field> field;

                            /**
                             * Same lazy pattern: the first call creates the list and later calls
                             * return it.
                             */
                            public List<Fields.Field> getField() {
                                if (field == null) {
                                    field = new ArrayList<Fields.Field>();
                                }
                                return field;
                            }

                            /**
                             * accType is "r", "w" or "rw"; writeValue is a ValueCode code (0 to
                             * 8); a non-zero r marks a reflective access.
                             */
                            @XmlAccessorType(XmlAccessType.FIELD)
                            @XmlType(name = "")
                            public static class Field {
                                @XmlAttribute
                                protected String name;
                                @XmlAttribute
                                protected String accType;
                                @XmlAttribute
                                protected String fieldType;
                                @XmlAttribute
                                protected String resolved;
                                /**
                                 * The getter is isIsStatic because the field name already begins
                                 * with is; the attribute name stays isStatic.
                                 */
                                @XmlAttribute
                                protected boolean isStatic;
                                @XmlAttribute
                                protected int r;
                                @XmlAttribute
                                protected boolean question;
                                /**
                                 * volatile and final are keywords, so the fields carry underscores
                                 * and the annotations restore the attribute names; the accessors
                                 * drop the underscore.
                                 */
                                @XmlAttribute(name = "volatile")
                                protected boolean _volatile;
                                @XmlAttribute(name = "final")
                                protected boolean _final;
                                /**
                                 * An unset writeValue is 0 and is still written, so the output
                                 * cannot tell it apart from a value set to code 0 on purpose.
                                 */
                                @XmlAttribute
                                protected int writeValue;

                                public String getName() { return name; }
                                public void setName(String value) { name = value; }
                                public String getAccType() { return accType; }
                                public void setAccType(String value) { accType = value; }
                                public String getFieldType() { return fieldType; }
                                public void setFieldType(String value) { fieldType = value; }
                                public String getResolved() { return resolved; }
                                public void setResolved(String value) { resolved = value; }
                                public boolean isIsStatic() { return isStatic; }
                                public void setIsStatic(boolean value) { isStatic = value; }
                                public int getR() { return r; }
                                public void setR(int value) { r = value; }
                                public boolean isQuestion() { return question; }
                                public void setQuestion(boolean value) { question = value; }
                                public boolean isVolatile() { return _volatile; }
                                public void setVolatile(boolean value) { _volatile = value; }
                                public boolean isFinal() { return _final; }
                                public void setFinal(boolean value) { _final = value; }
                                public int getWriteValue() { return writeValue; }
                                public void setWriteValue(int value) { writeValue = value; }
                            }
                        }
                    }
                }

                @XmlAccessorType(XmlAccessType.FIELD)

                @XmlType(name = "")
                public static class Allocs {

                    /**
                     * Each string of this list becomes one element named new carrying that text;
                     * the field is _new because new is a keyword.
                     */
                    @XmlElement(name = "new")
                    protected List<String> _new;

                    /**
                     * Never null; strings added to the returned list come out as new elements in
                     * list order.
                     */
                    public List<String> getNew() {
                        if (_new == null) {
                            _new = new ArrayList<String>();
                        }
                        return _new;
                    }
                }
            }
        }
    }
}
