// Stand-in for the Tauri Android runtime's PluginHandle: a loaded plugin and its commands by name.
package app.tauri.plugin;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    /** The plugin. */
    public final Plugin instance;

    public PluginHandle(Plugin plugin) {
        this.instance = plugin;
    }

    /** Runs the {@code @Command} method of that name with the args, as the page's invoke does. */
    public Invoke invoke(String command, String args) throws Exception {
        Invoke invoke = new Invoke(args == null || args.isEmpty() ? "{}" : args);
        for (Method method : instance.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                try {
                    method.invoke(instance, invoke);
                } catch (InvocationTargetException e) {
                    // A command that throws before it resolves is rejected with the error's message.
                    invoke.reject(String.valueOf(e.getCause().getMessage()));
                }
                return invoke;
            }
        }
        throw new NoSuchMethodException("No command " + command);
    }
}
