/*
 * Stand-in of the host platform's extension plugins, found with java.util.ServiceLoader.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>(type);
    }

    /** Each plugin's answer, in the order they are found. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> answers = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugin -> answers.add(call.apply(plugin)));
        return answers;
    }
}
