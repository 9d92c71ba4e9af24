// Android resource step for a Maven build (run by exec-maven-plugin in generate-sources).
//
//   java build/AndroidRes.java <basedir> <buildDir> <rPackages> <minSdk> <targetSdk> <android-all.jar>
//   (-Daapt=... and -Dframework=... override /usr/bin/aapt and Debian's framework-res.apk)
//
// Reads the AAR lists written by dependency:build-classpath (target/android/aars-main.txt and
// aars-test.txt, in Maven's order: consumers before their dependencies), then:
//  1. wipes target/classes and target/test-classes and unzips each AAR's classes.jar and
//     libs/*.jar into them (main / test-only AARs), so javac, kotlinc and surefire see them;
//  2. copies each AAR's res/ (and the app's src/main/res) to target/android/res/NNN-name/ and
//     rewrites what Debian's aapt v1, linking against the API 29 framework-res.apk, rejects:
//     aapt2-only syntax (<macro> and @macro/ uses, <id> tags, <dimen>30%</dimen>, inline
//     <aapt:attr> resources, format= on android: attrs, @id/ before its @+id/), framework
//     attributes newer than API 29 (android:lStar ... are dropped) and framework colors newer
//     than API 29 (@android:color/system_accent1_600 ... become a grey of the same tone);
//  3. runs aapt once: the app's res first, then the AARs' res as overlays (first -S wins),
//     writing the app's R.java (and the same R for each package in rPackages), R.txt and
//     target/android/resources.ap_;
//  4. writes an R.java for every AAR package that has a non-empty R.txt, with the symbols that
//     library lists (non-transitive, as AGP 8 does) and the ids of the final table; a styleable
//     index for a dropped framework attribute (X_android_lStar) gets the attribute's real id
//     (from android-all's android.R$attr) put back into that library's copy of the array;
//  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric's
//     binary resources mode (src/test/AndroidManifest.xml, if present, replaces the manifest);
//  6. links every file of src/main/java except those that build/excluded.txt names (files that do
//     not compile yet) into target/java-included, the source root that kapt, kotlinc and javac
//     read (a compiler message names target/java-included/X for src/main/java/X).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidRes {
  static Path base, build, work;
  static Set<String> fwPublic = new HashSet<>();   // "attr/lStar", "color/white", ...
  static Set<String> fwAttrs = new HashSet<>();
  static int stripped = 0, recolored = 0;
  static String androidJar;             // android-all of the test SDK, for framework attr ids
  static ClassLoader androidLoader;

  record Aar(Path file, String name, boolean test) {}

  public static void main(String[] a) throws Exception {
    base = Paths.get(a[0]).toAbsolutePath();
    build = Paths.get(a[1]).toAbsolutePath();
    String rPackages = a.length > 2 ? a[2] : "";
    String minSdk = a.length > 3 ? a[3] : "24";
    String targetSdk = a.length > 4 ? a[4] : "35";
    androidJar = a.length > 5 ? a[5] : null;
    String applicationId = a.length > 6 ? a[6] : null;
    String aapt = System.getProperty("aapt", "aapt");
    String framework = System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk");
    work = build.resolve("android");
    long t0 = System.currentTimeMillis();

    List<Aar> aars = new ArrayList<>();
    aars.addAll(readList(work.resolve("aars-main.txt"), false));
    aars.addAll(readList(work.resolve("aars-test.txt"), true));

    // 1 + 2: classes every time; resources unpacked and rewritten again only when the AAR list changes
    Path stamp = work.resolve("extracted.stamp");
    String stampText = aars.toString();
    Path libRes = work.resolve("res");
    loadFramework(aapt, framework);
    // Classes: always from scratch. Stale app classes in target/classes would also hide Hilt's
    // root from kapt (it finds its own "processed root" marker and skips the component).
    deleteTree(build.resolve("classes"));
    deleteTree(build.resolve("test-classes"));
    for (Aar aar : aars) extractClasses(aar);
    if (!Files.exists(stamp) || !Files.readString(stamp).equals(stampText)) {
      deleteTree(libRes);
      Files.deleteIfExists(stamp);
      int i = 1;
      for (Aar aar : aars) extract(aar, libRes.resolve(String.format("%03d-%s", i++, aar.name)));
      Files.writeString(stamp, stampText);
    }
    // the app's own res/ is copied too, so that the same rewrites apply to it
    Path appCopy = libRes.resolve("000-app");
    deleteTree(appCopy);
    Files.createDirectories(appCopy);
    Path appResSrc = base.resolve("src/main/res");
    if (Files.isDirectory(appResSrc)) copyTree(appResSrc, appCopy.resolve("res"));
    List<String> navGraphs = moveNavigationToXml(appCopy.resolve("res"));
    fixAll(Files.exists(work.resolve("fixed.stamp")) && Files.readString(work.resolve("fixed.stamp")).equals(stampText)
        ? List.of(appCopy) : listDirs(libRes));
    Files.writeString(work.resolve("fixed.stamp"), stampText);

    // 3: aapt
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    String appPackage = manifestPackage(manifest);
    if (applicationId != null && !applicationId.isBlank()) {
      // As Gradle does: the app's id replaces the manifest's package (the namespace, which keeps R and the
      // relative class names) and fills ${applicationId}.
      String text = Files.readString(manifest).replace("android:name=\".", "android:name=\"" + appPackage + ".")
          .replace("package=\"" + appPackage + "\"", "package=\"" + applicationId + "\"").replace("${applicationId}", applicationId);
      manifest = Files.writeString(work.resolve("AndroidManifest.xml"), text);
    }
    Path genDir = build.resolve("generated-sources/android-r");
    deleteTree(genDir);
    Files.createDirectories(genDir);
    Path apk = work.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
        "-M", manifest.toString(), "-I", framework, "-J", genDir.toString(), "-F", apk.toString(),
        "--output-text-symbols", work.toString(), "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk,
        "--custom-package", appPackage));
    List<Path> libDirs = listDirs(libRes);   // 000-app first: the first -S wins in aapt
    for (Path d : libDirs) if (Files.isDirectory(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    List<String> extra = Arrays.stream(rPackages.split("[,:\\s]+")).filter(s -> !s.isBlank() && !s.equals(appPackage)).toList();
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    run(cmd);
    addNavigationClass(genDir, navGraphs);

    // 4: R classes for the libraries' packages
    Map<String, String> values = new HashMap<>();       // "type name" -> value text
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] p = line.split(" ", 4);
      if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
    }
    Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();  // pkg -> type -> names
    Set<String> done = new HashSet<>(extra);
    done.add(appPackage);
    for (Path d : libDirs) {
      Path rtxt = d.resolve("R.txt"), man = d.resolve("AndroidManifest.xml");
      if (!Files.exists(rtxt) || !Files.exists(man) || Files.size(rtxt) == 0) continue;
      String pkg = manifestPackage(man);
      if (pkg == null || done.contains(pkg)) continue;
      var types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
      for (String line : Files.readAllLines(rtxt)) {
        String[] p = line.split(" ", 4);
        if (p.length >= 3) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
      }
    }
    int missing = 0;
    for (var e : byPackage.entrySet()) missing += writeR(genDir, e.getKey(), e.getValue(), values);
    System.out.println("AndroidRes: R for " + appPackage + " + " + extra.size() + " extra + " + byPackage.size()
        + " library packages (" + missing + " library symbols absent from the table)");

    // 5: Robolectric binary-resources config (a test manifest wins if there is one)
    Path testManifest = base.resolve("src/test/AndroidManifest.xml");
    Path cfgDir = build.resolve("test-classes/com/android/tools");
    Files.createDirectories(cfgDir);
    Properties cfg = new Properties();
    cfg.setProperty("android_resource_apk", apk.toString());
    cfg.setProperty("android_merged_manifest", (Files.exists(testManifest) ? testManifest : manifest).toString());
    cfg.setProperty("android_custom_package", appPackage);
    if (Files.isDirectory(assets)) cfg.setProperty("android_merged_assets", assets.toString());
    try (Writer w = Files.newBufferedWriter(cfgDir.resolve("test_config.properties"))) { cfg.store(w, "AndroidRes"); }
    writeSourceLists();
    System.out.println("AndroidRes: done in " + (System.currentTimeMillis() - t0) + " ms");
  }

  // aapt v1 knows no res/navigation: the graphs go in as xml resources (NavInflater reads any XML)
  // and each R gets a navigation class holding the same ids.
  static List<String> moveNavigationToXml(Path res) throws IOException {
    Path nav = res.resolve("navigation");
    List<String> names = new ArrayList<>();
    if (!Files.isDirectory(nav)) return names;
    Files.createDirectories(res.resolve("xml"));
    try (var s = Files.list(nav)) { for (Path p : s.toList()) {
      names.add(p.getFileName().toString().replaceFirst("\\.xml$", ""));
      Files.move(p, res.resolve("xml").resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    } }
    Files.delete(nav);
    try (var s = Files.walk(res)) { for (Path p : s.filter(x -> x.toString().endsWith(".xml")).toList()) {
      String t = Files.readString(p);
      if (t.contains("@navigation/")) Files.writeString(p, t.replace("@navigation/", "@xml/"));
    } }
    return names;
  }

  static void addNavigationClass(Path genDir, List<String> names) throws IOException {
    if (names.isEmpty()) return;
    try (var s = Files.walk(genDir)) { for (Path p : s.filter(x -> x.getFileName().toString().equals("R.java")).toList()) {
      String t = Files.readString(p);
      StringBuilder c = new StringBuilder("    public static final class navigation {\n");
      for (String n : names) c.append("        public static final int ").append(n).append(" = xml.").append(n).append(";\n");
      int end = t.lastIndexOf('}');
      Files.writeString(p, t.substring(0, end) + c.append("    }\n").append(t.substring(end)));
    } }
  }

  static void writeSourceLists() throws IOException {
    Set<String> excluded = new HashSet<>();
    Path list = base.resolve("build/excluded.txt");
    if (Files.exists(list))
      for (String line : Files.readAllLines(list)) if (!line.isBlank() && !line.startsWith("#")) excluded.add(line.trim());
    Path src = base.resolve("src/main/java"), mirror = build.resolve("java-included");
    deleteTree(mirror);
    int n = 0;
    try (Stream<Path> s = Files.walk(src)) {
      for (Path p : s.filter(Files::isRegularFile).sorted().toList()) {
        String rel = base.relativize(p).toString().replace('\\', '/');
        if (excluded.contains(rel) || !(rel.endsWith(".kt") || rel.endsWith(".java"))) continue;
        Path link = mirror.resolve(src.relativize(p));
        Files.createDirectories(link.getParent());
        Files.createSymbolicLink(link, p);
        n++;
      }
    }
    System.out.println("AndroidRes: " + n + " source files in the build (target/java-included), " + excluded.size() + " excluded");
  }

  static List<Aar> readList(Path f, boolean test) throws IOException {
    List<Aar> l = new ArrayList<>();
    if (!Files.exists(f)) return l;
    for (String p : Files.readString(f).trim().split(File.pathSeparator)) {
      if (p.isBlank()) continue;
      Path file = Paths.get(p);
      l.add(new Aar(file, file.getFileName().toString().replaceAll("\\.aar$", ""), test));
    }
    return l;
  }

  static void extractClasses(Aar aar) throws IOException {
    Path classesOut = build.resolve(aar.test ? "test-classes" : "classes");
    try (ZipFile z = new ZipFile(aar.file.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
          try (InputStream in = z.getInputStream(e)) { unzipJar(in, classesOut); }
      }
    }
  }

  static void extract(Aar aar, Path dir) throws IOException {
    Files.createDirectories(dir);
    try (ZipFile z = new ZipFile(aar.file.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.startsWith("res/")) {
          Path out = dir.resolve(n);
          Files.createDirectories(out.getParent());
          Files.copy(z.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
        } else if (n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
          Files.copy(z.getInputStream(e), dir.resolve(n), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  // First copy of a class wins, as on a class path.
  static void unzipJar(InputStream in, Path out) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.startsWith("META-INF/versions/")) continue;
      Path p = out.resolve(n).normalize();
      if (!p.startsWith(out) || Files.exists(p)) continue;
      Files.createDirectories(p.getParent());
      Files.copy(zin, p);
    }
  }

  // aapt2's inline resources (<aapt:attr name="android:drawable"><vector .../></aapt:attr>): aapt v1
  // keeps them as unknown tags, so each is moved to a file of its own and referenced by name.
  static class Inline {
    static final String AAPT = "http://schemas.android.com/aapt";
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    static void extract(Path file) throws Exception {
      var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(file.toFile());
      String base = file.getFileName().toString().replaceAll("\\.xml$", "");
      String qualifiers = file.getParent().getFileName().toString().replaceAll("^[a-z]+", "");
      Path resDir = file.getParent().getParent();
      org.w3c.dom.NodeList list = doc.getElementsByTagNameNS(AAPT, "attr");
      List<org.w3c.dom.Element> attrs = new ArrayList<>();
      for (int i = 0; i < list.getLength(); i++) attrs.add((org.w3c.dom.Element) list.item(i));
      int n = 0;
      for (org.w3c.dom.Element a : attrs) {
        org.w3c.dom.Element child = null;
        for (org.w3c.dom.Node c = a.getFirstChild(); c != null; c = c.getNextSibling())
          if (c instanceof org.w3c.dom.Element e) { child = e; break; }
        if (child == null) continue;
        String type = switch (child.getLocalName()) {
          case "objectAnimator", "animator", "set", "propertyValuesHolder" -> "animator";
          case "gradient" -> "color";
          case "pathInterpolator", "linearInterpolator", "accelerateInterpolator", "decelerateInterpolator",
               "accelerateDecelerateInterpolator", "overshootInterpolator", "anticipateInterpolator" -> "interpolator";
          default -> "drawable";
        };
        String name = base + "__inline" + n++;
        org.w3c.dom.Document out = dbf.newDocumentBuilder().newDocument();
        org.w3c.dom.Element root = (org.w3c.dom.Element) out.importNode(child, true);
        out.appendChild(root);
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID);
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:app", "http://schemas.android.com/apk/res-auto");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:aapt", AAPT);
        Path target = resDir.resolve(type + qualifiers).resolve(name + ".xml");
        Files.createDirectories(target.getParent());
        write(out, target);
        org.w3c.dom.Element parent = (org.w3c.dom.Element) a.getParentNode();
        String attrName = a.getAttribute("name");           // e.g. android:animation
        if (attrName.startsWith("android:")) parent.setAttributeNS(ANDROID, attrName, "@" + type + "/" + name);
        else parent.setAttributeNS("http://schemas.android.com/apk/res-auto", "app:" + attrName.replaceFirst("^app:", ""), "@" + type + "/" + name);
        parent.removeChild(a);
        inlined++;
        if (Files.readString(target).contains(AAPT + "\"") && Files.readString(target).contains("aapt:attr")) extract(target);
      }
      write(doc, file);
    }

    static void write(org.w3c.dom.Document d, Path p) throws Exception {
      var t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "utf-8");
      t.transform(new javax.xml.transform.dom.DOMSource(d), new javax.xml.transform.stream.StreamResult(p.toFile()));
    }
  }

  static List<Path> listDirs(Path p) throws IOException {
    if (!Files.isDirectory(p)) return new ArrayList<>();
    try (var s = Files.list(p)) { return s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (var s = Files.walk(from)) {
      for (Path p : s.toList()) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static Map<String, String> macros = new HashMap<>();
  static int macroUses = 0, inlined = 0;

  // Rewrites every XML file under the given resource roots for aapt v1.
  static void fixAll(List<Path> roots) throws Exception {
    List<Path> xml = new ArrayList<>();
    Path saved = work.resolve("macros.properties");   // macros may be used across libraries
    for (Path r : roots)
      try (var s = Files.walk(r)) { s.filter(p -> p.toString().endsWith(".xml")).forEach(p -> {
        if (p.getParent().getFileName().toString().startsWith("values")) collectMacros(p);
      }); }
    Properties mp = new Properties();
    if (Files.exists(saved)) try (Reader rd = Files.newBufferedReader(saved)) { mp.load(rd); }
    mp.forEach((k, v) -> macros.putIfAbsent((String) k, (String) v));
    mp.putAll(macros);
    try (Writer w = Files.newBufferedWriter(saved)) { mp.store(w, null); }
    for (Path r : roots)
      try (var s = Files.walk(r)) { s.filter(p -> p.toString().endsWith(".xml") && p.getNameCount() > 2).forEach(xml::add); }
    for (Path p : xml) {
      String t = Files.readString(p, StandardCharsets.UTF_8);
      String f = fixXml(t, p.getParent().getFileName().toString().startsWith("values"));
      if (!f.equals(t)) Files.writeString(p, f, StandardCharsets.UTF_8);
    }
    for (Path p : xml) if (Files.readString(p).contains("http://schemas.android.com/aapt")) Inline.extract(p);
    System.out.println("AndroidRes: rewrote resources of " + roots.size() + " roots: " + stripped
        + " unknown framework attributes dropped, " + recolored + " framework colors made grey, "
        + macroUses + " macro uses expanded, " + inlined + " inline <aapt:attr> resources extracted");
  }

  static void collectMacros(Path p) {
    try {
      Matcher m = MACRO_DEF.matcher(Files.readString(p, StandardCharsets.UTF_8));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  static String expandMacros(String s, int depth) {
    if (depth > 10 || !s.contains("@macro/")) return s;
    StringBuilder sb = new StringBuilder();
    Matcher m = MACRO_REF.matcher(s);
    while (m.find()) {
      String v = macros.get(m.group(1));
      if (v == null) { System.err.println("AndroidRes: WARN unknown macro " + m.group()); v = m.group(); }
      else macroUses++;
      m.appendReplacement(sb, Matcher.quoteReplacement(expandMacros(v, depth + 1)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  static final Pattern ATTR_EL = Pattern.compile("<attr\\b[^>]*>");

  static String fixXml(String s, boolean values) {
    if (values) {
      s = MACRO_DEF.matcher(s).replaceAll("");                       // aapt2-only <macro>
      s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");   // aapt2 <id> shorthand
      s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>"); // <dimen>30%</dimen>
      StringBuilder sb = new StringBuilder();                        // format= on android: attrs
      Matcher m = ATTR_EL.matcher(s);
      while (m.find()) {
        String el = m.group();
        if (el.contains("name=\"android:")) el = el.replaceAll("\\s+format=\"[^\"]*\"", "");
        m.appendReplacement(sb, Matcher.quoteReplacement(el));
      }
      m.appendTail(sb);
      s = sb.toString();
    } else {
      s = s.replace("\"@id/", "\"@+id/");   // aapt v1 wants @+id at the first use, aapt2 not
    }
    s = expandMacros(s, 0);
    return fixFramework(s);
  }

  static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"");
  static final Pattern ITEM_OR_ATTR = Pattern.compile(
      "<(item|attr)\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
  static final Pattern REF = Pattern.compile("([@?])android:(?:(\\w+)/)?(\\w+)");

  // Rewrites what aapt cannot link against the API 29 framework.
  static String fixFramework(String s) {
    if (!s.contains("android:")) return s;
    StringBuilder sb = new StringBuilder();
    Matcher m = ITEM_OR_ATTR.matcher(s);
    while (m.find()) {
      boolean drop = !fwAttrs.contains(m.group(2));
      if (drop) stripped++;
      m.appendReplacement(sb, drop ? "" : Matcher.quoteReplacement(m.group()));
    }
    m.appendTail(sb);
    s = sb.toString();
    sb = new StringBuilder();
    m = ANDROID_ATTR.matcher(s);
    while (m.find()) {
      boolean drop = !fwAttrs.contains(m.group(1));
      if (drop) stripped++;
      m.appendReplacement(sb, drop ? "" : Matcher.quoteReplacement(m.group()));
    }
    m.appendTail(sb);
    s = sb.toString();
    sb = new StringBuilder();
    m = REF.matcher(s);
    while (m.find()) {
      String type = m.group(2) != null ? m.group(2) : "attr";
      String rep = m.group();
      if (!fwPublic.contains(type + "/" + m.group(3))) {
        if (type.equals("color")) { rep = toneGrey(m.group(3)); recolored++; }
        else System.err.println("AndroidRes: WARN unknown framework reference left as is: " + m.group());
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(rep));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  // system_accent1_600 -> grey of tone 600 (0 = white, 1000 = black); system_*_dark/_light names
  // (API 34) -> dark or light grey, the on_* ones inverted so text keeps its contrast.
  static String toneGrey(String name) {
    Matcher t = Pattern.compile("_(\\d+)$").matcher(name);
    int level;
    if (t.find()) level = 255 - Math.min(1000, Integer.parseInt(t.group(1))) * 255 / 1000;
    else {
      boolean dark = name.endsWith("_dark"), on = name.startsWith("system_on_");
      level = (dark ^ on) ? 0x30 : 0xEE;
      if (!name.endsWith("_dark") && !name.endsWith("_light")) level = 0x80;
    }
    return String.format("#FF%02X%02X%02X", level, level, level);
  }

  static void loadFramework(String aapt, String apk) throws Exception {
    Process p = new ProcessBuilder(aapt, "dump", "resources", apk).redirectErrorStream(true).start();
    Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+): flags=0x(\\w+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) {
          fwPublic.add(m.group(1) + "/" + m.group(2));
          if (m.group(1).equals("attr")) fwAttrs.add(m.group(2));
        }
      }
    }
    if (p.waitFor() != 0 || fwAttrs.isEmpty()) throw new IllegalStateException("cannot read " + apk + " with " + aapt);
  }

  // id of a framework attribute newer than framework-res.apk (e.g. lStar), from android.R$attr
  static Integer frameworkAttrId(String name) {
    try {
      if (androidLoader == null) {
        if (androidJar == null) return null;
        androidLoader = new java.net.URLClassLoader(new java.net.URL[] {Paths.get(androidJar).toUri().toURL()}, null);
      }
      return Class.forName("android.R$attr", false, androidLoader).getField(name).getInt(null);
    } catch (Exception e) {
      return null;
    }
  }

  // A library reads R.styleable.X_android_lStar, but aapt could not put android:lStar into X:
  // give this library's R an X array with the attribute's id added (ids stay sorted, as the
  // framework requires) and every X_* index recomputed for that array.
  static void addFrameworkAttrs(Map<String, TreeSet<String>> types, Map<String, String> values) {
    TreeSet<String> styleables = types.get("styleable");
    if (styleables == null) return;
    for (String sym : new ArrayList<>(styleables)) {
      int k = sym.indexOf("_android_");
      if (k < 0 || values.containsKey("styleable " + sym)) continue;
      String arrayName = sym.substring(0, k), attr = sym.substring(k + "_android_".length());
      String arr = values.get("styleable " + arrayName);
      Integer id = frameworkAttrId(attr);
      if (arr == null || id == null) continue;
      List<Integer> ids = new ArrayList<>();
      for (String x : arr.replaceAll("[^0-9a-fx,]", " ").split(",")) if (!x.isBlank()) ids.add(Integer.decode(x.trim()));
      Map<String, Integer> idOf = new HashMap<>();             // X_name -> attr id, from the old array
      for (String o : styleables)
        if (o.startsWith(arrayName + "_") && values.containsKey("styleable " + o))
          idOf.put(o, ids.get(Integer.parseInt(values.get("styleable " + o).split(" ", 2)[1].trim())));
      idOf.put(sym, id);
      TreeSet<Integer> sorted = new TreeSet<>(Integer::compareUnsigned);
      sorted.addAll(ids);
      sorted.add(id);
      List<Integer> now = new ArrayList<>(sorted);
      values.put("styleable " + arrayName, "int[] { " + now.stream().map(i -> String.format("0x%08x", i))
          .collect(Collectors.joining(", ")) + " }");
      idOf.forEach((n, i) -> values.put("styleable " + n, "int " + now.indexOf(i)));
    }
  }

  static int writeR(Path genDir, String pkg, Map<String, TreeSet<String>> types, Map<String, String> values) throws IOException {
    values = new HashMap<>(values);
    addFrameworkAttrs(types, values);
    int missing = 0;
    StringBuilder sb = new StringBuilder("/* Generated by build/AndroidRes.java */\npackage " + pkg + ";\n\npublic final class R {\n");
    for (var t : types.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n");
      for (String name : t.getValue()) {
        String v = values.get(t.getKey() + " " + name);
        if (v == null) { missing++; continue; }
        String[] tv = v.split(" ", 2);
        sb.append("    public static final ").append(tv[0]).append(" ").append(name).append(" = ")
          .append(tv[1].trim()).append(";\n");
      }
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path out = genDir.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb);
    return missing;
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) {
      System.err.println(out);
      throw new IllegalStateException("aapt failed (exit " + p.exitValue() + ")");
    }
    if (!out.isBlank()) System.out.print(out.lines().filter(l -> !l.contains("warning:")).limit(50)
        .collect(Collectors.joining("\n", "", "\n")).replaceAll("^\n$", ""));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
}
