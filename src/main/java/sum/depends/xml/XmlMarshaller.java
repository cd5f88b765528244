package sum.depends.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Wrapper class for creating and writing an XML
 * 
 *
 */
public class XmlMarshaller {
	
	private static JAXBContext context;
	private static Marshaller marshaller;
	private static Unmarshaller unmarshaller;
	
	/**
	 * Creates new JAXB context and a marshaller
	 * 
	 * @throws Exception
	 */
	public XmlMarshaller() throws Exception {
		try {
			context = JAXBContext.newInstance("sum.depends.xml");
			marshaller = context.createMarshaller();
		} catch (JAXBException e) { 
			throw new Exception(e.toString());
		}
	}


	/**
	 * Writes a given content to an XML file
	 * 
	 *  @param content
	 *  		Content to write
	 *  @param path
	 *  		Path to xml file
	 */
	public void write(ClassesContent content, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(content, out);
		} catch (FileNotFoundException e) {
			throw new Exception (e.toString());
		} catch (JAXBException e) {
			throw new Exception (e.toString());
		}
	}
	
	/**
	 * Reads a contents of an XML file
	 * 
	 * @param path
	 * 		Path to xml file
	 */
	public static ClassesContent read(String path) throws Exception {
		ClassesContent content = null;
		
		try {
			if(unmarshaller == null) {
				unmarshaller = context.createUnmarshaller();
			}
			
			content = (ClassesContent)unmarshaller.unmarshal(new File(path));
		}catch(JAXBException e) {
			throw new Exception(e.toString());
		}
		
		return content;
	}

	/**
	 * Writes a given content to a String
	 * 
	 *  @param content
	 *  		Content to write
	 *  @return String that represent a content
	 */
	public String write2String(ClassesContent content) throws Exception {
		String str = null;
		try {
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
