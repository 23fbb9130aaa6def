/*
 * The ConfigTreeAdmin service. It asks the service registry for the registered Configurable
 * services on each call, so types that come and go are seen at once. Configurations are written
 * and read in two formats: "xml", one element per node holding its name, with one element per
 * property holding its name, type name and text, then the child nodes' elements; and "bin", Java
 * serialization of the ConfigNode.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the admin service on top of the service registry. Every public method starts from a
 * fresh lookup of the Configurable services. write and read choose the format, and toElement and
 * fromElement turn a node tree into a DOM tree and back, one level per recursive call.
 */
public class ConfigTreeAdminImpl implements ConfigTreeAdmin {

  /**
   * The context used for every registry lookup, so it must stay valid while this service is in
   * use.
   */
  private BundleContext bc;

  public ConfigTreeAdminImpl(BundleContext bc) {
    this.bc = bc;
  }

  /**
   * The registered Configurable services by type, sorted by type name.
   */
  private Map getConfigurables() {
    // The TreeMap keeps the types sorted by name. If two services report the same type, the later
    // one in the reference array replaces the earlier one.
    Map configurables = new TreeMap();
    try {
      // With no filter this returns null when no service is registered, which is why the loop also
      // checks refs for null.
      ServiceReference[] refs = bc.getServiceReferences(Configurable.class.getName(), null);
      for (int i = 0; refs != null && i < refs.length; i++) {
        Configurable c = (Configurable) bc.getService(refs[i]);
        // getService gives null for a service that went away after the lookup; such a service is
        // skipped.
        if (c != null) configurables.put(c.getType(), c);
      }
    } catch (InvalidSyntaxException e) {
      // not thrown: there is no filter
    }
    return configurables;
  }

  public String[] getConfigurableTypes() {
    // Gives an empty array when no service is registered.
    return (String[]) getConfigurables().keySet().toArray(new String[0]);
  }

  public Configurable getConfigurable(String type) {
    // This does a full lookup on each call and gives null for a type with no service.
    return (Configurable) getConfigurables().get(type);
  }

  public Status exportConfig(String type, OutputStream out, String format, String[] path) {
    Configurable c = getConfigurable(type);
    if (c == null) return new Status(false, "Unknown configurable type: " + type);
    // A null path selects the root. A null node means the path does not exist or the configuration
    // was cleared.
    ConfigNode node = c.getConfig(path);
    if (node == null) return new Status(false, "Node not found in " + type);
    try {
      // Write errors, such as an unknown format, become a failed Status carrying the exception's
      // toString instead of propagating.
      write(node, out, format);
      return new Status(true, "Exported: " + node.getName());
    } catch (Exception e) {
      return new Status(false, e.toString());
    }
  }

  public Status importConfig(String type, InputStream in, String format, String[] path) {
    Configurable c = getConfigurable(type);
    if (c == null) return new Status(false, "Unknown configurable type: " + type);
    try {
      ConfigNode node = read(in, format);
      // With a path, the node is added under the node at that path, and MemoryConfigurable's own
      // Status is returned. A Configurable of another class fails the cast, and the catch below
      // reports that as a failed Status.
      if (path != null) return ((MemoryConfigurable) c).setConfig(path, node);
      c.setConfig(node);
      return new Status(true, "Imported: " + type);
    } catch (Exception e) {
      return new Status(false, e.toString());
    }
  }

  /**
   * A cleared configuration gets no entry.
   */
  public void exportZip(ZipOutputStream out, String[] types, String format) throws CftException {
    // One lookup serves the whole archive, so every entry sees the same set of types.
    Map configurables = getConfigurables();
    // Null types means every registered type, in sorted order.
    if (types == null) types = (String[]) configurables.keySet().toArray(new String[0]);
    for (int i = 0; i < types.length; i++) {
      Configurable c = (Configurable) configurables.get(types[i]);
      // An unknown type stops the export. Entries already written stay in the stream.
      if (c == null) throw new CftException("Unknown configurable type: " + types[i]);
      ConfigNode root = c.getConfig(null);
      // A cleared configuration is skipped, so the archive can hold fewer entries than there are
      // types.
      if (root == null) continue;
      try {
        // The entry name is the type plus the format, for example "net.xml", which importZip turns
        // back into "net".
        out.putNextEntry(new ZipEntry(types[i] + "." + format));
        write(root, out, format);
        out.closeEntry();
      } catch (Exception e) {
        throw new CftException("Export of " + types[i] + " failed: " + e);
      }
    }
  }

  /**
   * The type of an entry is its name without the extension.
   */
  public Status[] importZip(final ZipInputStream in, String[] types, String format) {
    // Holds one Status per imported entry, plus one more if reading the archive fails.
    List statuses = new ArrayList();
    List wanted = types == null ? null : Arrays.asList(types);
    // The XML parser closes the stream it reads, which must stay open for the next entry.
    InputStream entry = new FilterInputStream(in) {
      public void close() {}
    };
    try {
      // getNextEntry moves past whatever is left of the previous entry and returns null at the end
      // of the archive.
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        String name = e.getName();
        // The type is cut at the last dot, so "a.b.xml" gives "a.b" and "net" stays "net". The
        // extension is not compared with format.
        String type = name.indexOf('.') == -1 ? name : name.substring(0, name.lastIndexOf('.'));
        // Unwanted entries are skipped. importConfig catches its own exceptions, so an unknown
        // type adds a failed Status and the loop goes on.
        if (wanted == null || wanted.contains(type)) statuses.add(importConfig(type, entry, format, null));
      }
    } catch (Exception e) {
      // Statuses collected before the zip error are kept.
      statuses.add(new Status(false, "Bad zip archive: " + e));
    }
    return (Status[]) statuses.toArray(new Status[statuses.size()]);
  }

  private void write(ConfigNode node, OutputStream out, String format) throws Exception {
    // The format is compared against literals, so a null format reaches the final branch and
    // throws.
    if ("bin".equals(format)) {
      // Flushed, not closed: a zip archive goes on with the next entry.
      ObjectOutputStream oos = new ObjectOutputStream(out);
      oos.writeObject(node);
      oos.flush();
    } else if ("xml".equals(format)) {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(toElement(doc, node));
      Transformer t = TransformerFactory.newInstance().newTransformer();
      // Indentation adds whitespace text between elements, which fromElement skips.
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(doc), new StreamResult(out));
    } else {
      throw new CftException("Unknown format: " + format);
    }
  }

  private ConfigNode read(InputStream in, String format) throws Exception {
    // A stream whose object is not a ConfigNode fails the cast with ClassCastException.
    if ("bin".equals(format)) return (ConfigNode) new ObjectInputStream(in).readObject();
    if ("xml".equals(format)) {
      return fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    }
    throw new CftException("Unknown format: " + format);
  }

  /**
   * Produces a "node" element holding the properties in insertion order, then the child nodes. For
   * example, port=8080 becomes a "property" element with name port, type int and text 8080.
   */
  private Element toElement(Document doc, ConfigNode node) {
    Element e = doc.createElement("node");
    e.setAttribute("name", node.getName());
    for (Iterator it = node.entries().iterator(); it.hasNext();) {
      Map.Entry pe = (Map.Entry) it.next();
      Element p = doc.createElement("property");
      p.setAttribute("name", (String) pe.getKey());
      // The type name comes from the value's class; for example, Integer gives "int" and Double
      // gives "double".
      p.setAttribute("type", ConfigUtils.getObjectFactory(pe.getValue()).getConfigTypeName(pe.getValue()));
      // Stores the value as text, for example 1.5 as "1.5"; the factory's parse reverses this on
      // import.
      p.setTextContent(String.valueOf(pe.getValue()));
      e.appendChild(p);
    }
    for (Iterator it = node.children().iterator(); it.hasNext();) {
      e.appendChild(toElement(doc, (ConfigNode) it.next()));
    }
    return e;
  }

  /**
   * The root element's tag is not checked. Text nodes are skipped, "property" elements become
   * properties, and any other element becomes a child node.
   */
  private ConfigNode fromElement(Element e) throws CftException {
    ConfigNode node = new ConfigNode(e.getAttribute("name"));
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Element c = (Element) n;
      if ("property".equals(c.getTagName())) {
        String type = c.getAttribute("type");
        ObjectFactory f = ConfigUtils.getObjectFactoryByType(type);
        // An unsupported type name throws here. Bad number text throws IllegalArgumentException
        // from parse. importConfig turns both into a failed Status.
        if (f == null) throw new CftException("Unsupported value type: " + type);
        // A duplicate property name keeps the last value read, and addChild replaces a child of
        // the same name.
        node.setProperty(c.getAttribute("name"), f.parse(c.getTextContent(), type));
      } else {
        node.addChild(fromElement(c));
      }
    }
    return node;
  }
}
