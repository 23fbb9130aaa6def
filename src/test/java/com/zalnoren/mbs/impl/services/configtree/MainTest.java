/*
 * Runs the program as Main joins it: a Felix framework with the admin service, the installed
 * commands bundle and the types "net" and "http", and console lines typed into Main.execute.
 */
package com.zalnoren.mbs.impl.services.configtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Each test runs against its own framework, built by Main.start with the types "net" and "http".
 * Console lines go through Main.execute, and the test checks the printed text.
 */
public class MainTest {

  /**
   * Gives each test a fresh directory for the files it exports.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Framework fw;

  @Before
  public void setUp() throws Exception {
    // In the sorted listing, http is number 1 and net is number 2.
    fw = Main.start(new String[] { "net", "http" });
  }

  @After
  public void tearDown() throws Exception {
    fw.stop();
    // A timeout of 0 waits without a limit, so the framework has fully stopped before the next
    // test starts one.
    fw.waitForStop(0);
  }

  /**
   * Sends each line to Main.execute and collects all output in one string. The return value of
   * execute is ignored.
   */
  private String run(String... lines) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush pushes each println into the byte buffer.
    PrintStream out = new PrintStream(bytes, true);
    for (String line : lines) {
      Main.execute(fw.getBundleContext(), line, out);
    }
    return bytes.toString();
  }

  private String file(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  /** net:/ with port (int), child a holding child b. */
  private void fillNet() throws Exception {
    // Ends at net:/ with a holding b, so tests that call this start from the root of net.
    run("cft cn net", "cft set -t int port=8080", "cft cr a", "cft cn a", "cft cr b", "cft cn /");
  }

  @Test
  public void bundleStartRegistersCommandsAndStopUnregistersThem() throws Exception {
    BundleContext bc = fw.getBundleContext();
    // Finds the commands bundle's service by its group property.
    ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), "(group=cft)");
    assertEquals("ConfigTree commands", refs[0].getProperty("description"));
    // Stopping the commands bundle unregisters its service, so the lookup gives null and the
    // console no longer knows the group.
    refs[0].getBundle().stop();
    assertNull(bc.getServiceReferences(PluggableCommands.class.getName(), null));
    assertEquals("Unknown command group: cft\n", run("cft ls"));
  }

  @Test
  public void helpShowsGroupAndElevenCommands() throws Exception {
    String out = run("help");
    assertTrue(out.startsWith("cft - ConfigTree commands\n"));
    assertTrue(out.contains("  importConfig, im ") && out.contains("      [-t TYPE] "));
    // Each command line of the help starts with two spaces and a non-space, while parameter lines
    // start with six spaces. The split yields one more piece than there are matches, hence the
    // minus one.
    assertEquals(11, out.split("\n  \\S").length - 1);
  }

  @Test
  public void listShowsTypesPropertiesAndChildren() throws Exception {
    // At the top level, types are numbered in sorted order.
    assertTrue(run("cft ls").contains("1   http\n2   net\n"));
    fillNet();
    String out = run("cft ls");
    assertTrue(out.startsWith("net:/\n") && out.contains("port (int) = 8080\n"));
    // Children come last in the listing, numbered from 1.
    assertTrue(out.endsWith("1   a\n"));
    // At the top level, number 1 selects http, which is still empty, so the listing ends in none.
    assertTrue(run("cft cn ..", "cft ls 1").endsWith(" none\n"));
  }

  @Test
  public void treeShowsNodeOrChild() throws Exception {
    fillNet();
    // Properties are marked "- " and children "+ ", with two more spaces of indent per level.
    assertTrue(run("cft t").contains("+ net\n  - port (int) = 8080\n  + a\n    + b\n"));
    assertTrue(run("cft tree a").contains("+ a\n  + b\n"));
  }

  @Test
  public void pwdPrintsLocation() throws Exception {
    fillNet();
    run("cft cn ..");
    // At the top level, the location is just "/".
    assertEquals("/\n", run("cft pwd"));
    run("cft cn net:/a/b", "cft cn ..", "cft cn b");
    // pwn prints the location the same way as pwd.
    assertEquals("net:/a/b\n", run("cft pwn"));
  }

  @Test
  public void cnTakesNamesNumbersAndPaths() throws Exception {
    fillNet();
    // From net:/, .. goes to the top level. There, 2 selects net, then 1 selects child a. "."
    // stays put, /a/b is a path inside the current type, and http:/ switches type.
    assertEquals("/\n", run("cft cn .."));
    assertEquals("net:/\n", run("cft cn 2"));
    assertEquals("net:/a\n", run("cft cn 1"));
    assertEquals("net:/a\n", run("cft cn ."));
    assertEquals("net:/a/b\n", run("cft cn /a/b"));
    assertEquals("http:/\n", run("cft cn http:/"));
  }

  @Test
  public void badCnKeepsLocation() throws Exception {
    fillNet();
    run("cft cn a");
    // A failed cn prints an error, not a new location.
    assertFalse(run("cft cn zz").startsWith("net:"));
    assertFalse(run("cft cn zz:/a").startsWith("net:"));
    assertEquals("net:/a\n", run("cft pwd"));
    // A failed move into another type leaves net:/a selected, so the child is created there.
    assertTrue(run("cft cn http:/zz", "cft cr c").endsWith("OK: Node c is set in net:/a\n"));
    run("cft cn /", "cft cn ..");
    // At the top level, .. fails.
    assertFalse(run("cft cn ..").startsWith("/"));
    assertEquals("/\n", run("cft pwd"));
  }

  @Test
  public void createAddsChild() throws Exception {
    assertEquals("net:/\nOK: Node a is set in net:/\n", run("cft cn net", "cft cr a"));
    assertTrue(run("cft ls").endsWith("1   a\n"));
  }

  @Test
  public void removeDeletesChild() throws Exception {
    run("cft cn net", "cft cr a", "cft cr b");
    // Number 1 is child a, so b is left.
    assertTrue(run("cft rm 1").startsWith("Removed: "));
    assertTrue(run("cft ls").endsWith("1   b\n"));
  }

  @Test
  public void removeAtRootClearsType() throws Exception {
    fillNet();
    // rm at the top level clears the whole configuration of the type.
    assertEquals("/\nRemoved: net\n", run("cft cn ..", "cft rm net"));
    // After the clear, no type is selected any more.
    assertTrue(run("cft cr x").startsWith("Config type is not selected!"));
    // The cleared type has no root, so its listing is empty.
    assertTrue(run("cft cn net", "cft ls").endsWith(" none\n"));
    // At the root of a cleared configuration, a new empty root is made before the child is added.
    assertEquals("OK: Node x is set in net:/\n", run("cft cr x"));
  }

  @Test
  public void setPrintsChangesAndRemovesProperty() throws Exception {
    run("cft cn net");
    assertEquals("port (int) = 8080\n", run("cft set -t int port=8080"));
    // Without -t, the existing property keeps its int type.
    assertEquals("port (int) = 9090\n", run("cft set port=9090"));
    // -t replaces the type as well as the value.
    assertEquals("port (long) = 1\n", run("cft set -t long port=1"));
    // -r removes the property, and set with only a name prints its value.
    assertEquals("port = null\n", run("cft set -r port", "cft set port"));
  }

  @Test
  public void setRefusesMissingTypeAndBadValue() throws Exception {
    assertTrue(run("cft set -t int port=1").startsWith("Config type is not selected!"));
    run("cft cn net");
    // A new property needs -t.
    assertTrue(run("cft set name=x").startsWith("Property type is not specified!"));
    assertTrue(run("cft set -t int port=abc").startsWith("Invalid int value: abc"));
    // The failed set leaves no property behind.
    assertEquals("port = null\n", run("cft set port"));
  }

  @Test
  public void exportWritesXmlOrBinary() throws Exception {
    fillNet();
    assertTrue(run("cft ex " + file("n.xml")).startsWith("The file: "));
    // -b selects the binary format. The ".bin" name alone also gives binary, as the checks below
    // show.
    run("cft ex -b " + file("n.dat"), "cft ex " + file("n.bin"));
    assertTrue(new String(readBytes(file("n.xml"))).startsWith("<?xml"));
    // Java object serialization streams begin with the byte 0xAC.
    assertEquals((byte) 0xAC, readBytes(file("n.dat"))[0]);
    assertEquals((byte) 0xAC, readBytes(file("n.bin"))[0]);
  }

  private static byte[] readBytes(String name) throws Exception {
    FileInputStream in = new FileInputStream(name);
    try {
      return in.readAllBytes();
    } finally {
      in.close();
    }
  }

  @Test
  public void importAddsChildOrReplacesType() throws Exception {
    fillNet();
    run("cft ex " + file("n.xml"));
    // Without -t, the file is imported as a child of the selected node.
    assertTrue(run("cft cn a", "cft im " + file("n.xml")).contains(" is imported into net:/a"));
    assertTrue(run("cft t").contains("+ a\n  + b\n  + net\n    - port (int) = 8080\n"));
    // At the top level, -t http replaces the whole configuration of http.
    run("cft cn http:/", "cft cn ..", "cft im -t http " + file("n.xml"));
    assertTrue(run("cft cn http", "cft ls").contains("port (int) = 8080\n"));
  }

  @Test
  public void importRules() throws Exception {
    fillNet();
    run("cft ex " + file("n.xml"));
    // Naming a type other than the one selected is refused.
    assertTrue(run("cft im -t http " + file("n.xml")).contains("Ambiguous config type!"));
    assertTrue(run("cft im -t net " + file("n.xml")).contains(" is imported into net:/"));
    assertTrue(run("cft im " + file("none.xml")).startsWith("NOT imported!"));
  }

  @Test
  public void xmlAndBinaryRoundTripsKeepTypesAndChildren() throws Exception {
    // Covers all five value types, with a string value that contains a space.
    run("cft cn net", "cft set -t string s=x y", "cft set -t long l=5", "cft set -t double d=1.5",
        "cft set -t boolean b=true", "cft set -t int i=7", "cft cr a", "cft cn a", "cft cr b");
    String tree = run("cft cn /", "cft t");
    run("cft ex " + file("n.xml"), "cft ex -b " + file("n.bin"));
    run("cft cn ..", "cft im -t http " + file("n.xml"));
    // Only the location line differs. The imported root keeps its name net, so the tree lines
    // match.
    assertEquals(tree.replace("net:/", "http:/"), run("cft cn http", "cft t"));
    // net is cleared first, so the binary import restores it from nothing.
    run("cft cn ..", "cft rm net", "cft im -b -t net " + file("n.bin"));
    assertEquals(tree, run("cft cn net", "cft t"));
  }

  @Test
  public void exportZipWritesOneEntryPerType() throws Exception {
    // Without type names, every type is exported in xml.
    assertEquals("Exported zip: " + file("a.zip") + "\n", run("cft ez " + file("a.zip")));
    run("cft ez -b " + file("n.zip") + " net");
    ZipFile all = new ZipFile(file("a.zip"));
    ZipFile one = new ZipFile(file("n.zip"));
    // Entries follow the sorted type order.
    assertEquals("[http.xml, net.xml]", Collections.list(all.entries()).toString());
    assertEquals("[net.bin]", Collections.list(one.entries()).toString());
    all.close();
    one.close();
    assertTrue(run("cft ez " + file("z.zip") + " zz").contains("Unknown configurable type: zz"));
  }

  @Test
  public void importZipRestoresNamedOrAllTypes() throws Exception {
    fillNet();
    run("cft cn ..", "cft ez -b " + file("a.zip"), "cft rm net");
    // Naming http imports only that entry, giving one Status line.
    assertEquals("OK: Imported: http\nImported zip: " + file("a.zip") + "\n", run("cft iz -b " + file("a.zip") + " http"));
    // The net entry was skipped, so net is still cleared.
    assertTrue(run("cft ls net").endsWith(" none\n"));
    assertTrue(run("cft iz -b " + file("a.zip")).contains("OK: Imported: net\n"));
    assertTrue(run("cft ls net").endsWith("1   a\n"));
  }

  @Test
  public void importZipReportsUnknownTypeAndImportsRest() throws Exception {
    // Registering db puts a db entry in the archive. Unregistering db before the import makes that
    // entry fail, while net still imports.
    ServiceRegistration db = fw.getBundleContext().registerService(Configurable.class.getName(),
        new MemoryConfigurable("db"), null);
    fillNet();
    run("cft cn ..", "cft ez " + file("a.zip"), "cft rm net");
    db.unregister();
    String out = run("cft iz " + file("a.zip"));
    assertTrue(out.contains("Unknown configurable type: db\n") && out.contains("OK: Imported: net\n"));
    assertTrue(run("cft ls net").endsWith("1   a\n"));
  }

  @Test
  public void unknownCommandIsReported() throws Exception {
    // The group is known, but the command is not.
    assertEquals("Unknown command!\n", run("cft foo"));
  }

  @Test
  public void typesThatComeAndGoChangeTheList() throws Exception {
    ServiceRegistration db = fw.getBundleContext().registerService(Configurable.class.getName(),
        new MemoryConfigurable("db"), null);
    // db sorts before http, so it takes number 1 until it is unregistered, because the list is
    // rebuilt on each call.
    assertEquals("db:/\n", run("cft cn 1"));
    run("cft cn ..");
    db.unregister();
    assertEquals("http:/\n", run("cft cn 1"));
  }
}
