package gov.priretec.tsunami.stubs.most;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Part of the stand-ins for the two MOST model programs: the launcher scripts that the MOST_EXEC and
 * MOSTProp_EXEC settings point at. The program starts them with no PATH, so each names this Java and
 * this class path absolutely and runs {@link Inundation} or {@link Propagation} with its arguments.
 * {@code Launchers <folder>} writes both into the folder and prints their paths; the model server
 * stand-in serves {@link #script(String)} as the MOST downloads.
 */
public final class Launchers {

    /** file name of the inundation model launcher (MOST_EXEC, update property MOST.exec) */
    public static final String INUNDATION = "most3_facts_nc_standin";
    /** file name of the propagation model launcher (MOSTProp_EXEC, update property MOSTDB.exec) */
    public static final String PROPAGATION = "most_db_standin";

    private Launchers() {
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        dir.mkdirs();
        System.out.println("MOST_EXEC=" + write(dir, INUNDATION));
        System.out.println("MOSTProp_EXEC=" + write(dir, PROPAGATION));
    }

    /** writes the launcher of that name into the folder, executable */
    public static File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), script(name).getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true, false);
        return f;
    }

    /** the shell script of launcher {@link #INUNDATION} or {@link #PROPAGATION} */
    public static String script(String name) {
        Class<?> main = INUNDATION.equals(name) ? Inundation.class
                : PROPAGATION.equals(name) ? Propagation.class : null;
        if (main == null) throw new IllegalArgumentException("no MOST stand-in " + name);
        String java = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
        return "#!/bin/sh\n# stand-in for a MOST model program, see " + main.getName() + "\nexec " + quote(java)
                + " -cp " + quote(classPath()) + " " + main.getName() + " \"$@\"\n";
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** the entries of this class's loaders and of java.class.path, absolute */
    private static String classPath() {
        Set<String> cp = new LinkedHashSet<>();
        for (ClassLoader l = Launchers.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) l).getURLs()) {
                    try {
                        cp.add(new File(u.toURI()).getPath());
                    } catch (URISyntaxException | IllegalArgumentException e) {
                        // not a local file
                    }
                }
            }
        }
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!e.isEmpty()) cp.add(new File(e).getAbsolutePath());
        }
        return String.join(File.pathSeparator, cp);
    }

    /**
     * cdm logs through slf4j, which prints a notice on standard error when no logger is bound; the
     * program takes any standard error output of a model for a model error, so the notice is kept off it
     */
    static void quietLogging() {
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            org.slf4j.LoggerFactory.getILoggerFactory();
        } finally {
            System.setErr(err);
        }
    }
}
