package palio.config;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import org.xml.sax.SAXException;

/**
 * Helpers reading the XML configuration files (config.xml, instance files).
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    public static Document loadDocumentFromFile(File file) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /** The first child element of that name, or null (also for a null parent). */
    public static Element getElement(Element parent, String name) {
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && node.getNodeName().equals(name)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    /** The child elements of that name, or null for a null parent. */
    public static Iterator getElements(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        ArrayList elements = new ArrayList();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                elements.add(node);
            }
        }
        return elements.iterator();
    }

    /** The values of the attributes, null for an absent one (all null for a null element). */
    public static String[] getAttribiutes(Element element, String[] names) {
        String[] values = new String[names.length];
        if (element != null) {
            for (int i = 0; i < names.length; i++) {
                values[i] = element.hasAttribute(names[i]) ? element.getAttribute(names[i]) : null;
            }
        }
        return values;
    }

    public static boolean isFilled(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** true, yes, y and 1 (any case) are true. */
    public static boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
                || "y".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** All attributes of the element. */
    public static Properties getProperties(Element element) {
        Properties properties = new Properties();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            properties.setProperty(attribute.getNodeName(), attribute.getNodeValue());
        }
        return properties;
    }

    /** The attributes of a service element with "class" set to the service's listener class. */
    public static Properties createPropertiesForService(Element element, String className) {
        Properties properties = getProperties(element);
        properties.setProperty("class", className);
        return properties;
    }

    public static FilenameFilter endsWithFilter(final String suffix) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        };
    }
}
