package gov.priretec.tsunami.cmi.macosx;

import java.awt.Desktop;
import java.lang.reflect.Method;

/**
 * Hooks the Quit, About and Preferences items of the Mac application menu to methods of the
 * main window, through java.awt.Desktop. Where the system has no such menu they do nothing.
 */
public class OSXAdapter {

    private static boolean supported(Desktop.Action a) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(a);
    }

    private static Object invoke(Object target, Method handler) {
        try {
            handler.setAccessible(true);
            return handler.invoke(target);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** handler returns true to quit, false to cancel the quit */
    public static void setQuitHandler(final Object target, final Method handler) {
        if (supported(Desktop.Action.APP_QUIT_HANDLER)) {
            Desktop.getDesktop().setQuitHandler((e, response) -> {
                if (Boolean.TRUE.equals(invoke(target, handler))) {
                    response.performQuit();
                } else {
                    response.cancelQuit();
                }
            });
        }
    }

    public static void setAboutHandler(final Object target, final Method handler) {
        if (supported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(e -> invoke(target, handler));
        }
    }

    public static void setPreferencesHandler(final Object target, final Method handler) {
        if (supported(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, handler));
        }
    }
}
