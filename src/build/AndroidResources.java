import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the project's folder):
 * 1. unpacks every AAR listed in target/aars.txt (written by dependency:build-classpath -DincludeTypes=aar):
 *    classes.jar and libs/*.jar into target/classes, res/ and assets/ into target/aar/NAME/;
 * 2. rewrites the AARs' resources and a copy of src/main/res (target/app-res) into what Debian's aapt
 *    (v1, linking against the API 29 framework-res.apk) accepts;
 * 3. runs aapt package: target/generated-sources/r/APP_PACKAGE/R.java and target/app.ap_ (the resource apk);
 * 4. writes an R class for every AAR package, whose nested classes extend the app's (same ids, tiny sources);
 * 5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 * Usage: java src/build/AndroidResources.java [framework-res.apk]
 * (R in the code's namespace, plus an R for dji.v5.ux)
 */
public class AndroidResources {
  static final Path T = Path.of("target"), AAR = T.resolve("aar"), CLASSES = T.resolve("classes"),
      GEN = T.resolve("generated-sources/r"), APK = T.resolve("app.ap_"), APP_RES = T.resolve("app-res");
  static final Path MANIFEST = Path.of("src/main/AndroidManifest.xml"), RES = Path.of("src/main/res"),
      ASSETS = Path.of("src/main/assets");

  public static void main(String[] args) throws Exception {
    String fw = args.length > 0 ? args[0] : "/usr/share/android-framework-res/framework-res.apk";
    // R's package is the code's namespace; the manifest's package is the application id
    String appPackage = "com.fenlerex.plugin";
    List<Path> aars = Stream.of(Files.readString(T.resolve("aars.txt")).trim().split(File.pathSeparator))
        .filter(s -> !s.isBlank()).map(Path::of).collect(Collectors.toList());

    // What the framework apk that aapt links against knows: its API level and its attrs.
    int fwApi = Integer.parseInt(find(run(List.of("aapt", "dump", "badging", fw)), "versionCode='(\\d+)'"));
    Set<String> fwAttrs = new HashSet<>();
    Matcher am = Pattern.compile("android:attr/(\\w+)").matcher(run(List.of("aapt", "dump", "resources", fw)));
    while (am.find()) fwAttrs.add(am.group(1));

    deleteTree(AAR);
    deleteTree(GEN);
    deleteTree(APP_RES);
    Files.createDirectories(CLASSES);
    Set<String> libPackages = new TreeSet<>();
    List<Path> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
    if (Files.isDirectory(RES)) {  // the app's own resources get the same treatment, in a copy
      try (Stream<Path> s = Files.walk(RES)) {
        for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList()))
          try (InputStream in = Files.newInputStream(p)) { copy(in, APP_RES.resolve(RES.relativize(p).toString())); }
      }
      resDirs.add(APP_RES);
    }
    for (Path aar : aars) {
      Path dir = AAR.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) unzip(new ZipInputStream(zin), CLASSES);
          else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml")) copy(zin, dir.resolve(n));
        }
      }
      libPackages.add(find(Files.readString(dir.resolve("AndroidManifest.xml")), "package=\"([^\"]+)\""));
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
      if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
    }
    libPackages.add("dji.v5.ux");  // the own drone widgets import dji.v5.ux.R
    libPackages.remove(appPackage);
    Map<String, String> macros = new HashMap<>();  // aapt2's <macro>s, inlined where they are used
    for (Path res : resDirs)
      for (Path f : xmlFiles(res, "values"))
        for (Matcher m = MACRO.matcher(Files.readString(f)); m.find(); ) macros.put(m.group(1), m.group(2).trim());
    for (Path res : resDirs) fixResources(res, fwApi, fwAttrs, macros);

    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--custom-package", appPackage,
        "-M", MANIFEST.toString(), "-I", fw, "-J", GEN.toString(), "-F", APK.toString()));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(ASSETS)) assetDirs.add(0, ASSETS);
    for (Path a : assetDirs) { cmd.add("-A"); cmd.add(a.toString()); }
    Files.createDirectories(GEN);
    run(cmd);

    // The app's R: drop the javadoc, let the nested classes be extended, and give back the names of the attrs
    // that fixResources renamed from android:X to android__X (aapt's field names would be ..._android_X).
    Path appR = GEN.resolve(appPackage.replace('.', '/')).resolve("R.java");
    String r = Files.readString(appR).replaceAll("(?s)/\\*.*?\\*/", "")
        .replace("public static final class ", "public static class ").replace("_android__", "_android_");
    Files.writeString(appR, r);
    List<String> types = new ArrayList<>();
    Matcher tm = Pattern.compile("public static class (\\w+)").matcher(r);
    while (tm.find()) types.add(tm.group(1));
    for (String p : libPackages) {
      StringBuilder sb = new StringBuilder("package " + p + ";\n\npublic final class R {\n  private R() {}\n");
      for (String t : types) sb.append("  public static final class ").append(t).append(" extends ")
          .append(appPackage).append(".R.").append(t).append(" { private ").append(t).append("() {} }\n");
      Path f = GEN.resolve(p.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.append("}\n").toString());
    }

    Properties props = new Properties();
    props.setProperty("android_merged_manifest", MANIFEST.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", APK.toAbsolutePath().toString());
    props.setProperty("android_custom_package", appPackage);
    Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "for Robolectric (binary resources)"); }
    System.out.println("[android] " + aars.size() + " AARs, " + (resDirs.size() - 1) + " with resources, R for "
        + (libPackages.size() + 1) + " packages, " + APK);
  }

  // ---- what Debian's aapt (v1) does not take from AARs built by aapt2 ----
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern INLINE = Pattern.compile(
      "<aapt:attr\\s+name=\"([^\"]+)\"\\s*>((?:(?!<aapt:attr).)*?)</aapt:attr>", Pattern.DOTALL);
  static final Pattern TAG = Pattern.compile("<(/?)([\\w:.-]+)(?:\\s[^>]*?)?(/?)>");

  static void fixResources(Path res, int fwApi, Set<String> fwAttrs, Map<String, String> macros) throws IOException {
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
    for (Path d : dirs) {  // folders for API 30 and newer (values-v31 ...) name framework resources aapt cannot link
      Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(d.getFileName().toString());
      if (v.find() && Integer.parseInt(v.group(1)) > fwApi) deleteTree(d);
    }
    Set<String> newIds = new TreeSet<>(), declaredIds = new HashSet<>();
    for (Path d : dirs) {
      if (!Files.isDirectory(d)) continue;
      String type = d.getFileName().toString().split("-")[0];
      for (Path f : xmlFiles(d)) {
        String s = Files.readString(f).replaceAll("(?s)<!--.*?-->", "");
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) s = replace(s, "@macro/([\\w.]+)", m -> macros.getOrDefault(m.group(1), m.group()));
        if (type.equals("values")) {
          s = MACRO.matcher(s).replaceAll("");
          s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
          s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
              "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
          // an android: attr named in a declare-styleable must not be given a format ...
          s = replace(s, "<attr\\s[^>]*name=\"android:[^\"]+\"[^>]*>", m -> m.group().replaceAll("\\s+format=\"[^\"]*\"", ""));
          // ... and one the API-29 framework lacks (android:lStar) becomes an attr of the app: the R field keeps its name
          s = replace(s, "<attr\\s+name=\"android:(\\w+)\"\\s*/>", m -> fwAttrs.contains(m.group(1)) ? m.group()
              : "<attr name=\"android__" + m.group(1) + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>");
          Matcher im = Pattern.compile("<item\\s[^>]*type=\"id\"[^>]*>|<item\\s[^>]*name=\"[^\"]+\"[^>]*type=\"id\"[^>]*>").matcher(s);
          while (im.find()) declaredIds.add(find(im.group(), "name=\"([^\"]+)\""));
        } else {
          s = extractInline(s, f, type);
        }
        Matcher idm = Pattern.compile("@\\+id/([\\w.]+)").matcher(s);
        while (idm.find()) newIds.add(idm.group(1));
        Files.writeString(f, s);
      }
    }
    // aapt v1 does not let a file refer to @id/x before its @+id/x: declare every id up front.
    newIds.removeAll(declaredIds);
    if (!newIds.isEmpty()) {
      Files.createDirectories(res.resolve("values"));
      Files.writeString(res.resolve("values/zz_ids.xml"), newIds.stream()
          .map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining("", "<resources>\n", "</resources>\n")));
    }
  }

  /** aapt2's inline resources (<aapt:attr name="android:x"><vector.../></aapt:attr>) become files of their own. */
  static String extractInline(String s, Path file, String type) throws IOException {
    String base = file.getFileName().toString().replaceAll("\\.xml$", "");
    StringBuilder nsDecl = new StringBuilder();
    Matcher nm = Pattern.compile("xmlns:(\\w+)=\"[^\"]*\"").matcher(s);
    Set<String> seen = new HashSet<>();
    while (nm.find()) if (!nm.group(1).equals("aapt") && seen.add(nm.group(1))) nsDecl.append(' ').append(nm.group());
    for (int n = 0; ; n++) {
      Matcher m = INLINE.matcher(s);
      if (!m.find()) return s;
      String name = base + "__" + n, body = m.group(2).trim();
      body = body.replaceFirst("^<([\\w-]+)", "<$1" + nsDecl);
      Files.writeString(file.resolveSibling(name + ".xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body + "\n");
      // the attribute goes on the element that held <aapt:attr>: the innermost start tag still open before it
      Deque<Integer> open = new ArrayDeque<>();
      Matcher tm = TAG.matcher(s.substring(0, m.start()));
      while (tm.find()) {
        if (tm.group(1).equals("/")) open.pop(); else if (tm.group(3).isEmpty()) open.push(tm.end() - 1);
      }
      int at = open.peek();
      s = s.substring(0, at) + " " + m.group(1) + "=\"@" + type + "/" + name + "\"" + s.substring(at, m.start()) + s.substring(m.end());
    }
  }

  // ---- small helpers ----
  static String replace(String s, String regex, java.util.function.Function<MatchResult, String> f) {
    return Pattern.compile(regex).matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
  }

  static String find(String s, String regex) {
    Matcher m = Pattern.compile(regex).matcher(s);
    if (!m.find()) throw new IllegalStateException("no " + regex);
    return m.group(1);
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
  }

  /** The XML files in the res folders whose names start with prefix (values, values-night, ...). */
  static List<Path> xmlFiles(Path res, String prefix) throws IOException {
    List<Path> out = new ArrayList<>();
    try (Stream<Path> s = Files.list(res)) {
      for (Path d : s.filter(p -> Files.isDirectory(p) && p.getFileName().toString().startsWith(prefix)).collect(Collectors.toList()))
        out.addAll(xmlFiles(d));
    }
    return out;
  }

  static void copy(InputStream in, Path to) throws IOException {
    Files.createDirectories(to.getParent());
    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
  }

  static void unzip(ZipInputStream zin, Path to) throws IOException {
    for (ZipEntry e; (e = zin.getNextEntry()) != null; )
      if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) copy(zin, to.resolve(e.getName()));
  }

  static String run(List<String> cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
    return out;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
