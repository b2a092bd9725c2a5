/*
 * Static helpers that parse XML from a path, a File or a string into its root element, write a
 * whole Document back to a file, and fetch a named child element. All parsing goes through one
 * shared factory, which the static block sets not to resolve external entities or load external
 * DTDs; each call gets a fresh DocumentBuilder. Saving reuses one lazily built Transformer.
 */
package com.alvero.common.util;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 此類提供對XML文件的基本處理。
 * 
 * 註：此類不實現對XML文件中相同級別的多個TAG
 * 處理的方式。
 */
public class XMLUtils {
	
	private static DocumentBuilderFactory documentBuilderFactory =
		DocumentBuilderFactory.newInstance();
	
	// 不解析外部實體
	static {
		try {
			// setFeature throws on the first unsupported feature, so any feature after it in this
			// block is left at its default; keep that in mind when reordering these lines.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException ex) {
			// 解析器不支援時沿用預設設定
		}
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
	}
	
	private static TransformerFactory transformerFactory =
		TransformerFactory.newInstance();
	
	/**
	 * Created on the first save and then reused by every later save.
	 */
	private static Transformer transformer = null;
	
	/**
	 * 取得相對路徑對應的XML根元素。
	 * 
	 * @param relativePath 相對路徑地址
	 * @return XML根元素
	 * @throw Exception XML解析出錯
	 */
	public static Element loadXMLFile(String relativePath) throws Exception {
		
		File file = new File(relativePath);
		return loadXMLFile(file);
	}
	
	/**
	 * 取得文件對應的XML根元素。
	 * 
	 * @param file 文件
	 * @return XML根元素
	 * @throw Exception XML解析出錯
	 */
	public static Element loadXMLFile(File file) throws Exception {
		
		// A new builder per call keeps parses independent; only the configured factory is shared.
		DocumentBuilder docBuilder =
			documentBuilderFactory.newDocumentBuilder();
		
		Document doc = docBuilder.parse(file);
		return doc.getDocumentElement();
	}
	
	/**
	 * 將字符串解析為XML根元素
	 * 
	 * @param str XML字符串
	 * @param encoding XML字符串的編碼
	 * @return XML根元素
	 * @throw Exception XML解析出錯
	 */
	public static Element parseXMLStr(String str, String encoding) throws Exception {
		
		StringReader reader = null;
		try {
			reader = new StringReader(str);
			InputSource source = new InputSource(reader);
			source.setEncoding(encoding);
			
			DocumentBuilder docBuilder =
				documentBuilderFactory.newDocumentBuilder();
			
			Document doc = docBuilder.parse(source);
			return doc.getDocumentElement();
		}
		finally {
			// Runs after a successful parse and after a parse error alike.
			reader.close();
		}
	}
	
	public static void saveXMLDocToFile(Document doc, String relativePath) throws Exception {
		
		saveXMLDocToFile(doc, new File(relativePath));
	}
	
	public static void saveXMLDocToFile(Document doc, File xmlFile) throws Exception {
		
		if (transformer == null) {
			transformer = transformerFactory.newTransformer();
		}
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(xmlFile);
		transformer.transform(source, result);
	}
	
	/**
	 * 取得父元素下的一個子元素。
	 * 
	 * 註：如有多個同名子元素時，只取第一個。
	 * 
	 * @param parent 父元素
	 * @param tagName 要取的子元素的搜索TAG
	 * @return 要取的子元素
	 */
	public static Element getSubElement(Element parent, String tagName) {
		
		// getElementsByTagName searches all descendants in document order, so a deeper element
		// with the same tag can be returned when no direct child has it.
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes == null || nodes.getLength() <= 0) {
			// A missing tag is created empty and appended, so a lookup changes the tree and the
			// next save writes the new element.
			Element newElement = parent.getOwnerDocument().createElement(tagName);
			parent.appendChild(newElement);
			return newElement;
		}
		else {
			return (Element)nodes.item(0);
		}
	}

}
