/*
 * Binds the profile tree by field: profiler holds one methods element, whose method list is
 * written in list order, each entry with owner, name, sign, execution and time in that propOrder.
 * getMethod creates the list on first call and returns the same list, so entries are added to what
 * it returns; setters are the only other access.
 */
package sum.util.xml.profiles;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Profile: the root element "profiler", one method element per profiled method with its call
 * count and time.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "methods" })
@XmlRootElement(name = "profiler")
public class Profiler {

    @XmlElement(required = true)
    protected Profiler.Methods methods;

    public void setMethods(Profiler.Methods value) {
        this.methods = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "method" })
    public static class Methods {

        protected List<Profiler.Methods.Method> method;

        public List<Profiler.Methods.Method> getMethod() {
            if (method == null) {
                method = new ArrayList<Profiler.Methods.Method>();
            }
            return this.method;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "owner", "name", "sign", "execution", "time" })
        public static class Method {

            // owner, name and sign are required only in the schema sense; nothing here checks that
            // they are set.
            @XmlElement(required = true)
            protected String owner;
            @XmlElement(required = true)
            protected String name;
            @XmlElement(required = true)
            protected String sign;
            // execution is a primitive long, so it is always written, 0 when never set; time is
            // free text written as given and left out when null.
            protected long execution;
            protected String time;

            public void setOwner(String value) {
                this.owner = value;
            }

            public void setName(String value) {
                this.name = value;
            }

            public void setSign(String value) {
                this.sign = value;
            }

            public void setExecution(long value) {
                this.execution = value;
            }

            public void setTime(String value) {
                this.time = value;
            }
        }
    }
}
