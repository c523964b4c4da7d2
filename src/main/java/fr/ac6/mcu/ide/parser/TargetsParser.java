/*
 * Reads a targets XML file into lists of Family, Mcu and Board objects, and writes a single board
 * back in the same format. parse loads the whole file as a DOM, walks the root's direct children
 * and builds one model object per recognised element, skipping the others. Single values come from
 * value, which takes the trimmed text of the first child with that name, and lists come from
 * listItems, which merges the items of every list element with that name. The three result lists
 * are instance state: parse fills them and the getters hand them out, so parse must run before the
 * getters are read. createBoard is static and works without an instance.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a targets file: a "targets" root holding family, mcu and board elements, each with an id
 * attribute and one child element per value (names declared by the model classes); the lists
 * (memories, firmwares, CDefines) hold memory, firmware and CDefine elements.
 */
public class TargetsParser {

	public static final String ROOT_ELEMENT = "targets"; //$NON-NLS-1$

	/**
	 * Only read by parse; the file is not opened or checked until then.
	 */
	private String path;
	/**
	 * Filled by parse in document order and never cleared, so calling parse twice adds every
	 * target a second time.
	 */
	private ArrayList<Family> listFamilies = new ArrayList<Family>();
	private ArrayList<Mcu> listMcus = new ArrayList<Mcu>();
	private ArrayList<Board> listBoards = new ArrayList<Board>();

	public TargetsParser(String path) {
		this.path = path;
	}

	/**
	 * True when the file is an xml file whose root element is a targets one
	 */
	public static boolean isTargetFile(String path) throws ParserConfigurationException, SAXException, IOException {
		// The extension check ignores case ("Board.XML" passes) and runs first, so non-xml files
		// are never parsed; an xml file that is not well formed throws instead of returning false.
		if (!path.toLowerCase().endsWith(".xml")) { //$NON-NLS-1$
			return false;
		}
		// The root name must match exactly, so a root named "Targets" is rejected.
		return read(new File(path)).getDocumentElement().getNodeName().equals(ROOT_ELEMENT);
	}

	private static Document read(File file) throws ParserConfigurationException, SAXException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public void parse() throws IOException, ParserConfigurationException, SAXException {
		Element root = read(new File(path)).getDocumentElement();
		// Checked before any child is read, so a wrong file throws and leaves the lists unchanged.
		if (!root.getNodeName().equals(ROOT_ELEMENT)) {
			throw new SAXException("Not a targets file: " + path); //$NON-NLS-1$
		}
		// Only direct children of the root are visited, and elements with other names are ignored
		// silently.
		for (Element e : children(root, null)) {
			if (e.getNodeName().equals(Family.ELEMENT_NAME)) {
				// A DOM getAttribute returns an empty string for a missing attribute, so an
				// element without an id gets "" rather than null.
				Family family = new Family(e.getAttribute(Family.ELEMENT_ATTR));
				family.setName(value(e, Family.NAME));
				// The family id is set only when its child is present; the mcu and board setters
				// below receive null for any missing child.
				if (value(e, Family.FAMILY_ID) != null) {
					family.setFamilyId(value(e, Family.FAMILY_ID));
				}
				// A missing list element gives an empty list here, never null.
				family.setListFirmwares(parseFirmwares(e, Family.FIRMWARES));
				family.setListCDefines(parseCDefines(e, Family.CDEFINES));
				listFamilies.add(family);
			} else if (e.getNodeName().equals(Mcu.ELEMENT_NAME)) {
				Mcu mcu = new Mcu(e.getAttribute(Mcu.ELEMENT_ATTR));
				mcu.setName(value(e, Mcu.NAME));
				mcu.setDieId(value(e, Mcu.DIE_ID));
				mcu.setCore(value(e, Mcu.CORE));
				mcu.setFpu(value(e, Mcu.FPU));
				mcu.setFamilyId(value(e, Mcu.FAMILY_ID));
				mcu.setPackage(value(e, Mcu.PACKAGE));
				mcu.setListMemories(parseMemories(e, Mcu.MEMORIES));
				mcu.setListFirmwares(parseFirmwares(e, Mcu.FIRMWARES));
				mcu.setListCDefines(parseCDefines(e, Mcu.CDEFINES));
				listMcus.add(mcu);
			} else if (e.getNodeName().equals(Board.ELEMENT_NAME)) {
				Board board = new Board(e.getAttribute(Board.ELEMENT_ATTR));
				board.setName(value(e, Board.NAME));
				board.setMcuId(value(e, Board.MCU_ID));
				board.setDbgIF(value(e, Board.DBG_IF));
				board.setDbgDEV(value(e, Board.DBG_DEV));
				board.setListMemories(parseMemories(e, Board.MEMORIES));
				board.setListFirmwares(parseFirmwares(e, Board.FIRMWARES));
				board.setListCDefines(parseCDefines(e, Board.CDEFINES));
				listBoards.add(board);
			}
		}
	}

	/**
	 * Child elements of the given element, all or only those with the given name
	 */
	private static ArrayList<Element> children(Element element, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		// Walks siblings instead of using getElementsByTagName, which would also return deeper
		// descendants. With that call, the CDefines nested inside a firmware would be taken as the
		// owner's own.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// A null name keeps every element child; text and comment nodes are always skipped.
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * Trimmed text of the named child element, or null when there is none
	 */
	private static String value(Element element, String name) {
		ArrayList<Element> list = children(element, name);
		// Only the first matching child is used and later duplicates are ignored; an empty element
		// gives "" rather than null.
		return list.isEmpty() ? null : list.get(0).getTextContent().trim();
	}

	private static ArrayList<Element> listItems(Element element, String listName, String itemName) {
		ArrayList<Element> items = new ArrayList<Element>();
		for (Element list : children(element, listName)) {
			// Items of other names inside a list element are skipped.
			items.addAll(children(list, itemName));
		}
		return items;
	}

	private static ArrayList<Memory> parseMemories(Element element, String listName) {
		ArrayList<Memory> list = new ArrayList<Memory>();
		for (Element e : listItems(element, listName, Memory.ELEMENT_NAME)) {
			// Memories take their values from attributes, unlike families, mcus and boards, so a
			// missing attribute becomes "".
			list.add(new Memory(e.getAttribute(Memory.NAME), e.getAttribute(Memory.TYPE), e.getAttribute(Memory.SIZE), e.getAttribute(Memory.ADDRESS)));
		}
		return list;
	}

	private static ArrayList<CDefine> parseCDefines(Element element, String listName) {
		ArrayList<CDefine> list = new ArrayList<CDefine>();
		for (Element e : listItems(element, listName, CDefine.ELEMENT_NAME)) {
			list.add(new CDefine(e.getAttribute(CDefine.NAME), e.getAttribute(CDefine.VALUE)));
		}
		return list;
	}

	private static ArrayList<Firmware> parseFirmwares(Element element, String listName) {
		ArrayList<Firmware> list = new ArrayList<Firmware>();
		for (Element e : listItems(element, listName, Firmware.ELEMENT_NAME)) {
			// Firmware values come from child elements, and its CDefines list is looked up inside
			// the firmware element itself.
			Firmware firmware = new Firmware(value(e, Firmware.NAME), Firmware.Type.fromString(value(e, Firmware.TYPE)));
			firmware.setUrl(value(e, Firmware.URL));
			firmware.setPatch(value(e, Firmware.PATCH));
			firmware.setListCDefines(parseCDefines(e, Firmware.CDEFINES));
			list.add(firmware);
		}
		return list;
	}

	/**
	 * The getters return the parser's own lists, so a caller's changes show up in later reads.
	 */
	public ArrayList<Family> getListFamilies() {
		return listFamilies;
	}

	public ArrayList<Mcu> getListMcus() {
		return listMcus;
	}

	public ArrayList<Board> getListBoards() {
		return listBoards;
	}

	/**
	 * Writes the board (id, name, MCU, debug device and interface) alone in a targets file named
	 * after its id ("&lt;id&gt;.xml") in the given directory, created when missing
	 */
	public static void createBoard(Board board, String directory) throws ParserConfigurationException, TransformerException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(ROOT_ELEMENT);
		doc.appendChild(root);
		Element e = doc.createElement(Board.ELEMENT_NAME);
		// The id is written as an attribute, which is where parse reads it back.
		e.setAttribute(Board.ELEMENT_ATTR, board.getId());
		root.appendChild(e);
		// Only these four values are written; memories, firmwares and CDefines are not, so reading
		// the file back gives empty lists for them.
		addValue(e, Board.NAME, board.getName());
		addValue(e, Board.MCU_ID, board.getMcuId());
		addValue(e, Board.DBG_IF, board.getDbgIF());
		addValue(e, Board.DBG_DEV, board.getDbgDEV());

		// mkdirs also creates missing parent folders and has no effect when the directory already
		// exists.
		new File(directory).mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Indenting puts each element on its own line.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		transformer.transform(new DOMSource(doc), new StreamResult(new File(directory, board.getId() + ".xml"))); //$NON-NLS-1$
	}

	/**
	 * Appends a child element holding the value; a null value is left out, so it reads back null
	 */
	private static void addValue(Element parent, String name, String value) {
		if (value != null) {
			// The child is created by the parent's own document because a DOM node can only be
			// appended within the document that created it.
			Element child = parent.getOwnerDocument().createElement(name);
			child.setTextContent(value);
			parent.appendChild(child);
		}
	}
}
