/*
 * Converts a JavaBeans-style object to a DOM element and back using the java.beans XML encoding,
 * with a byte buffer bridging the encoder and the DOM parser in each direction. Checked parser and
 * transformer failures are rethrown as IOException.
 */
package com.c10n.utilities.xml;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SerializeHelper
{
  public static Element serializeToXml(Serializable object) throws IOException
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      XMLEncoder encoder = new XMLEncoder(baos);
      encoder.writeObject(object);
      // Closing writes the end of the document, so the buffer is complete only after this line and
      // must not be read before it.
      encoder.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(bais);
      // The root of the encoder's output is returned, so passing this element back to
      // deserializeFromXml gives the decoder the encoder's whole document.
      return doc.getDocumentElement();
    }
    catch (ParserConfigurationException ex)
    {
      throw new IOException(ex);
    }
    catch (SAXException ex)
    {
      throw new IOException(ex);
    }
  }

  public static <Type extends Object> Type deserializeFromXml(Node node) throws IOException
  {
    try
    {
      DOMSource source = new DOMSource(node);
      // An identity transformer writes the node out unchanged as XML text for the decoder.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      transformer.transform(source, new StreamResult(baos));
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      try (XMLDecoder decoder = new XMLDecoder(bais))
      {
        // Only the first object in the document is read; the cast is unchecked, so a mismatched
        // Type shows up as ClassCastException where the caller stores the result.
        return (Type)decoder.readObject();
      }
    }
    catch (TransformerConfigurationException ex)
    {
      throw new IOException(ex);
    }
    catch (TransformerException ex)
    {
      throw new IOException(ex);
    }
  }
}
