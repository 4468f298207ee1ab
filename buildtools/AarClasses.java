import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step: puts the classes of each AAR in a folder onto a class path folder, and writes an R
 * class for each AAR package (from its R.txt) into a source folder. Maven itself never puts an AAR
 * on a class path. Ids are assigned here, outside aapt's 0x7f range, the same for the same
 * (type, name) in every package; they serve as view-tag keys, not for resource look-ups.
 * Usage: java AarClasses.java AAR_DIR CLASSES_DIR [R_SOURCE_DIR]
 */
public class AarClasses {
    private static final Map<String, Integer> IDS = new HashMap<>();
    private static final List<String> TYPES = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        Arrays.sort(aars);
        Path classes = Paths.get(args[1]);
        Files.createDirectories(classes);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar != null) unpack(zip.getInputStream(jar), classes);
                if (args.length > 2) writeR(zip, Paths.get(args[2]));
            }
        }
    }

    private static void unpack(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.startsWith("META-INF/") && !name.endsWith(".kotlin_module")) continue;
                Path target = out.resolve(name);
                Files.createDirectories(target.getParent());
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static String text(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void writeR(ZipFile zip, Path srcDir) throws IOException {
        String manifest = text(zip, "AndroidManifest.xml");
        String rTxt = text(zip, "R.txt");
        if (manifest == null || rTxt == null || rTxt.isBlank()) return;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) return;
        String pkg = m.group(1);
        Map<String, StringBuilder> byType = new TreeMap<>();
        Pattern array = Pattern.compile("int\\[\\] (\\w+) (\\w+) \\{(.*)\\}");
        for (String line : rTxt.split("\n")) {
            line = line.trim();
            Matcher a = array.matcher(line);
            String[] parts = line.split(" ");
            if (a.matches()) {
                List<Integer> values = new ArrayList<>();
                for (String v : a.group(3).split(",")) {
                    if (!v.isBlank()) values.add(Integer.decode(v.trim()));
                }
                Collections.sort(values);
                StringBuilder list = new StringBuilder();
                for (int v : values) list.append(list.length() == 0 ? "" : ", ").append(String.format("0x%08x", v));
                field(byType, a.group(1), "int[] " + a.group(2) + " = { " + list + " }");
            } else if (parts.length == 4 && parts[0].equals("int")) {
                String value = parts[1].equals("styleable") ? parts[3] : String.format("0x%08x", id(parts[1], parts[2]));
                field(byType, parts[1], "int " + parts[2] + " = " + value);
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
            src.append("    public static final class ").append(e.getKey()).append(" {\n")
                    .append(e.getValue()).append("    }\n");
        }
        src.append("}\n");
        Path file = srcDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.toString());
    }

    private static void field(Map<String, StringBuilder> byType, String type, String decl) {
        byType.computeIfAbsent(type, t -> new StringBuilder())
                .append("        public static ").append(decl).append(";\n");
    }

    private static int id(String type, String name) {
        if (!TYPES.contains(type)) TYPES.add(type);
        return IDS.computeIfAbsent(type + "/" + name,
                k -> 0x7e000000 | ((TYPES.indexOf(type) + 1) << 16) | IDS.size());
    }
}
