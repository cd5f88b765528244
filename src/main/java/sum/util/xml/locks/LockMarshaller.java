package sum.util.xml.locks;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Wrapper class for writing a deadlock report as XML
 *
 */
public class LockMarshaller {

	private static JAXBContext context;

	/**
	 * Writes a given report to a String
	 *
	 *  @param content
	 *  		Report to write
	 *  @return String that represents the report
	 */
	public static synchronized String write2String(Deadlocks content) throws Exception {
		String str = null;
		try {
			if (context == null) {
				context = JAXBContext.newInstance(ObjectFactory.class);
			}
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
			StringWriter sw = new StringWriter();
			marshaller.marshal(content, sw);
			str = sw.toString();
		} catch (JAXBException e) {
			throw new Exception (e.toString());
		}
		return str;
	}
}
