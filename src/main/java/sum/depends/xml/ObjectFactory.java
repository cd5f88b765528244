/*
 * A JAXB registry whose methods each return a new, empty instance of one class nested inside
 * ClassesContent. JAXBContext.newInstance on this package locates the @XmlRegistry class and calls
 * these methods to build elements while unmarshalling. The nesting runs ClassesContent, then
 * ClassContent, then Fields or Methods, then Method with its Params, AccSegments and Allocs.
 */
package sum.depends.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	/**
	 * A field element directly under a class's Fields list, as opposed to the one nested in a
	 * segment.
	 */
	public ClassesContent.ClassContent.Fields.Field createClassesContentClassContentFieldsField() {
        return new ClassesContent.ClassContent.Fields.Field();
    }
	
	public ClassesContent.ClassContent.Methods.Method createClassesContentClassContentMethodsMethod() {
        return new ClassesContent.ClassContent.Methods.Method();
    }
	
	/**
	 * One segment inside a method's AccSegments element.
	 */
	public ClassesContent.ClassContent.Methods.Method.AccSegments.Seg createClassesContentClassContentMethodsMethodAccSegmentsSeg() {
        return new ClassesContent.ClassContent.Methods.Method.AccSegments.Seg();
    }
	
	public ClassesContent createClassesContent() {
		return new ClassesContent();
	}
	
    public ClassesContent.ClassContent.Methods createClassesContentClassContentMethods() {
        return new ClassesContent.ClassContent.Methods();
    }
    
    public ClassesContent.ClassContent createClassesContentClassContent() {
        return new ClassesContent.ClassContent();
    }
    

    public ClassesContent.ClassContent.Methods.Method.Params createClassesContentClassContentMethodsMethodParams() {
        return new ClassesContent.ClassContent.Methods.Method.Params();
    }
    

    public ClassesContent.ClassContent.Methods.Method.AccSegments createClassesContentClassContentMethodsMethodAccSegments() {
        return new ClassesContent.ClassContent.Methods.Method.AccSegments();
    }
    
    public ClassesContent.ClassContent.Fields createClassesContentClassContentFields() {
        return new ClassesContent.ClassContent.Fields()
        ;
    }
    

    /**
     * A field listed inside an access segment. It is a distinct type from the class-level field
     * built by createClassesContentClassContentFieldsField.
     */
    public ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field createClassesContentClassContentMethodsMethodAccSegmentsSegFieldsField() {
        return new ClassesContent.ClassContent. Methods.Method.AccSegments.Seg.Fields.Field();
    }
    

    public ClassesContent.ClassContent.Methods.Method.Params.Param createClassesContentClassContentMethodsMethodParamsParam() {
        return new ClassesContent.ClassContent.Methods.Method.Params.Param()
        ;
    }

    public ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields createClassesContentClassContentMethodsMethodAccSegmentsSegFields() {
        return new ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields();
    }

    /**
     * The Allocs element of a single method.
     */
    public ClassesContent.ClassContent.Methods.Method.Allocs createClassesContentClassContentMethodsMethodAllocs() {
        return new ClassesContent.ClassContent.Methods.Method.Allocs();
    }
}
