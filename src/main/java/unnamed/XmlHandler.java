package unnamed;

/**
 * What XmlParser hands the elements and the text it reads to.
 */
public interface XmlHandler {
	void startElement(String name);

	void endElement(String name);

	void characters(String text);
}
