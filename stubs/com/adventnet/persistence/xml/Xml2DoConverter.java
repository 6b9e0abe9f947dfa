// Stand-in for the host's XML to data object converter: each element <TableName COLUMN="value" .../> under the root becomes an added row.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

public class Xml2DoConverter {
	/** The rows of the XML file as rows added to a new data object (values as strings, converted on write). */
	public static DataObject transform(String fileName) throws DataAccessException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			Element root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
			DataObject dataObject = new DataObject();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Row row = new Row(node.getNodeName());
				NamedNodeMap attributes = node.getAttributes();
				for (int a = 0; a < attributes.getLength(); a++) {
					row.set(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
				}
				dataObject.addRow(row);
			}
			return dataObject;
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException("Cannot read " + fileName + ": " + e.getMessage(), e);
		}
	}
}
