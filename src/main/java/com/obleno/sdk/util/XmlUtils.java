package com.obleno.sdk.util;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("JavaDoc")
public class XmlUtils {
    /**
     * Holds null, so callers must compare against it with == or a null check; calling equals on it
     * throws.
     */
    public final static String unsetValue = null;

    private static final String TAG = "e";

    /**
     * converts a String to Integer - if the string is null or empty it returns 0
     *
     * @param s the String we want to convert to Int
     * @return the corresponding Integer, if the String is null or empty, then value 0 is returned
     */
    public static int parseIntSafe(String s) {
        // A null string yields 0 instead of an exception.
        if (s==null){
            return 0;
        }
        // Whitespace-only input also yields 0. The trim is only used for this check, so " 7"
        // reaches parseInt untrimmed and throws NumberFormatException.
        if (s.trim().equals("")) {
            return 0;
        }
        return Integer.parseInt(s);
    }

    /**
     * Concatenates the values of the text, CDATA and comment children of the specified element.
     * If there is no such element, then an empty string will be returned
     *
     * @param element ancestor of the Text nodes
     * @return The concatenated text of the children of the current input element
     */
    public static String getText(Element element) {
        if (element == null) {
            return "";

        }

        // Collects the values of the accepted child nodes in document order.
        StringBuffer text = new StringBuffer();
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            // Comment nodes count as text, so <a>x<!--y-->z</a> yields "xyz". Any other child type
            // is skipped and reported on stderr.
            if (node.getNodeType() == Node.TEXT_NODE ||
                    node.getNodeType() == Node.CDATA_SECTION_NODE ||
                    node.getNodeType() == Node.COMMENT_NODE) {
                text.append(node.getNodeValue());
            } else {
                // Ignore element nodes of mixed content.
                System.err.println("Mixed content! Skipping child element " + node.getNodeName());
            }

        }
        return text.toString();

    }
    /**
     * Extracts the text value from the child Node of the specified parent node with specified tag name.
     *
     * @param parent  from which we want to extract the text
     * @param nodeTag the corresponding tag for the Element
     * @return the text of the current node
     */
    public static String getTextByTag(Element parent, String nodeTag) {
        return getTextByTag(parent, nodeTag, false);
    }

    /**
     * Extracts the text value from the child Node of the specified parent node with specified tag name.
     *
     * @param parent   from which we want to extract the text
     * @param nodeTag  the corresponding tag for the Element
     * @param required ignored
     * @return the first non-empty text of the matching nodes, or null
     */
    public static String getTextByTag(Element parent, String nodeTag, boolean required) {
        if (parent != null) {
            // The matching list is searched again on every pass. Matches include descendants at
            // any depth, not only direct children.
            for (int i = 0; i < parent.getElementsByTagName(nodeTag).getLength()
                    && parent.getElementsByTagName(nodeTag).item(i).getNodeType() == Node.ELEMENT_NODE; i++) {
                Element element = (Element) parent.getElementsByTagName(nodeTag).item(i);
                if (element != null) {
                    // Only the check is trimmed. The value returned keeps its surrounding
                    // whitespace, so "  ok " is returned as is.
                    if (!getText(element).trim().equals("")) {
                        return getText(element);
                    }
                }
            }
            // Null covers both no match at all and matches whose text is blank.
            return null;

        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "xml should exist");
            return null;
        }

    }

    /**
     * Extracts the tag name of the last element child of the specified parent node.
     *
     * @param parent  from which we want to extract the text
     * @param nodeTag an allowed child tag name
     * @param repeat  an allowed child tag name
     * @return the tag name of the last element child of the parent
     */
    public static String getSingleChildTagName(Element parent, boolean mandatory,
                                               String nodeTag, String repeat) {
        // Both names are wrapped into the array form. They only matter when mandatory is true.
        return getSingleChildTagName(parent, mandatory, new String[]{nodeTag, repeat});
    }

    /**
     * Extracts the tag name of the last element child of the specified parent node.
     *
     * @param parent from which we want to extract the text
     * @param repeat1  an allowed child tag name
     * @param repeat2  an allowed child tag name
     * @param repeat3  an allowed child tag name
     * @return the tag name of the last element child of the parent
     */
    public static String getSingleChildTagName(Element parent, boolean mandatory,
                                               String repeat1, String repeat2, String repeat3) {
        return getSingleChildTagName(parent, mandatory, new String[]{repeat1, repeat2, repeat3});
    }

    /**
     * Extracts the tag name of the last element child of the specified parent node.
     * When mandatory, the tag name must be one of the allowed names.
     *
     * @param parent  from which we want to extract the text
     * @param repeat  a list of children the current node can have
     * @return the tag name of the last element child of the parent
     */
    public static String getSingleChildTagName(Element parent, boolean mandatory,
                                               String[] repeat) {
        if (parent != null) {
            Element checkElement = null;
            // Each element child overwrites the previous one, so the last element child wins: for
            // <A><B/><C/></A> the result is "C". Text and comment children are ignored.
            for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
                if (parent.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
                    checkElement = (Element) parent.getChildNodes().item(i);
                }
            }
            // A parent without element children logs and returns null, whatever mandatory is.
            if (checkElement == null) {
                Logger.log(LoggingBehavior.ERRORS, TAG, parent.getTagName() + " : node should exist");
                return null;
            } else if (!mandatory) {
                return checkElement.getTagName();
            } else {
                for (int i = 0; i < repeat.length; i++) {
                    // Matching ignores case, but the returned name keeps the element's own casing.
                    if (repeat[i].equalsIgnoreCase(checkElement.getTagName())) {
                        return checkElement.getTagName();
                    }
                }
                Logger.log(LoggingBehavior.ERRORS, TAG, "node should be one of the following" + repeat);
                return null;
            }

        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "xml is null");
            return null;
        }
    }
    /**
     * Convert a NodeList to a String
     *
     * @param nodes the input nodes
     * @return the String transformed from input nodes
     */
    public static String nodeListToString(NodeList nodes) {

        // One DOMSource and one StreamResult are reused for every node, so each serialized node
        // appends to the same writer.
        DOMSource domSource = new DOMSource();
        StringWriter stringWriter = new StringWriter();

        StreamResult stream = new StreamResult(stringWriter);

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // Without this, each node would be preceded by its own XML declaration in the joined
            // output.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            for (int i = 0; i < nodes.getLength(); ++i) {
                domSource.setNode(nodes.item(i));
                transformer.transform(domSource, stream);
            }

        } catch (Exception e) {
            // On failure the nodes already written are kept, so the result can be partial or
            // empty.
            Logger.log(LoggingBehavior.ERRORS, TAG, "ParserException:" + e.toString());
        }
        return stringWriter.toString();
    }

    /**
     * Parse a string as an xml element
     *
     * @param parser  the parser to be used
     * @param xml     the xml as string
     * @return the root element for the input xml
     */
    public static Element parseRootElement(DocumentBuilder parser, String xml) throws IOException, SAXException {

        // Parser and I/O exceptions propagate to the caller. Nothing is caught here.
        return parseDocument(parser, xml).getDocumentElement();

    }

    /**
     * Extracts the CDATA sections of a parent node.
     *
     * @param element of the node to be examined
     * @return the concatenated values of the CDATA children of the element
     */
    public static String getCData(Element element) {
        if (element == null) {
            return "";

        }

        StringBuffer text = new StringBuffer();
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Only CDATA sections are kept. Plain text, including whitespace between tags, is
            // skipped and reported on stderr.
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());

            } else {
                System.err.println("Mixed content! Skipping child element " + node.getNodeName());

            }

        }

        return text.toString();
    }

    /**
     * Get the attribute value.
     *
     * @param sNode     the Element having the attributes
     * @param attribute the key value of the attribute
     * @return the text value associated to the attribute
     */
    public static String getAttributeValue(Element sNode, String attribute) {
        return getAttributeValue(sNode, attribute, false);

    }
    /**
     * Get the attribute value.
     *
     * @param sNode     the Element having the attributes
     * @param attribute the key value of the attribute
     * @return the text value associated to the attribute
     */
    public static String getAttributeValue(Element sNode, String attribute, boolean warning) {
        if (sNode == null) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "null xml");
            return null;
        }
        // DOM returns an empty string for a missing attribute, so missing and empty attributes
        // both end up as null.
        String value = sNode.getAttribute(attribute);
        if (value == null || value.equals("")) {
            if (warning) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "NodeName " + sNode.getNodeName() + " should contain attribute: " + attribute);
            }
            return null;

        }
        return value;

    }

    /**
     * Extracts the Text values of a list of Nodes.
     *
     * @param list of nodes of which we want to extract text from
     * @return the list of text values from each Element
     */
    private static ArrayList<String> getTextList(NodeList list) {
        ArrayList<String> textList = new ArrayList<String>();
        for (int i = 0; i < list.getLength(); i++) {
            // The cast requires every item in the list to be an Element.
            Element e = (Element) list.item(i);
            // Blank texts are dropped. The texts that are kept are not trimmed.
            if (!getText(e).trim().equals("")) {
                if (!getText(e).trim().equals("")) {
                    textList.add(getText(e));
                }
            }
        }
        return textList;
    }
    /**
     * Extracts the XML Document for a given XML string.
     *
     * @param parser used for parsing
     * @param xml    the corresponding xml extracted as string
     * @return  XML document for the corresponding input string
     */
    private static Document parseDocument(DocumentBuilder parser, String xml) throws IOException, SAXException {
        // getBytes uses the platform default charset, so the bytes the parser reads depend on the
        // device's default encoding.
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
        Document document = parser.parse(bais);
        // Normalizing merges adjacent text nodes and removes empty ones under the root before
        // callers read it.
        document.getDocumentElement().normalize();
        return document;
    }

    /**
     * Parses the xml string.
     *
     * @param xml the document to parse
     * @return the child nodes of the parsed document, or null if parsing failed
     */
    public static NodeList parseNodes(String xml) {
        NodeList nodes = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document
            try {
                // The features must be set before newDocumentBuilder, since the builder takes the
                // factory's configuration when it is created.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the parser does not support these features
            }
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document document = parseDocument(parser, xml);
            // These are the document's own children: the root element plus any top-level comments
            // or processing instructions, not the root's children.
            nodes = document.getChildNodes();

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "ParserException:" + e.toString());
        }
        // Null is returned on any failure, including a null or malformed xml string.
        return nodes;

    }

    /**
     * get Element matching the specified tag name.
     *
     * @param parent     the element to search in for matching elements
     * @param tagName the name to match on all of the descendant elements
     * @return the NodeList representing the corresponding elements
     */
    public static NodeList getElementsByTagName(Element parent, String tagName) {
        return getElementsByTagName(parent, tagName, false);

    }

    /**
     * get Element matching the specified tag name.
     *
     * @param parent     the element to search in for matching elements
     * @param tagName    the name to match on all of the descendant elements
     * @param shouldHave flag if we want to to have at least one element of the given type
     * @return the NodeList representing the corresponding elements
     */
    public static NodeList getElementsByTagName(Element parent, String tagName, boolean shouldHave) {
        if (parent != null) {
            // The returned list may be empty, so callers still need to check getLength.
            NodeList nodeList = parent.getElementsByTagName(tagName);
            if (nodeList != null) {
                return nodeList;

            } else if (shouldHave && (nodeList == null || nodeList.getLength() == 0)) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "error " + tagName + " should have nodes inside");

            }

        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "null xml" + "-no " + tagName + " found!");

        }

        return null;
    }
    /**
     * get Extension nodes matching the specified tag name.
     *
     * @param parent  the element to search in for Extension elements
     * @param tagName the name to match on all of the descendant elements
     * @return the list of nodes representing the corresponding extension nodes
     */
    public static ArrayList<Node> getExtensionNodes(Element parent, String tagName) {
        ArrayList<Node> nodesList = new ArrayList<Node>();

        if (parent != null) {
            // Extension elements are searched at any depth below the parent.
            NodeList list = getElementsByTagName(parent, "Extension", true);
            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    Node node = e;
                    // A nested element named tagName takes priority, and only its first occurrence
                    // is added. Otherwise the Extension itself is added when its type attribute
                    // matches tagName, ignoring case.
                    if (node != null && e.getElementsByTagName(tagName).getLength() > 0) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "new extension found:"+ tagName);
                        node = e.getElementsByTagName(tagName).item(0);
                    } else if (node != null && e.getAttribute("type").equalsIgnoreCase(tagName)) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "new extension found::" + tagName);
                    } else {
                        continue;
                    }
                    nodesList.add(node);
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, TAG, "No Extenstion tags were found!");
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "There is no Extension tag was provided");
        }

        return nodesList;
    }

    /**
     * Returns the first element with the given tag name if it has children;
     * logs when the element is missing or empty.
     */
    public static Element findElement(Element parent, String tagName, boolean shouldHave) {
        if (parent != null) {
            // Only the first matching element is considered. If it has no children, null is
            // returned without looking at later matches.
            for (int i = 0; i < parent.getElementsByTagName(tagName).getLength(); i++) {
                if (parent.getElementsByTagName(tagName).item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) parent.getElementsByTagName(tagName).item(i);
                    if (element != null && element.getFirstChild() != null) {
                        return element;
                    } else if (element == null && shouldHave) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "xml null");
                        return null;
                    } else if (shouldHave && element.getFirstChild() == null) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "xml should have nodes");
                        return null;
                    }
                    return null;
                }
            }
        }
        // This is also logged when the parent is non-null but no element with the tag exists.
        Logger.log(LoggingBehavior.ERRORS, TAG, "xml must exist");
        return null;
    }


    /**
     * Extracts the texts of the elements with the specified tag.
     *
     * @param parent  of the node to be examined
     * @param nodeTag the tag for the element we want to examine
     * @return the non-empty texts of the matching elements, or null if there are none
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList getTextsByTag(Element parent, String nodeTag, boolean required) {
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagName(nodeTag);
            // When required and nothing matches, this logs and returns null.
            if (nodes.getLength() <= 0 && required) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "node should exist[" + nodeTag + "]");
                return null;
            } else if (nodes == null) {
                return null;

            }
            ArrayList<String> texts = getTextList(nodes);

            if (texts.size() == 0 && required) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "should have at least one[" + nodeTag + "]");
                return null;
            } else if (texts.size() > 0) {
                return texts;
            }

        } else {
            Logger.log(LoggingBehavior.ERRORS, TAG, "xml is null");
            return null;
        }

        // When not required and no text is found, the result is null rather than an empty list.
        return null;
    }
    /**
     * Get the first element from the first matching tag with that name.
     *
     * @param parent     the element to search in for matching elements
     * @param tagName the tag name we want to find
     * @return the desired node matching the input tag name
     */
    public static Element findElementByTag(Element parent, String tagName) {
        return findElement(parent, tagName, false);
    }
}
