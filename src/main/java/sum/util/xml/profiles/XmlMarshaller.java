package sum.util.xml.profiles;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Wrapper class for writing a profile to an XML file
 *
 */
public class XmlMarshaller {

	private static JAXBContext context;

	/**
	 * Writes a given profile to an XML file, replacing its content
	 *
	 *  @param content
	 *  		Profile to write
	 *  @param path
	 *  		Path to xml file
	 */
	public static synchronized void write(Profiler content, String path) throws Exception {
		try (OutputStream out = new FileOutputStream(path)) {
			if (context == null) {
				context = JAXBContext.newInstance(ObjectFactory.class);
			}
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(content, out);
		} catch (JAXBException e) {
			throw new Exception (e.toString());
		}
	}
}
