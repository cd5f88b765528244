/*
 * Registers the profile types with JAXB; each create method returns a new, empty Profiler or
 * nested object, its method list still null.
 */
package sum.util.xml.profiles;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the classes of the profile model (package sum.util.xml.profiles).
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Profiler createProfiler() {
        return new Profiler();
    }

    public Profiler.Methods createProfilerMethods() {
        return new Profiler.Methods();
    }

    public Profiler.Methods.Method createProfilerMethodsMethod() {
        return new Profiler.Methods.Method();
    }
}
