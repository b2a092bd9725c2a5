/*
 * Keeps the forum settings as a parsed DOM split into nine sections addressed by the int
 * constants. MISC comes from AppContext's config.xml, and the rest come from setting.xml or, if it
 * is absent, setting_default.xml. loadForumSetting must run after AppContext has its web root and
 * misc config, and before any getter or setter, since sections is null until then. Derived values
 * such as the forum name, censor words, styles and IP lists are cached in fields. setOptions and
 * setValues edit the DOM, refresh the affected cache and write the whole document to setting.xml.
 */
package com.alvero.ejmb.common;

import com.alvero.common.util.MyLogger;
import com.alvero.common.util.XMLUtils;
import com.alvero.ejmb.data.OptionVO;
import com.alvero.ejmb.util.PageUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BoardSetting {
	
	private static Logger logger = MyLogger.getLogger(BoardSetting.class.getName()); 

	private static BoardSetting instance = null;
	
	public static final int MISC = 0;
	public static final int BASEINFO = 1;
	public static final int ACCESS = 2;
	public static final int DISPLAY = 3;
	public static final int SEO = 4;
	public static final int FUNCTIONS = 5;
	public static final int CREDITS = 6;
	public static final int CENSOR = 7;
	public static final int STYLES = 8;
	
	private AppContext appContext = AppContext.getInstance();
	
	private String emptyValue = "";
	
	private Element settingRoot = null;
	private Element sections[] = null;
	
	private String forumName = null;
	private String adminMailAddr = null;
	private OptionVO censorWords[] = null;
	private OptionVO styles[] = null;
	private String bannedIPs[] = null;
	private String allowedIPs[] = null;
	private String allowedAdminIPs[] = null;
	
	private String defaultStyle = null;
	
	/**
	 * Comma-terminated list of enabled style names, such as "1_default,1_blue,", rebuilt by
	 * loadStyles and read by isExistedStyle.
	 */
	private StringBuilder styleNames = new StringBuilder();
	
	protected BoardSetting() {
	}
	
	public static BoardSetting getInstance() {
		if (instance == null) {
			instance = new BoardSetting();
		}
		return instance;
	}
	
	public void loadForumSetting() throws Exception {
		
		File settingFile = new File(appContext.getRealPath() + "WEB-INF/conf/setting.xml");
		// Once saveForumSetting has written setting.xml, it takes precedence over the defaults on
		// the next load.
		if (settingFile.exists()) {
			settingRoot = XMLUtils.loadXMLFile(settingFile);
		}
		else {
			settingRoot = XMLUtils.loadXMLFile(new File(appContext.getRealPath() +
				"WEB-INF/conf/setting_default.xml"));
		}
		
		// Nine slots, one for each constant from MISC (0) to STYLES (8).
		sections = new Element[9];
		sections[MISC] = appContext.getMiscConfig();
		sections[BASEINFO] = XMLUtils.getSubElement(settingRoot, "baseinfo");
		sections[ACCESS] = XMLUtils.getSubElement(settingRoot, "access");
		sections[DISPLAY] = XMLUtils.getSubElement(settingRoot, "display");
		sections[SEO] = XMLUtils.getSubElement(settingRoot, "seo");
		sections[FUNCTIONS] = XMLUtils.getSubElement(settingRoot, "functions");
		sections[CREDITS] = XMLUtils.getSubElement(settingRoot, "credits");
		sections[CENSOR] = XMLUtils.getSubElement(settingRoot, "censor");
		sections[STYLES] = XMLUtils.getSubElement(settingRoot, "styles");
		
		forumName = getString(BASEINFO, "website") + "_留言板";
		defaultStyle = getString(DISPLAY, "defaultStyle");
		adminMailAddr = getString(BASEINFO, "adminMailAddr");
		
		censorWords = parseOptions(CENSOR);
		loadStyles();
		loadIpLists();
	}
	
	public void saveForumSetting() throws Exception {
		try {
			Document doc = settingRoot.getOwnerDocument();
			XMLUtils.saveXMLDocToFile(doc, appContext.getRealPath() +
				"WEB-INF/conf/setting.xml");
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}
	}
	
	public Element getMailConfig() {
		return sections[BASEINFO];
	}
	
	public String getAdminMailAddr() {
		return adminMailAddr;
	}
	
	public String getForumName() {
		return forumName;
	}
	
	public String getDefaultStyle() {
		return defaultStyle;
	}
	
	public OptionVO[] getCensorWords() {
		return censorWords;
	}
	
	public OptionVO[] getStyles() {
		return styles;
	}
	
	public String[] getBannedIPs() {
		return bannedIPs;
	}
	
	public String[] getAllowedIPs() {
		return allowedIPs;
	}
	
	public String[] getAllowedAdminIPs() {
		return allowedAdminIPs;
	}
	
	/**
	 * The name must include its flag prefix: with styleNames "1_default,1_blue,", the name
	 * "1_blue" matches while "blue" does not.
	 */
	public boolean isExistedStyle(String name) {
		// The joined list is "a,b,", so a leading comma lets ",name," match whole names only.
		if (("," + styleNames).indexOf("," + name + ",") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void loadStyles() throws Exception  {
		
		File stylesDir = new File(appContext.getRealPath() + "styles");
		// A missing styles directory aborts the load and, when called from setOptions, the save as
		// well.
		if (!stylesDir.isDirectory()) {
			throw new Exception("Styles directory does not exist!");
		}
		
		OptionVO configuredStyles[] = parseOptions(STYLES);
		
		String files[] = stylesDir.list();
		OptionVO displayStyles[] = null;
		
		//保證預設的Style放在陣列的最前面
		for (int i = 0; i < files.length; i++) {
			// Swaps the first entry named default, ignoring case, into slot 0; the other entries
			// keep the order that list returned, apart from the one swapped out.
			if (files[i].equalsIgnoreCase("default")) {
				if (i != 0) {
					String firstFile = files[0];
					files[0] = files[i];
					files[i] = firstFile;
				}
				break;
			}
		}
		
		// Cleared first so that repeated loads from setOptions do not append names twice.
		styleNames.setLength(0);
		displayStyles = new OptionVO[files.length];
		for (int i = 0; i < files.length; i++) {
			
			displayStyles[i] = new OptionVO();
			// A folder with no configured line is enabled (the "1_" prefix) and shows its folder
			// name.
			displayStyles[i].name = "1_" + files[i];
			displayStyles[i].value = files[i];
			
			for (int k = 0; k < configuredStyles.length; k++) {
				// Matches by suffix, so the configured line "0_blue=Blue Sky" for folder blue
				// gives name "0_blue" and value "Blue Sky". The first matching line wins, and an
				// empty value keeps the folder name.
				if (configuredStyles[k].name.endsWith("_" + files[i])) {
					displayStyles[i].name = configuredStyles[k].name;
					if (configuredStyles[k].value != null && configuredStyles[k].value.trim().length() > 0) {
						displayStyles[i].value = configuredStyles[k].value;
					}
					break;
				}
			}
			
			// Only names starting with '1' count as existing styles, so "0_blue" above is left
			// out.
			if (displayStyles[i].name.charAt(0) == '1') {
				styleNames.append(displayStyles[i].name).append(',');
			}
		}
		
		styles = displayStyles;
	}
	
	private OptionVO[] parseOptions(int sectionPos) {
		
		// Each line becomes one option, split at its first '=': "a=b=c\r\nd" gives name a with
		// value "b=c", and name d with a null value. Empty text still gives one option with an
		// empty name.
		String text = sections[sectionPos].getTextContent().trim().replace("\r", ""); 
		String lines[] = text.split("\n");
		
		OptionVO optionArr[] = new OptionVO[lines.length];
		
		int splitPos = 0;
		for (int i = 0; i < lines.length; i++) {
			optionArr[i] = new OptionVO();
			splitPos = lines[i].indexOf('=');
			if (splitPos >= 0) {
				optionArr[i].name = lines[i].substring(0, splitPos).trim();
				optionArr[i].value = lines[i].substring(splitPos + 1).trim();
			}
			else {
				optionArr[i].name = lines[i].trim();
			}
		}
		
		return optionArr;
	}
	
	private void loadIpLists() {
		
		// One address per line; an empty setting gives an array holding one empty string.
		bannedIPs = getString(ACCESS, "ipBanned").replace("\r", "").split("\n");
		allowedIPs = getString(ACCESS, "ipAllowed").replace("\r", "").split("\n");
		allowedAdminIPs = getString(ACCESS, "ipAdminAllowed").replace("\r", "").split("\n");
	}
	
	public String getString(int sectionPos, String keyName, String defaultValue) {
		
		// Blank or whitespace-only text, including a key just created by getSubElement, returns
		// defaultValue; other text comes back untrimmed.
		Element elem = XMLUtils.getSubElement(sections[sectionPos], keyName);
		String value = elem.getTextContent();
		if (value == null || value.trim().length() == 0) {
			value = defaultValue;
		}
		return value;
	}
	
	public String getString(int sectionPos, String keyName) {
		
		Element elem = XMLUtils.getSubElement(sections[sectionPos], keyName);
		String value = elem.getTextContent();
		if (value == null || value.trim().length() == 0) {
			// Falls back to the element's default attribute; DOM getAttribute gives an empty
			// string when the attribute is absent, so the result is then empty.
			String defaultValue = elem.getAttribute("default");
			if (defaultValue != null) {
				value = defaultValue;
			}
		}
		if (value == null) {
			value = emptyValue;
		}
		
		return value;
	}
	
	public String getHTMLStr(int sectionPos, String keyName, String defaultValue) {
		
		// Escapes double quotes as &quot;, drops CR and turns each LF into a literal backslash-n,
		// so multi-line text stays on one line inside a double-quoted value.
		return getString(sectionPos, keyName, defaultValue)
			.replace("\"", "&quot;")
			.replace("\r", "")
			.replace("\n", "\\n");
	}
	
	public String getHTMLStr(int sectionPos, String keyName) {
		
		return getString(sectionPos, keyName)
			.replace("\"", "&quot;")
			.replace("\r", "")
			.replace("\n", "\\n");
	}
	
	public int getInt(int sectionPos, String keyName, int defaultValue) {
		
		int value = 0;
		Element elem = XMLUtils.getSubElement(sections[sectionPos], keyName);
		String valStr = elem.getTextContent();
		if (valStr == null || valStr.trim().length() == 0) {
			value = defaultValue;
		}
		else {
			// The text is parsed as it is, so it must be a bare integer; surrounding spaces make
			// parseInt throw.
			value = Integer.parseInt(valStr);
		}
		
		return value;
	}
	
	public int getInt(int sectionPos, String keyName) {
		
		int value = 0;
		Element elem = XMLUtils.getSubElement(sections[sectionPos], keyName);
		String valStr = elem.getTextContent();
		if (valStr == null || valStr.trim().length() == 0) {
			String defaultValue = elem.getAttribute("default");
			// With no text and no default attribute, the result stays 0.
			if (defaultValue != null && defaultValue.length() > 0) {
				value = Integer.parseInt(defaultValue);
			}
		}
		else {
			value = Integer.parseInt(valStr);
		}
		
		return value;
	}
	
	public void setOptions(int sectionPos, String optionsText) throws Exception {
		
		// Replaces the whole section text. For CENSOR and STYLES the cache is rebuilt before
		// saving, and if loadStyles throws, the DOM change stays unsaved.
		sections[sectionPos].setTextContent(optionsText);
		
		if (sectionPos == CENSOR) {
			censorWords = parseOptions(CENSOR);
		}
		else if (sectionPos == STYLES) {
			loadStyles();
		}
		
		saveForumSetting();
	}
	
	public void setValues(String sectionName, HttpServletRequest request) throws Exception {
		
		int sectionPos = -1;
		// The search starts at BASEINFO, so the MISC section cannot be edited here; an unknown
		// name leaves sectionPos at -1 and changes nothing.
		for (int i = BASEINFO; i < sections.length; i++) {
			if (sections[i].getNodeName().equalsIgnoreCase(sectionName)) {
				sectionPos = i;
				break;
			}
		}
		
		if (sectionPos > 0) {
			Enumeration names = request.getParameterNames();
			
			String name = null;
			String val = null;
			String vals[] = null;
			
			Element elem = null;
			
			while (names.hasMoreElements()) {
				name = (String)names.nextElement();
				val = PageUtils.getParam(request, name);
				// Strips the 5-character "[chk]" prefix and joins all values with commas:
				// [chk]days sent with mon and wed stores "mon,wed" in element days.
				if (name.startsWith("[chk]")) {
					vals = request.getParameterValues(name);
					val = "";
					for (int j = 0; j < vals.length; j++) {
						val = val + "," + vals[j];
					}
					if (val.length() > 0) {
						val = val.substring(1);
					}
					elem = XMLUtils.getSubElement(sections[sectionPos], name.substring(5));
				}
				else {
					if (name.equalsIgnoreCase("act") || name.equalsIgnoreCase("submit")) {
						continue;
					}
					elem = XMLUtils.getSubElement(sections[sectionPos], name);
					// An empty mail password keeps the stored one, though the element was already
					// created above if it was missing.
					if (sectionPos == BASEINFO && name.equals("sysMailPasswd") && val.length() == 0) {
						continue;
					}
				}
				
				val = applyLimits(val, elem);
				
				elem.setTextContent(val);
			}
			
			if (sectionPos == BASEINFO) {
				forumName = getString(BASEINFO, "website") + "_留言板";
				adminMailAddr = getString(BASEINFO, "adminMailAddr");
			}
			else if (sectionPos == DISPLAY) {
				defaultStyle = getString(DISPLAY, "defaultStyle");
			}
			else if (sectionPos == ACCESS) {
				loadIpLists();
			}
			
			saveForumSetting();
		}
		
	}
	
	// 依元素的min/max屬性限制數值範圍
	private static String applyLimits(String val, Element elem) throws Exception {
		
		String maxVal = null;
		String minVal = null;
		
		// 有min/max限制而值非整數（如空白）時保留原值
		if (elem.getAttribute("min").length() > 0 || elem.getAttribute("max").length() > 0) {
			// When min or max is set and the value, with any '+' removed, is not an integer, the
			// stored text is returned unchanged.
			try {
				Integer.parseInt(val.replace("+", ""));
			}
			catch (NumberFormatException e) {
				return elem.getTextContent();
			}
		}
		
		// Out-of-range values are replaced by the limit string itself: with min 1 and max 100, "0"
		// becomes "1", "250" becomes "100" and "+5" becomes "5".
		minVal = elem.getAttribute("min");
		if (minVal != null && minVal.length() > 0) {
			val = val.replace("+", "");
			int min = Integer.parseInt(minVal.replace("+", ""));
			int intVal = Integer.parseInt(val);
			if (intVal < min) {
				val = minVal;
			}
		}
		
		maxVal = elem.getAttribute("max");
		if (maxVal != null && maxVal.length() > 0) {
			val = val.replace("+", "");
			int max = Integer.parseInt(maxVal.replace("+", ""));
			int intVal = Integer.parseInt(val);
			if (intVal > max) {
				val = maxVal;
			}
		}
		
		return val;
	}
	
}
