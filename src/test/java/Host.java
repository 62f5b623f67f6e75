import org.microemu.app.Headless;

/** Starts one MicroEmulator (headless) in the test JVM, running the given MIDlet, once. */
public final class Host {
    private static boolean started;

    public static synchronized void start(final String midlet) throws InterruptedException {
        if (started)
            return;
        started = true;
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midlet});
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 100 && org.microemu.device.DeviceFactory.getDevice() == null; i++)
            Thread.sleep(100);
    }
}
