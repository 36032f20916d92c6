// Stand-in for the UI engine's method channel API: one call, its method name and arguments.
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public final class MethodInvocation
{
    public final String method;
    // A Map or a JSONObject, as the host decoded it.
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        if (arguments == null)
            return null;
        if (arguments instanceof JSONObject)
            return ((JSONObject) arguments).opt(key);
        return ((Map<?, ?>) arguments).get(key);
    }
}
