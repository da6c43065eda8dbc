/*
 * Keeps a modules.xml file in a module directory in step with the module jars found there. The
 * constructor parses the file once into a fixed list, which the enabled, disabled and unlisted-jar
 * queries then read; the saving and updating methods rewrite the file from a fresh parse and never
 * touch that list. Writing re-parses with a validating parser, edits the DOM, serializes it with
 * the DOCTYPE kept, and copies the result into the backup directory when one is set. Failures
 * while writing are logged, not thrown.
 */
package so.kernel.core.modules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import so.kernel.core.modules.xml.ModulesHandlerImpl;
import so.kernel.core.modules.xml.ModulesParser;
import so.util.FileUtil;

/** Information about installed modules. The information is gathered
 * from XML file.
 *
 */
public class InstalledModulesInfo {
    private static final String MODULES_FILE = "modules.xml";

    /**
     * Directory holding both modules.xml and the jars; jar names from the file are resolved
     * against it.
     */
    private final File dir;
    /**
     * May be null, in which case no backup copy of modules.xml is made.
     */
    private final File backupDir;
    /**
     * Snapshot taken at construction; later writes to the file do not refresh it.
     */
    private final List<ModulesHandlerImpl.Module> modules;
    
    /**
     * Parser failures are wrapped in IOException so callers handle a single checked exception
     * type.
     */
    InstalledModulesInfo(File dir, File backupDir) throws IOException {
	this.dir = dir;
	this.backupDir = backupDir;
	try {
	    modules = parseXML();
	} catch (SAXException e) {
	    throw new IOException(e.toString(), e);
	} catch (ParserConfigurationException e) {
	    throw new IOException(e.toString(), e);
	}
    }

    /**
     * A missing file yields an empty list, so a fresh directory reports no enabled or disabled
     * modules and every module jar counts as newly installed.
     */
    private List<ModulesHandlerImpl.Module> parseXML() throws IOException, SAXException, ParserConfigurationException {
	File xml = new File(dir, MODULES_FILE);
	if (!xml.exists())
	    return Collections.emptyList();

	ModulesHandlerImpl handler = new ModulesHandlerImpl();
	FileInputStream fis = new FileInputStream(xml);
	ModulesParser.parse(new InputSource(fis), handler);
	fis.close();

	return handler.getModules();
    }

    /**
     * Appends a tab, the element and a newline so each entry sits on its own indented line. The
     * jar attribute stores only the file name, not the path. Returns false and leaves the document
     * untouched when the module has no jar file, which lets callers know whether anything changed.
     */
    private boolean addModule(Document doc, Module module) {
	if (module.getJarFile() != null) {
	    doc.getDocumentElement().appendChild(doc.createTextNode("\t"));
	    Element eModule = doc.createElement("module");
	    eModule.setAttribute("name", module.getModuleNameBase());
	    eModule.setAttribute("enabled", Boolean.toString(module.isEnabled()));
	    eModule.setAttribute("jar", module.getJarFile().getName());
	    doc.getDocumentElement().appendChild(eModule);
	    doc.getDocumentElement().appendChild(doc.createTextNode("\n"));
	    return true;
	}

	return false;
    }

    /** Saves list of newly installed modules.
     */
    void saveNewModules(List<Module> newModules) {
	// Held outside the try so the finally block can close whichever stream is still open; each is
	// set to null after its explicit close to avoid closing it twice.
	InputStream in = null;
	FileOutputStream fos = null;
	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // Validation needs the DOCTYPE, which the resolver below serves when the parser looks it
	    // up.
	    factory.setValidating(true);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    builder.setEntityResolver(new ModulesParser.MyResolver());
	    File xmlFile = new File(dir, MODULES_FILE);
	    // Without an existing file, an empty modules skeleton is parsed instead so the same DOM
	    // path applies.
	    if (xmlFile.exists())
		in = new FileInputStream(xmlFile);
	    else {
		String defaultXml =
		    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		    "<!DOCTYPE modules SYSTEM \"http://strategyobject.com/dtd/modules.dtd\">\n"+
		    "<modules>\n"+
		    "</modules>";
		
		in = new ByteArrayInputStream(defaultXml.getBytes());
	    }

	    Document doc = builder.parse(in);
	    in.close();
	    in = null;

	    // Existing entries are kept and each given module that has a jar file is appended after
	    // them.
	    for (Module module: newModules)
		addModule(doc, module);
	    Source source = new DOMSource(doc);
	    String fpath = xmlFile.getAbsolutePath();
	    // Use forward slashes in the output path
	    if (File.separatorChar!='/')
		fpath = fpath.replace(File.separatorChar, '/');
	    fos = new FileOutputStream(fpath);
	    Result result = new StreamResult(fos);
	    // DOCTYPE_SYSTEM makes the written file carry its DOCTYPE again, so later validating
	    // parses of it succeed.
	    Transformer xformer = TransformerFactory.newInstance().newTransformer();
	    xformer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM,
				      "http://strategyobject.com/dtd/modules.dtd");
	    xformer.transform(source, result);
	    fos.close();
	    fos = null;

	    // Reached only when the write succeeded, since any exception skips to the catches.
	    if (backupDir != null)
		FileUtil.copyFile(xmlFile, new File(backupDir, "modules.xml"));
	} catch (ParserConfigurationException ex) {
	    // Each failure is logged and swallowed, so the caller cannot tell whether the file was
	    // written.
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (FileNotFoundException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (SAXException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (TransformerConfigurationException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (IOException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (TransformerException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} finally {
	    if (fos != null)
		try {
		    fos.close();
		} catch (IOException ex) {
		    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
		}
	    if (in != null)
		try {
		    in.close();
		} catch (IOException ex) {
		    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
    }

    /** Synchronizes the XML file with the given modules: updates the
     * enabled state, removes unknown modules and adds missing ones.
     * The file is written only if something changed.
     */
    void updateXML(Map<String, Module> modulesByName) {
	InputStream in = null;
	FileOutputStream fos = null;
	try {
	    // Tracks whether the DOM differs from the file, so an unchanged file is not rewritten.
	    boolean toSave = false;
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setValidating(true);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    builder.setEntityResolver(new ModulesParser.MyResolver());
	    File xmlFile = new File(dir, MODULES_FILE);
	    if (xmlFile.exists())
		in = new FileInputStream(xmlFile);
	    else {
		String defaultXml =
		    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
		    "<!DOCTYPE modules SYSTEM \"http://strategyobject.com/dtd/modules.dtd\">\n"+
		    "<modules>\n"+
		    "</modules>";
		
		in = new ByteArrayInputStream(defaultXml.getBytes());
		// A missing file must be created even if no entries change, so the skeleton alone is still
		// written.
		toSave = true;
	    }

	    Document doc = builder.parse(in);
	    in.close();
	    in = null;

	    // Phase 1: Remove elements which were not found on the scanning disk
	    List<String> processed = new ArrayList<String>();
	    List<Element> toBeRemoved = new ArrayList<Element>();
	    // The returned NodeList is live, which is why matching elements are only collected here
	    // and removed after the loop; removing them inside the loop would shift indices and skip
	    // entries.
	    NodeList list = doc.getElementsByTagName("module");
	    int index = 0;
	    // item returns null past the end, which ends the loop.
	    for (Node node = list.item(index++); node != null; node = list.item(index++)) {
		Element e = (Element)node;
		String mname = e.getAttribute("name");
		Module m = modulesByName.get(mname);
		if (m == null)
		    toBeRemoved.add(e);
		else {
		    // Any value other than "true", including a missing attribute, reads as false, so a
		    // disabled module with no attribute is left unchanged.
		    boolean b = Boolean.parseBoolean(e.getAttribute("enabled"));
		    if (b != m.isEnabled()) {
			e.setAttribute("enabled", Boolean.toString(m.isEnabled()));
			toSave = true;
		    }
		    processed.add(mname);
		}
	    }

	    // Example: file lists a (enabled) and b, map holds a (disabled) and c; a is set to false
	    // here above, b is removed now, and c is appended in phase 2.
	    for (Element e: toBeRemoved) {
		e.getParentNode().removeChild(e);
		toSave = true;
	    }

	    // Phase 2: Add modules which were found on the scanning disk
	    for (Map.Entry<String, Module> entry: modulesByName.entrySet()) {
		String mname = entry.getKey();
		// Names matched in phase 1 are skipped so an existing entry is never added twice.
		if (!processed.contains(mname)) {
		    Module m = entry.getValue();
		    // Only a real addition marks the file dirty; modules without a jar file add nothing.
		    toSave |= addModule(doc, m);
		}
	    }

	    if (toSave) {
		Source source = new DOMSource(doc);
		String fpath = xmlFile.getAbsolutePath();
		// Use forward slashes in the output path
		if (File.separatorChar!='/')
		    fpath = fpath.replace(File.separatorChar, '/');
		fos = new FileOutputStream(fpath);
		Result result = new StreamResult(fos);
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM,
					  "http://strategyobject.com/dtd/modules.dtd");
		xformer.transform(source, result);
		fos.flush();
		fos.close();
		fos = null;

		// The backup is a copy of the file just written, taken only after a successful save.
		if (backupDir != null)
		    FileUtil.copyFile(xmlFile, new File(backupDir, MODULES_FILE));
	    }
	} catch (ParserConfigurationException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (FileNotFoundException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (SAXException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (TransformerConfigurationException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (IOException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} catch (TransformerException ex) {
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} finally {
	    if (fos != null)
		try {
		    fos.close();
		} catch (IOException ex) {
		    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
		}
	    if (in != null)
		try {
		    in.close();
		} catch (IOException ex) {
		    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
    }

    /** List of enabled modules
     */
    List<File> getEnabledModules() {
	List<File> retval = new ArrayList<File>();
	for (ModulesHandlerImpl.Module item: modules) {
	    if (item.isEnabled()) {
		// Entries store bare jar names, so the path is rebuilt under the module directory.
		retval.add(new File(dir, item.getJar()));
	    }
	}

	return retval;
    }

    /** List of disabled modules
     */
    List<File> getDisabledModules() {
	List<File> retval = new ArrayList<File>();
	for (ModulesHandlerImpl.Module item: modules) {
	    if (!item.isEnabled()) {
		retval.add(new File(dir, item.getJar()));
	    }
	}

	return retval;
    }

    /** List of module jars in the directory which are not listed in modules.xml
     */
    List<File> getNewerInstalledModules() {
	List<File> retval = new ArrayList<File>();
	// Set of listed jar names for constant-time lookups in the scan below.
	Set<String> mods = new HashSet<String>();
	for (ModulesHandlerImpl.Module item: modules)
	    mods.add(item.getJar());

	File[] files = dir.listFiles();
	for (int i=0; i<files.length; i++) {
	    File f = files[i];
	    String name = f.getName();
	    // The cheap name checks run first so only unlisted .jar files are opened. Example: with
	    // x.jar listed, y.jar carrying the attribute and z.txt present, only y.jar is returned.
	    if (name.endsWith(".jar") && !mods.contains(name) && isModule(f))
		retval.add(f);
	}

	return retval;
    }

    private boolean isModule(File f) {
	JarFile jar = null;
	try {
	    // A jar counts as a module only if its manifest's main attributes contain a Module entry,
	    // whatever its value.
	    jar = new JarFile(f);
	    Manifest manifest = jar.getManifest();
	    // getManifest returns null for a jar without a manifest, which is treated as not a
	    // module.
	    if (manifest == null)
		return false;
	    Attributes attr = manifest.getMainAttributes();
	    if (attr.getValue("Module") != null)
		return true;
	} catch (IOException ex) {
	    // An unreadable jar is logged and treated as not a module, so one bad file does not stop
	    // the scan.
	    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
	} finally {
	    if (jar != null)
		try {
		    jar.close();
		} catch (IOException ex) {
		    Logger.getLogger(InstalledModulesInfo.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	return false;
    }
}
