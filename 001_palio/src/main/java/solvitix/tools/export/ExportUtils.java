/*
 * Writes records to a stream as one indented XML tree, and reads such a tree back, handing each
 * record to a consumer as soon as it is built. Export builds the whole DOM in memory before the
 * transformer serializes it. Import parses the whole stream first, checks that the root is
 * records, then walks the record elements in document order.
 */
package solvitix.tools.export;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import torn.util.FileFormatException;

/**
 * The export file: XML, {@code <records><record type="…"><field name="…">text</field>…</record>…</records>}.
 */
public class ExportUtils {

	public static void exportRecords(OutputStream stream, Collection<Record> records) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("records");
		document.appendChild(root);
		for (Record record : records) {
			Element element = document.createElement("record");
			element.setAttribute("type", record.getType());
			// Fields come out in the map's iteration order, which for Record's LinkedHashMap is
			// the order they were first set.
			for (Map.Entry<String, String> field : record.getFields().entrySet()) {
				Element child = document.createElement("field");
				child.setAttribute("name", field.getKey());
				// The text is stored as a text node, so markup characters in a value are escaped
				// by the transformer rather than read as XML.
				child.setTextContent(field.getValue());
				element.appendChild(child);
			}
			root.appendChild(element);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(stream));
	}

	/** Reads the file's records and gives each to the consumer, in order; a file declaring a DTD is refused. */
	public static void importRecords(InputStream stream, RecordConsumer consumer) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
		if (!root.getTagName().equals("records")) throw new FileFormatException("Not an export file: " + root.getTagName());
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children of the root.
		NodeList records = root.getElementsByTagName("record");
		for (int i = 0; i < records.getLength(); i++) {
			Element element = (Element) records.item(i);
			Record record = new Record(element.getAttribute("type"));
			NodeList fields = element.getElementsByTagName("field");
			// A repeated field name overwrites the earlier value but keeps its first position in
			// the record's LinkedHashMap.
			for (int j = 0; j < fields.getLength(); j++)
				record.setFieldValue(((Element) fields.item(j)).getAttribute("name"), fields.item(j).getTextContent());
			// An exception from the consumer ends the import; records before it have already been
			// consumed.
			consumer.consumeRecord(record);
		}
	}
}
