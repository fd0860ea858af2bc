/*
 * Launcher for trying the plugin here; it is not part of the plugin. It starts Hudson 1.395's war on
 * this Java 17: XStream 1.3.1 in Hudson refuses JVM vendors that it does not know, so the vendor is
 * set to one that it knows before the war's Main runs.
 * Run: java <the --add-opens of stubs/start.sh> -cp hudson-war-1.395.war stubs/Launcher.java --httpPort=N
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.vm.vendor", "Oracle Corporation");
        Class.forName("Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
