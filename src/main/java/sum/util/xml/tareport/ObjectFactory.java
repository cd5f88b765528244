/*
 * Serves as the JAXB registry for the race report classes. A context built from this class, as the
 * tareport marshaller builds one, reaches Contentions and each nested type through these factory
 * methods. Each method only returns a new, empty instance.
 */
package sum.util.xml.tareport;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the classes of the race report model (package sum.util.xml.tareport).
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB needs this public no-argument constructor to create the registry.
     */
    public ObjectFactory() {
    }

    public Contentions createContentions() {
        return new Contentions();
    }

    public Contentions.Races createContentionsRaces() {
        return new Contentions.Races();
    }

    public Contentions.Races.Race createContentionsRacesRace() {
        return new Contentions.Races.Race();
    }

    public Contentions.Races.Race.Thread createContentionsRacesRaceThread() {
        return new Contentions.Races.Race.Thread();
    }

    public Contentions.Races.Race.Thread.Method createContentionsRacesRaceThreadMethod() {
        return new Contentions.Races.Race.Thread.Method();
    }

    public Contentions.Races.Race.Thread.Method.Seg createContentionsRacesRaceThreadMethodSeg() {
        return new Contentions.Races.Race.Thread.Method.Seg();
    }
}
