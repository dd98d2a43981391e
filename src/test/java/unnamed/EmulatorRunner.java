package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.internal.runners.statements.InvokeMethod;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.internal.runners.statements.RunBefores;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class inside MicroEmulator, headless: the class, and the game's classes it uses,
 * come from MicroEmulator's MIDletClassLoader (which is what lets the game's
 * "".getClass().getResourceAsStream find its resources), on MicroEmulator's default device, whose
 * screen is painted into an off-screen image. That loader drops the annotations of the classes it
 * loads, so the test methods are found on the class as the test's own loader has it and run on
 * the reloaded one, by name.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static boolean started;
    private final Class<?> reloaded;

    public EmulatorRunner(Class<?> test) throws Exception {
        super(test);
        reloaded = load(test);
    }

    protected Object createTest() throws Exception {
        return reloaded.getConstructor().newInstance();
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        return new InvokeMethod(onReloaded(method), test);
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> befores = onReloaded(getTestClass().getAnnotatedMethods(Before.class));
        return befores.isEmpty() ? statement : new RunBefores(statement, befores, target);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> afters = onReloaded(getTestClass().getAnnotatedMethods(After.class));
        return afters.isEmpty() ? statement : new RunAfters(statement, afters, target);
    }

    private FrameworkMethod onReloaded(FrameworkMethod method) {
        try {
            return new FrameworkMethod(reloaded.getMethod(method.getName()));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<FrameworkMethod> onReloaded(List<FrameworkMethod> methods) {
        List<FrameworkMethod> result = new ArrayList<FrameworkMethod>();
        for (FrameworkMethod method : methods) {
            result.add(onReloaded(method));
        }
        return result;
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (!started) {
            startEmulator();
            started = true;
        }
        MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClassPath(directoryOf("unnamed/ActionTypes.class"));
        config.addAppClassPath(directoryOf("unnamed/EmulatorRunner.class"));
        loader.configure(config, true);
        // What the loader's rewritten classes call, and the classes of MicroEmulator, JUnit and the
        // servers (plain Java SE) the tests use, come from the test's loader.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        loader.disableClassPreporcessing(MIDletBridge.class);
        loader.disableClassPreporcessing(J2SEDisplayGraphics.class);
        loader.disableClassPreporcessing(Assert.class);
        loader.disableClassPreporcessing(EmulatorRunner.class);
        loader.disableClassPreporcessing(ReplyServer.class);
        loader.disableClassPreporcessing("platformserver.PlatformServer");
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(test.getName());
    }

    private static String directoryOf(String classFile) throws Exception {
        String url = EmulatorRunner.class.getClassLoader().getResource(classFile).toString();
        return new File(new java.net.URI(url.substring(0, url.length() - classFile.length()))).getPath();
    }

    private static void startEmulator() {
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        final java.awt.image.BufferedImage screen = new java.awt.image.BufferedImage(480, 640,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        final DisplayComponent component = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return null;
            }

            public void repaintRequest(int x, int y, int width, int height) {
                java.awt.Graphics g = screen.getGraphics();
                display[0].paintDisplayable(g, x, y, width, height);
                g.dispose();
            }
        };
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return EmulatorRunner.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        MIDletBridge.setMicroEmulator(common);
        common.initParams(new ArrayList<String>(java.util.Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }
}
